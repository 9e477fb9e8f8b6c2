/*
 * Displays a log fetched from the server for the operation code given at construction, with a size
 * limit, a search text and previous/next paging. Every fetch goes through showLogContent. It sends
 * a read request with the shared month Calendar and fills the file name, content and size label
 * from the reply. PageA moves month by a day when the code is 64 and by a month otherwise, fetches
 * again, and enables next only while month is before today. Saving writes the shown text to a file
 * named after the last path segment of the displayed log name.
 */
package com.ralvolor.wcs.client;

import com.zaldeza.frame.client.MethodCallAction;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.file.FileUtil;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class LogPane extends EditPaneRoot {
	private final JTextArea txtContent=new JTextArea(20,80);
	private final JTextField txtLogFileName=new JTextField(20);
	private final JTextField txtSearchText=new JTextField(20);
	private final int opr;
	/**
	 * month starts as a copy of today and is the only calendar that paging moves. today stays
	 * fixed and is the upper bound for next.
	 */
	private final Calendar today=Calendar.getInstance(),month=(Calendar)today.clone();
	private final Action preA=new PageA(true), nextA=new PageA(false);
	private final JLabel lblFileSize=new JLabel();
	/**
	 * Size limit from 0 to 100 in steps of 1, default 1, sent as the fourth element of the
	 * request.
	 */
	private final JSpinner cbSize=new JSpinner(new SpinnerNumberModel(1,0,100,1));

	public LogPane(int opr) {
		this.opr=opr;
	}

	boolean showLogOfCurrentMonth() {
		return showLogContent(month);
	}

	public void search(ZCAction a) {
		showLogContent(month);
	}

	/**
	 * The reply is read as file name, content and, optionally, a size in K. preA is enabled only
	 * when a file name came back. On failure the fields keep their old content.
	 */
	private boolean showLogContent(Calendar month) {
		Integer iSize=(Integer)cbSize.getValue();
		if(iSize==null) iSize=0;
		ObjectFromServlet ofs=JkPlatform.commitRequest(opr,new Object[]{new Character('R'),month,txtSearchText.getText().trim(),iSize});
		if(SecureAccesser.isSuccess(ofs,this)) {
			String[] arrMem=(String[])ofs.getReturnedValue();
			if(arrMem!=null) {
				txtLogFileName.setText(arrMem[0]);
				txtContent.setText(arrMem[1]);
			}
			if(arrMem!=null && arrMem.length>2) {
				float fSize=Float.parseFloat(arrMem[2]);
				String unit=String.valueOf('K');
				// Sizes over 1024 K are shown in M, and the fraction is cut off rather than
				// rounded. For example, 1536.5 becomes 1.5 and then "1", giving 1M, while 800
				// stays 800K.
				if(fSize>1024f) {
					fSize=fSize/1024f;
					unit=String.valueOf('M');
				}
				String strSize=DecimalFormat.getInstance().format(fSize);
				int pos=strSize.indexOf('.');
				if(pos>0) {
					strSize=strSize.substring(0,pos);
				}
				strSize="大小："+strSize+unit;
				lblFileSize.setText(strSize);
			}else {
				lblFileSize.setText("");
			}
			preA.setEnabled(arrMem!=null && arrMem[0]!=null);
		}
		return ofs.isSuccess();
	}

	public boolean save(AbstractButton cmdSave) {
		String filePath=txtLogFileName.getText();
		// Takes the text after the last slash, falling back to a backslash. With neither, pos is
		// -1 and the whole text is used; for example, logs/a.log gives a.log.
		int pos=filePath.lastIndexOf('/');
		if(pos<0) pos=filePath.lastIndexOf('\\');
		String logFileName=filePath.substring(pos+1);
		try {
			FileUtil.saveFile(this, null, new File(logFileName), (String)getNewData());
			return true;
		} catch (IOException e) {
			ZCFixPanel.showMessageDialog(this,e.getMessage());
			return false;
		}
	}

	protected JPanel jbInit(AbstractButton cmdSave) {
		ZCFixPanel fp=new ZCFixPanel();
		fp.setBorder(UIManager.getBorder("OptionPane.border"));
		fp.addComToModel(new JScrollPane(txtContent),5,1,1);
		fp.newLine();
		fp.addComToModel(new JLabel("限定最后"));
		fp.addComToModel(cbSize);
		fp.addComToModel(new JLabel("兆字节"));
		fp.addComToModel(txtSearchText,true);
		fp.addComToModel(new ZCButton(new MethodCallAction("搜索(F)",this,"search")));
		fp.newLine();
		fp.addComToModel(new JLabel("日志文件"));
		fp.addComToModel(txtLogFileName,3,true);
		fp.addComToModel(lblFileSize);
		lblFileSize.setHorizontalAlignment(SwingConstants.TRAILING);
		lblFileSize.setForeground(Color.blue);
		txtLogFileName.setEditable(false);
		cmdSave.setMnemonic('\n');
		cmdSave.setText("保存日志");
		return fp.getSubPane();
	}

	protected Object getNewData() {
		return txtContent.getText().trim();
	}

	/**
	 * Inserting next and then previous at index 0 puts previous first, then next, ahead of the
	 * buttons already in the list.
	 */
	protected Container createButtonsBar(List btnMem) {
		btnMem.add(0,new JButton(nextA));
		btnMem.add(0,new JButton(preA));
		return ZCFixPanel.getButtonPane(true,(Component[])btnMem.toArray(new Component[btnMem.size()]));
	}

	class PageA extends ZCAction {
		int step;
		PageA(boolean isPre) {
			super(isPre?"前一个":"后一个");
			setMnemonic(isPre?KeyEvent.VK_LEFT:KeyEvent.VK_RIGHT);
			// Previous starts enabled and next disabled, because paging begins at the current
			// period and cannot go past today.
			this.step=isPre?-1:1;
			setEnabled(isPre);
		}

		public void actionPerformed(ActionEvent e) {
			// 操作码64的日志按天翻页，其余按月翻页
			if(opr==64) {
				month.add(Calendar.DATE,step);
			}else {
				month.add(Calendar.MONTH,step);
			}
			showLogContent(month);
			// Daily paging disables "next" only on an exact return to today; monthly paging compares
			// year and month only, since the day of month may have been clamped.
			if(opr==64) {
				nextA.setEnabled(!month.equals(today));
			}else {
				nextA.setEnabled(month.get(Calendar.YEAR)*12+month.get(Calendar.MONTH)
						<today.get(Calendar.YEAR)*12+today.get(Calendar.MONTH));
			}
		}
	}
}
