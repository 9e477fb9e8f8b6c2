/*
 * Shows a list of job instructions fetched from the server in a table, with manual and timed
 * refresh, and buttons that send the selected instruction ids back to the server. The constructor
 * builds a comma-separated list of field codes from eight field definitions, and doRefresh sends
 * that list on every fetch. Because of this column order, column 0 holds the id that the action
 * classes parse as an Integer. A status bar appears only when the server reports a mode, and it
 * switches between test and production. The auto-refresh checkbox drives the Swing timer:
 * selecting it starts or restarts the timer from the interval field, and deselecting it or
 * removing the panel stops it.
 */
package com.ralvolor.wcs.client;

import com.zaldeza.frame.client.LocalSetting;
import com.ralvolor.mcs.data.DbField;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.TableChecker;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

public class JkbViewer extends JPanel
	implements ItemListener,ActionListener {

	/**
	 * Interval in seconds. jbInit loads it from LocalSetting and writes edits back, and
	 * itemStateChanged multiplies it by 1000 for the timer.
	 */
	private final ZCIntTextField txtAutoRefreshInterval=new ZCIntTextField(3);
	/**
	 * Created on the first selection of the checkbox and reused after that. It stays null until
	 * then, so stopping must check for null.
	 */
	private Timer timerAutoRefresh;
	private RowIndexTable table;
	private RWTableModel tm;
	/**
	 * Comma-separated field codes in display-column order, built once in the constructor and sent
	 * with every refresh request.
	 */
	private final String fieldList;
	private final JCheckBox chkAutoRefresh=new JCheckBox("每隔(A)");
	private final JLabel lblStatus=new JLabel();
	private final JButton cmdChangeStatus=new JButton("点击切换");

	/**
	 * Each of the eight keys must be present in fieldDefs, or the lookup yields null and getName
	 * fails. The array order sets the column order: id first, type second, status third, and the
	 * renderers and actions rely on that.
	 */
	public JkbViewer(Map fieldDefs) {
		final String[] fields={"field_zlh","field_lx","field_zt","field_ckkw","field_rkkw","field_tph","field_bz","field_scsj"};
		Vector<String> uiTitles=new Vector<String>(fields.length);
		StringBuffer sbfList=new StringBuffer();
		for(int i=0;i<fields.length;i++) {
			DbField fd=(DbField)fieldDefs.get(fields[i]);
			uiTitles.add(fd.getName());
			sbfList.append(',').append(fd.getCode());
		}
		// The loop puts a comma before each code, so dropping the first character turns the codes
		// a, b, c into a,b,c.
		fieldList=sbfList.substring(1);

		jbInit(uiTitles);
	}
		
	private void jbInit(Vector<String> uiTitles) {
		tm=new RWTableModel(uiTitles,0);
		table=new RowIndexTable(tm);
		// Column 1 holds a one-letter type code and column 2 a status code. The renderers show the
		// matching label from the second array instead of the raw code.
		table.getColumnModel().getColumn(1).setCellRenderer(new ZCRenderer(new Object[]{"O","S","R","P","T"},new Object[]{"整盘出库","拣选出库","空位入库","拼盘入库","转库"}));
		table.getColumnModel().getColumn(2).setCellRenderer(new ZCRenderer(new Object[]{"0","1","2","3","4","-1"},new Object[]{"待执行","已执行","执行完成","满入","空出","已作废"}));
		Integer itv=LocalSetting.getInteger("wxzd.wmcs.JkbViewer.autoRefreshInterval");
		// A missing setting, or one under the 5-second minimum, falls back to 60 seconds; for
		// example, a stored 3 shows 60.
		if(itv==null || itv.intValue()<5) {
			txtAutoRefreshInterval.setText(Integer.toString(60));
		}else {
			txtAutoRefreshInterval.setText(itv.toString());
		}
		txtAutoRefreshInterval.setMin(5);
		txtAutoRefreshInterval.addFocusListener(new FocusAdapter(){
			String lastValue="";
			public void focusGained(FocusEvent e) {
				lastValue=((JTextField)e.getSource()).getText();
			}
			// Temporary focus loss and unchanged text are ignored. Otherwise the new value is
			// saved. Deselecting and then reselecting the checkbox fires itemStateChanged twice,
			// which stops the timer and restarts it with the new interval. If the checkbox was
			// off, this turns auto-refresh on.
			public void focusLost(FocusEvent e) {
				if(e.isTemporary()) return;
				String curValue=((JTextField)e.getSource()).getText();
				if(curValue.equals(lastValue)) return;
				LocalSetting.put("wxzd.wmcs.JkbViewer.autoRefreshInterval",new Integer(curValue));
				if(chkAutoRefresh.isSelected()) {
					chkAutoRefresh.setSelected(false);
				}
				chkAutoRefresh.setSelected(true);
			}
		});
		ZCButton cmdDoOperate=new ZCButton(new ExecA());
		JButton cmdRefresh=new ZCButton(new RefreshA());
		ZCButton cmdDelete=new ZCButton(new DA());
		ZCButton cmdCancel=new ZCButton(new FinishA());
		chkAutoRefresh.addItemListener(this);
		chkAutoRefresh.setMnemonic('A');
		ZCFixPanel fp=new ZCFixPanel();
		fp.addComToModel(cmdRefresh);
		fp.addComToModel(chkAutoRefresh);
		fp.addComToModel(txtAutoRefreshInterval);
		JLabel lblAutoRefreshInterval=new JLabel("(M)秒自动刷新");
		lblAutoRefreshInterval.setDisplayedMnemonic('M');
		lblAutoRefreshInterval.setLabelFor(txtAutoRefreshInterval);
		Insets insLbl=cmdRefresh.getMargin();
		lblAutoRefreshInterval.setBorder(BorderFactory.createEmptyBorder(insLbl.top,0,insLbl.bottom,0));
		txtAutoRefreshInterval.setBorder(lblAutoRefreshInterval.getBorder());
		fp.addComToModel(lblAutoRefreshInterval);
		fp.addComToModel(cmdRefresh);
		fp.addComToModel(Box.createHorizontalStrut(10));
		fp.addComToModel(cmdDoOperate);
		fp.addComToModel(Box.createHorizontalStrut(10));
		fp.addComToModel(cmdDelete);
		fp.addComToModel(cmdCancel);

		setLayout(new BorderLayout());
		// Status query with a null argument. A non-null reply means the server has a switchable
		// mode, and only then is the status bar built; Boolean.TRUE marks the test environment.
		ObjectFromServlet ofs=SecureAccesser.commitRequest(100,-2,null);
		if(ofs.isSuccess()) {
			if(ofs.getReturnedValue()!=null) {
				JPanel statusPane=new JPanel();
				lblStatus.setOpaque(true);
				statusPane.add(new JLabel("当前连接的是"));
				statusPane.add(lblStatus);
				statusPane.add(cmdChangeStatus);
				statusPane.add(new JLabel("<html><font color=blue>操作提示：请在任务都执行完毕后再做切换。"));
				statusPane.add(Box.createHorizontalStrut(10));
				statusPane.add(new ZCButton(new CloseAction()));
				paintInfoForStatus(Boolean.TRUE.equals(ofs.getReturnedValue()));
				cmdChangeStatus.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						// The action command set by paintInfoForStatus encodes the current mode.
						// "0" (now test) requests FALSE and "1" requests TRUE, so each click asks
						// for the opposite mode and repaints from the server's reply.
						ObjectFromServlet ofs=SecureAccesser.commitRequest(100,-2,"0".equals(e.getActionCommand())?Boolean.FALSE:Boolean.TRUE);
						if(SecureAccesser.isSuccess(ofs,cmdChangeStatus)) {
							paintInfoForStatus(Boolean.TRUE.equals(ofs.getReturnedValue()));
						}
					}
				});
				this.add(statusPane,BorderLayout.PAGE_START);
			}
		}else {
			// A failed query only logs the returned value. The viewer is still built, without the
			// status bar.
			System.err.println(ofs.getReturnedValue());
		}
		JScrollPane jsp=new JScrollPane(table);
		jsp.setBorder(BorderFactory.createTitledBorder("接收到的作业指令清单"));
		add(jsp);
		add(fp.getSubPane(),BorderLayout.PAGE_END);
		table.setVisibleRowCount(20);
		// 表中绑定一些功能按钮
		TableChecker.bindTable(table,new Component[]{cmdDoOperate,cmdDelete});
	}

	/**
	 * True paints the label yellow with the test text and sets command "0". False paints it green
	 * with the production text and sets "1". The change button reads this command to request the
	 * other mode.
	 */
	private void paintInfoForStatus(boolean forDebug) {
		lblStatus.setBackground(forDebug?Color.yellow:Color.green);
		lblStatus.setText(forDebug?"测试环境":"生产环境");
		cmdChangeStatus.setActionCommand(forDebug?"0":"1");
	}

	/**
	 * On success every row is replaced with the server's Vector. On failure the table is emptied
	 * instead of keeping stale rows.
	 */
	private void doRefresh() {
		ObjectFromServlet ofs=SecureAccesser.commitRequest(100,51,fieldList);
		if(SecureAccesser.isSuccess(ofs,this)) {
			tm.setDataVector((Vector)ofs.getReturnedValue());
		}else {
			tm.setNumRows(0);
		}
	}


	private class ExecA extends ZCAction {
		private ExecA() {
			super("执行(G)");
		}
		public void actionPerformed(ActionEvent e) {
			// Only the first selected row is used: its column-0 text is parsed as the instruction
			// id. The row is removed locally only after the server reports success.
			if(!SecureAccesser.isSuccess(SecureAccesser.commitRequest(100,52,new Integer((String)tm.getValueAt(table.getSelectedRow(),0))),(Component)e.getSource())) return;
			tm.removeRow(table.getSelectedRow());
		}
	}

	private class DA extends ZCAction {
		private DA() {
			super("删除(D)");
		}
		/**
		 * After confirmation, the column-0 ids of all selected rows go into one request. Rows
		 * leave the model only on success, so a failed call leaves the table unchanged.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!ZCFixPanel.isSure((Component)e.getSource(),"确定删除选中的指令吗？")) return;
			int[] rows=table.getSelectedRows();
			Integer[] selectedIds=new Integer[rows.length];
			int iZlh=0;
			for(int i=0;i<rows.length;i++) {
				selectedIds[i]=new Integer((String)tm.getValueAt(rows[i],iZlh));
			}
			if(!SecureAccesser.isSuccess(SecureAccesser.commitRequest(100,54,selectedIds),(Component)e.getSource())) return;
			tm.removeRows(rows);
		}
	}

	private class FinishA extends ZCAction {
		private FinishA() {
			super("标示完成(W)");
		}
		/**
		 * Same flow as DA, but with request code 55 and its own confirmation text.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!ZCFixPanel.isSure((Component)e.getSource(),"确定选中的指令都执行完毕了吗？")) return;
			int[] rows=table.getSelectedRows();
			Integer[] selectedIds=new Integer[rows.length];
			int iZlh=0;
			for(int i=0;i<rows.length;i++) {
				selectedIds[i]=new Integer((String)tm.getValueAt(rows[i],iZlh));
			}
			if(!SecureAccesser.isSuccess(SecureAccesser.commitRequest(100,55,selectedIds),(Component)e.getSource())) return;
			tm.removeRows(rows);
		}
	}

	private class RefreshA extends ZCAction {
		private RefreshA() {
			super("立即刷新(R)");
		}
		public void actionPerformed(ActionEvent e) {
			doRefresh();
		}
	}

	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange()==ItemEvent.SELECTED) {
			// Seconds to milliseconds; for example, 60 becomes 60000.
			int itv=1000*Integer.parseInt(txtAutoRefreshInterval.getText());
			if(timerAutoRefresh==null) {
				timerAutoRefresh=new Timer(itv,this);
				timerAutoRefresh.setRepeats(true);
			}else {
				// Both the initial delay and the repeat delay are updated, so restart waits one
				// full new interval before the first refresh.
				timerAutoRefresh.setInitialDelay(itv);
				timerAutoRefresh.setDelay(itv);
			}
			timerAutoRefresh.restart();
		}else {
			if(timerAutoRefresh!=null) {
				timerAutoRefresh.stop();
			}
		}
	}
	/**
	 * Called by the timer on each tick, because the timer is created with this panel as its
	 * listener.
	 */
	public void actionPerformed(ActionEvent e) {
		doRefresh();
	}
	/**
	 * Deselecting the checkbox goes through itemStateChanged and stops the timer, so the panel no
	 * longer polls after it leaves the component hierarchy.
	 */
	public void removeNotify() {
		super.removeNotify();
		chkAutoRefresh.setSelected(false);
	}
}
