/*
 * A Swing panel that lists the server's instructions in a table and refreshes them every five
 * seconds on a low-priority background thread while the panel is in a displayed hierarchy.
 * loadData fetches the list, turns each Instruction into a row vector and installs both the rows
 * and the list. From a refresh it does this on the event thread; from an action it does it
 * directly. Row actions in the right-click menu set busy while they use table row indices as list
 * indices, and refresh updates are dropped while busy is set. Clearing busy triggers a catch-up
 * load if the last load is older than the delay. A right-click on the header offers manual and
 * automatic refresh.
 */
package com.ralvolor.wcs.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class InstViewer extends JComponent implements Runnable, AncestorListener {
	/**
	 * The sixteen column names must stay in the same order as the row.add calls in loadData,
	 * because each row is a plain Vector filled by position.
	 */
	private final RWTableModel tm=new RWTableModel(new Object[]{"出入库口","指令号","任务号","类型","下out","上in","上out","下in","执行状态","优先级","agv编号","agv任务号","mes指令","任务类型","运行时长","说明"},0);
	private final OrderableTable table=new RowIndexTable(tm);
	private final int indexStatus=tm.findColumn("执行状态");
	/**
	 * Positions in this list match table rows, so a selected row index is used directly as a list
	 * index. It is replaced on each successful load and set to null when the server returns no
	 * list.
	 */
	private LinkedList instructionsInTable;
	private Thread refreshThread;
	/**
	 * True while a menu or action is working with the current rows. Refresh results that arrive
	 * meanwhile are not published, so indices cannot shift under the action.
	 */
	private transient volatile boolean busy;
	private final int REFRESH_DELAY=5000;
	private JCheckBoxMenuItem mnAutoRefresh;
	/**
	 * Static and false by default; it sets whether the control actions in the row menu are
	 * enabled.
	 */
	static boolean authorizedToCtrl=false;
	private final Element stockRoot;
	/**
	 * Volatile because the refresh thread writes it and setBusy reads it on the event thread.
	 */
	private volatile long lastLoadTime;

	public InstViewer(Element root) {
		super.setLayout(new BorderLayout());
		stockRoot = root;
		// Shows the READY, BUSY and FINISHED status values as the matching Chinese labels.
		table.getColumnModel().getColumn(indexStatus).setCellRenderer(new ZCRenderer(new Object[]{Instruction.READY,Instruction.BUSY,Instruction.FINISHED},new Object[]{"等待执行","执行中","完成"}));
		List names=new ArrayList();
		List showNames=new ArrayList();
		// Gathers every column element under every line element; showName falls back to name when
		// absent, so the entrance column shows display names.
		for(Iterator ie=root.getChildren("line");ie.hasNext();){
			for(Iterator ic=((Element)ie.next()).getChildren("column");ic.hasNext();){
				Element e=(Element)ic.next();
				names.add(e.getAttributeValue("name"));
				showNames.add(e.getAttributeValue("showName")==null?e.getAttributeValue("name"):e.getAttributeValue("showName"));
			}
		}
		table.getColumnModel().getColumn(tm.findColumn("出入库口")).
			setCellRenderer(new ZCRenderer(names.toArray(),showNames.toArray()));
		// Ordering is turned off so that view row, model row and list position stay identical,
		// which every action relies on.
		table.setOrderable(false);
		root.getChildrenCount("entrances");
		MouseHandler mh=new MouseHandler();
		// The same handler serves both table and header: row menus come from the table, the
		// refresh menu from the header.
		table.addMouseListener(mh);
		table.getTableHeader().addMouseListener(mh);
		table.setVisibleRowCount(20);
		JScrollPane sp=new JScrollPane(table);
		sp.setBorder(BorderFactory.createEmptyBorder());
		add(sp);
		addAncestorListener(this);
	}
	public void ancestorAdded(AncestorEvent event) {
		startRefresh();
	}
	/**
	 * Synchronized and returns early when a thread exists, so repeated ancestorAdded events start
	 * only one refresher.
	 */
	public synchronized void startRefresh() {
		if(refreshThread!=null) return;
		refreshThread=new Thread(this,"InstViewerRefresh");
		refreshThread.setPriority(Thread.MIN_PRIORITY);
		refreshThread.start();
	}
	public void ancestorRemoved(AncestorEvent event) {
		stopRefresh();
	}
	/**
	 * Interrupting makes the run loop leave its sleep and exit. If no thread exists, the resulting
	 * exception is swallowed. setBusy(false) may then reload at once.
	 */
	public void stopRefresh() {
		try {
			refreshThread.interrupt();
		}catch(Exception e){}
		refreshThread=null;
		setBusy(false);
	}
	/**
	 * Only a true-to-false change can reload, and only when more than REFRESH_DELAY has passed.
	 * This makes up for refreshes skipped while busy.
	 */
	void setBusy(boolean value) {
		boolean oldValue=busy;
		busy=value;
		if(oldValue&&!value) {
			if(System.currentTimeMillis()-lastLoadTime>REFRESH_DELAY) loadData(true);
		}
	}
	public void ancestorMoved(AncestorEvent event) {}
	/**
	 * The loop wakes every five seconds and loads when not busy. An interrupt ends it; any other
	 * Throwable is printed and the loop continues.
	 */
	public void run() {
		for(;;) {
			try {
				if(!busy){
					long now=System.currentTimeMillis();
					// Loads once 5000 ms have passed, e.g. last load at 0 and now 5000 gives 5000
					// >= 5000. It also loads when the clock has moved back below lastLoadTime.
					if((now-lastLoadTime>=REFRESH_DELAY)||(now<lastLoadTime)) loadData(true);
				}
				Thread.sleep(REFRESH_DELAY);
			}catch(InterruptedException e) {
				break;
			}catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * onRefresh is true when called from the refresh thread, so table changes are posted to the
	 * event thread. Actions pass false and update directly, and they also get failures reported
	 * through SecureAccesser.isSuccess.
	 */
	public void loadData(final boolean onRefresh) {
		ObjectFromServlet ofs=SecureAccesser.commitRequest(99,4,getName());
		// A result that returns after stopRefresh interrupted this thread is discarded, and the
		// pending interrupt then ends the run loop at its next sleep.
		if(Thread.currentThread().isInterrupted()) return;
		if(ofs.isSuccess()) {
			lastLoadTime=System.currentTimeMillis();
			final LinkedList list=(LinkedList)ofs.getReturnedValue();
			if(list!=null) {
				Iterator ie=list.iterator();
				final Vector rows=new Vector(list.size());
				// One StringBuffer is cleared and reused to format the running time of each row.
				for(StringBuffer sb=new StringBuffer();ie.hasNext();) {
					Instruction instruction=(Instruction)ie.next();
					Vector row=new Vector();
					rows.add(row);
					row.add(instruction.getProducer());
					row.add(new Integer(instruction.getNo()));
					row.add(new Integer(instruction.getJobNo()));
					row.add(instruction.getType());
					row.add(instruction.getFzzOutAddr());
					row.add(instruction.getZzInAddr());
					row.add(instruction.getZzOutAddr());
					row.add(instruction.getFzzInAddr());
					row.add(instruction.getStatus());
					row.add(instruction.getAgvPriority());
					row.add(instruction.getAgvDevice());
					row.add(instruction.getAgvJobNO());
					row.add(instruction.getMesNO());
					row.add(instruction.getIsDownAgv());
					// A positive start time means execution has begun. The cell then shows the
					// elapsed time from now; otherwise the cell is null.
					long tm=instruction.getStartToExecuteTime();
					if(tm>0){
						sb.setLength(0);
						forInterval(System.currentTimeMillis()-tm,sb);
						row.add(sb.toString());
					}else
						row.add(null);
					row.add(instruction.getRemark());
				}
		        if(onRefresh) {
		        	SwingUtilities.invokeLater(new Runnable() {
		        		public void run() {
		        			// Skipped while busy, so rows stay aligned with the list an action is using.
		        			if(busy) return;
		        			instructionsInTable=list;
		        			if(!table.isEnabled()) table.setEnabled(true);
		        			// setDataVector is skipped when the new rows equal the current ones
		        			// element by element.
		        			if(!tm.getDataVector().equals(rows)) tm.setDataVector(rows);
		        		}
		        	});
		        	return;
		        }
				instructionsInTable=list;
				if(!table.isEnabled()) table.setEnabled(true);
				tm.setDataVector(rows);
				return;
			}
			// A successful request with a null list empties and disables the table.
			if(onRefresh) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(busy) return;
						instructionsInTable=null;
						tm.setRowCount(0); table.setEnabled(false);
					}
				});
				return;
			}
			instructionsInTable=null;
			tm.setRowCount(0); table.setEnabled(false);
		}else if(!onRefresh) SecureAccesser.isSuccess(ofs,this);
	}
	// Formats an elapsed time as months (30 days), days, hours and minutes
	private static void forInterval(long milliseconds,StringBuffer sb) {
		// Example: 90061000 ms is 1501 minutes. That is below 43200 (30 days), so day=1 and 61
		// minutes remain, then hour=1 and 1 minute remains, giving "1天1小时1分". Under one minute
		// gives "约1分", and exactly 120 minutes gives "2小时" with no minute part.
		long seconds=milliseconds/1000;
		long minutes=seconds/60;
		if (minutes >= 1) {
			int year = 0;
			int month = 0;
			int day = 0;
			int hour = 60;
			int minute = hour * 24;
			if (minutes >= hour) {
				if (minutes >= minute) {
					int threshold = minute * 30;//一月
					if (minutes >= threshold) {
						year = (int) (minutes / threshold);
						minutes -= year * threshold;
						sb.append(year).append("月");
					}
					threshold = minute;
					day = (int) (minutes / threshold);
					minutes -= day * threshold;
					if (day > 0) sb.append(day).append("天");
				}
				// hour first holds 60 as a divisor and is then reused as the count of whole hours.
				hour=(int)(minutes / hour);
				minutes-=hour*60;
				if(hour>0) sb.append(hour).append("小时");
			}
			// month is reused here to hold the minutes left over; a zero remainder appends
			// nothing.
			month=(int)minutes;
			if(month>=1) sb.append(minutes).append("分");
		}else
			sb.append("约1分");
	}
	/**
	 * Requires a selected row and a non-null list; the row index is used directly as the list
	 * position.
	 */
	Instruction createOnSelected() {
		return (Instruction)instructionsInTable.get(table.getSelectedRow());
	}
	class RA extends ZCAction {
		RA() {
			super("立即刷新");
		}
		/**
		 * Loads on the event thread with onRefresh false, so the table updates even while busy and
		 * failures are reported.
		 */
		public void actionPerformed(ActionEvent e) {
			loadData(false);
		}
	}
	class AutoRefreshA extends ZCAction {
		AutoRefreshA() {
			putValue(NAME,"自动刷新");
		}
		/**
		 * The toggle state follows refreshThread. Turning it on also loads once immediately, with
		 * failures reported.
		 */
		public void actionPerformed(ActionEvent e) {
			if(refreshThread!=null) stopRefresh();				
			else {
				startRefresh();
				loadData(false);
			}
		}
	}
	class UA extends ZCAction {
		UA() {
			super("修改");
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
			if(table.getSelectedRow()<0) {
				setBusy(false);
				return;
			}
			Instruction instruction=(Instruction)instructionsInTable.get(table.getSelectedRow());
			// Instructions of type 拣选回库 are refused before the editor opens.
			if("拣选回库".equals(instruction.getType())){
				ZCFixPanel.showMessageDialog(InstViewer.this, "不能修改拣选回库指令");
				setBusy(false);
				return;
			}
			// InstCreator.getInstance hands back an editor that may still sit in an open window.
			// That window is disposed before the editor is re-initialised with the selected
			// instruction.
			InstCreator m=InstCreator.getInstance(stockRoot,"1");
			Window w=SwingUtilities.getWindowAncestor(m);
			if(w!=null&&w.isShowing()) w.dispose();
			m.init(instruction,"1");
			ZCFixPanel.showWithDialog(InstViewer.this,getName(),true,m);
			setBusy(false);
		}
	}

	class DA extends ZCAction {
		DA() {
			// The label is the look and feel's cancel-button text.
			super(UIManager.getString("OptionPane.cancelButtonText"));
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
			if(table.getSelectedRow()<0) {
				setBusy(false);
				return;
			}
			if(ZCFixPanel.isSure(table,"确定取消选中的指令吗？")) {
				int[] index=table.getSelectedRows();
				// getSelectedRows is ascending, so walking it backwards lets each removeRow leave
				// the indices still to be processed unchanged. The loop stops at the first failed
				// request 10, and rows already removed stay removed.
				for(int i=index.length-1;i>=0;i--){
					int selectedRow=index[i];
					if(!JkPlatform.commitRequest(10,(Instruction)instructionsInTable.get(selectedRow),InstViewer.this)) break;
					tm.removeRow(selectedRow);
					instructionsInTable.remove(selectedRow);
				}
			}
			setBusy(false);				
		}
	}
	class RDA extends ZCAction {
		RDA() {
			super("强制删除");
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
			if(table.getSelectedRow()<0) {
				setBusy(false);
				return;
			}
			if(ZCFixPanel.isSure(table,"确定强制删除选中的指令吗？")) {
				int[] index=table.getSelectedRows();
				for(int i=index.length-1;i>=0;i--){
					int selectedRow=index[i];
					if(!JkPlatform.commitRequest(66,(Instruction)instructionsInTable.get(selectedRow),InstViewer.this)) break;
					tm.removeRow(selectedRow);
					instructionsInTable.remove(selectedRow);
				}
			}
			setBusy(false);				
		}
	}
	class FA extends ZCAction {
		FA() {
			super("确认完成");
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
			int selectedRow=table.getSelectedRow();
			if(selectedRow<0) {
				setBusy(false);
				return;
			}
			Instruction selected=(Instruction)instructionsInTable.get(selectedRow);
			if(ZCFixPanel.isSure(table,"确定已经人工执行完成选中的指令吗？")) {
				JkPlatform.commitRequest(9,selected,InstViewer.this);
				loadData(false);
			}
			setBusy(false);			
		}
	}

	class REA extends ZCAction {
		REA() {
			super("再次执行");
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
			int selectedRow=table.getSelectedRow();
			if(selectedRow<0) {
				setBusy(false);
				return;
			}
			// Request 16; the table reloads only when it succeeds.
			if(JkPlatform.commitRequest(16,(Instruction)instructionsInTable.get(selectedRow),InstViewer.this))
				loadData(false);
			setBusy(false);			
		}
	}

	class IA extends ZCAction {
		IA() {
			super("优先执行");
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
    	    int selectedRow=table.getSelectedRow();
    	    // Request 21 is sent only after a row is selected and the user confirms.
    	    if(selectedRow>=0&&ZCFixPanel.isSure(InstViewer.this, "确定要将选定指令放到执行队列的最前面吗？")) {
    	    	Instruction instruction=(Instruction)instructionsInTable.get(selectedRow);
    	    	if(JkPlatform.commitRequest(21,instruction,InstViewer.this))
    	    		ZCFixPanel.showMessageDialog(InstViewer.this,"成功将选定指令放到执行队列的最前面");
				setBusy(false);
    	    	return;
    	    }
			setBusy(false);			
		}
	}
	class IAP extends ZCAction {
		IAP() {
			super("修改优先级");
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
			int selectedRow=table.getSelectedRow();
			if(selectedRow>=0&&ZCFixPanel.isSure(InstViewer.this, "确定要将选定指令优先执行吗？")) {
				Instruction instruction=(Instruction)instructionsInTable.get(selectedRow);
				// Not yet dispatched means status "0" or an empty or null AGV job number; such
				// instructions cannot have their priority raised.
				if("0".equals(instruction.getStatus())||"".equals(instruction.getAgvJobNO())||instruction.getAgvJobNO()==null){
					ZCFixPanel.showMessageDialog(InstViewer.this, "指令未下发不能修改优先级");
					setBusy(false);
					return;
				}
				// A priority of 7 or more is treated as the maximum, and request 67 is not sent.
				if(instruction.getAgvPriority()>=7){
					ZCFixPanel.showMessageDialog(InstViewer.this, "优先级已经最大");
					setBusy(false);
					return;
				}
				if(JkPlatform.commitRequest(67,instruction,InstViewer.this))
					ZCFixPanel.showMessageDialog(InstViewer.this,"成功将选定指令优先执行");
				setBusy(false);
				return;
			}
			setBusy(false);			
		}
	}
	class CEA extends ZCAction {
		final String[] entrances;
		CEA(String[] entrances) {
			super("改出入库口");
			this.entrances=entrances;
		}
		public void actionPerformed(ActionEvent e) {
			setBusy(true);
			int selectedRow=table.getSelectedRow();
			if(selectedRow<0) {
				setBusy(false);
				return;
			}
			Instruction selected=(Instruction)instructionsInTable.get(selectedRow);
			String oldInPort=selected.getProducer();
			String inPort=(String)JOptionPane.showInputDialog(InstViewer.this,"可选出入库口列表","请选择新的出入库口",
				JOptionPane.QUESTION_MESSAGE,null,entrances,selected.getProducer());
			// The dialog preselects the lead row's entrance, and only that row is compared with
			// the choice. A null result means the dialog was cancelled.
			if(inPort!=null&&!inPort.equals(oldInPort)) {
				int[] indexes=table.getSelectedRows();
				Instruction[] chosen=new Instruction[indexes.length];
				for(int i=0;i<indexes.length;i++) chosen[i]=(Instruction)instructionsInTable.get(indexes[i]);
				boolean changed=false;
				// All chosen instructions are collected first, then request 60 is sent with each
				// instruction and the new entrance. Sending stops at the first failure, and one
				// reload follows if any request succeeded.
				for(int i=0;i<chosen.length;i++){
					if(JkPlatform.commitRequest(60,new Object[]{chosen[i],inPort},InstViewer.this))
						changed=true;
					else break;
				}
				if(changed) loadData(false);
			}
			setBusy(false);			
		}
	}

	class MouseHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent event) {
			if(event.getClickCount()==2){
				int col=table.getSelectedColumn();
				ObjectFromServlet ofs=null;
				// Columns 3 and 4 send the instruction with a flag telling which column was
				// clicked. Columns 5 and 7 send the cell value, and a null cell does nothing.
				if(col==4||col==3){
					Instruction ins=(Instruction)instructionsInTable.get(table.getSelectedRow());
					ofs=SecureAccesser.commitRequest(99,63,new Object[]{ins,col==3});
				}else if(col==5||col==7){
					Object jobNO=table.getValueAt(table.getSelectedRow(), col);
					if(jobNO==null) return;
					ofs=SecureAccesser.commitRequest(99,22,jobNO);
				}else return;
				String msg=(String)ofs.getReturnedValue();
				System.out.println("msg:"+msg);
				if(msg!=null&&msg.length()>0){
					JPopupMenu menu=new JPopupMenu();
					JScrollPane jsp;
					JLabel txa=new JLabel();
					txa.setBackground(SystemColor.info);
					txa.setText("<html>"+msg);
					Dimension txaSize=txa.getPreferredSize();
					Dimension size=txaSize.getSize();
					// The popup is capped at 600×400. For example, an 800×300 label gets a 600×300
					// viewport inside a scroll pane; a label within both limits is added as it is.
					if(txaSize.width>600||txaSize.height>400) size.setSize(Math.min(600,txaSize.width),Math.min(400,txaSize.height));
					if(!txaSize.equals(size)) {
						jsp=new JScrollPane(txa);
						menu.add(jsp);
						jsp.getViewport().setPreferredSize(size);
					}else menu.add(txa);
					menu.pack();
					menu.show(table, event.getX(), event.getY());
				}
			}
		}
		// X11 reports the popup trigger on press, Windows on release
		public void mousePressed(MouseEvent e) {
			mouseReleased(e);
		}
		public void mouseReleased(MouseEvent e) {
			if(!e.isPopupTrigger()) return;
			int row=-1;
			// Only a trigger over a table row opens the row menu and sets busy. A trigger on the
			// table below the last row does nothing.
			if(e.getSource()==table&&(row=table.rowAtPoint(e.getPoint()))>=0) {
				setBusy(true);
				// An already selected row keeps a multi-row selection intact for the cancel and
				// delete actions.
				if(!table.isRowSelected(row)) table.changeSelection(row,table.columnAtPoint(e.getPoint()),false,false);
				JPopupMenu popup=new JPopupMenu();
				Element entrances=stockRoot.getChild("entrances");
				if(entrances!=null) {
					List list=new ArrayList();
					entrances.storeChildren("entrance",list);
					int size=list.size();
					// The entrance change is offered only when more than one entrance element
					// exists.
					if(size>1) {
						List names=new ArrayList(size);
						for(int i=0;i<size;i++) {
							Element e1=(Element)list.get(i);
							String name=e1.getAttributeValue("name");
							if(name!=null&&name.length()>0) names.add(name);
						}
						popup.add(new CEA((String[])names.toArray(new String[0]))).setEnabled(authorizedToCtrl);
						popup.addSeparator();
					}
				}
				popup.add(new IAP()).setEnabled(authorizedToCtrl);
				popup.add(new REA()).setEnabled(authorizedToCtrl); 
				popup.addSeparator();
				popup.add(new DA()).setEnabled(authorizedToCtrl);
				popup.add(new RDA()).setEnabled(authorizedToCtrl);
				popup.show(table,e.getX(),e.getY());
				// busy is cleared here only when the menu is cancelled; each chosen action clears
				// it itself.
				popup.addPopupMenuListener(new PopupMenuListener() {
					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
					public void popupMenuCanceled(PopupMenuEvent e) {
						setBusy(false);
					}
				});
			}else if(e.getSource()!=table) showConfigureMenu(e);
		}
		void showConfigureMenu(MouseEvent event) {
			JPopupMenu dialog=new JPopupMenu();
			dialog.add(new RA());
			// The check item is created once and reused, and its tick is synced with whether a
			// refresh thread exists.
			if(mnAutoRefresh==null) mnAutoRefresh=new JCheckBoxMenuItem(new AutoRefreshA());
			mnAutoRefresh.setSelected(refreshThread!=null);
			dialog.add(mnAutoRefresh);
			dialog.show((Component)event.getSource(),event.getX(),event.getY());
		}
	}
}
