/*
 * Edits which serial port each linked device uses. The constructor fills a two-column table from
 * the device names under linkDevices and each device's current port, and offers the availablePorts
 * list as a drop-down editor for the port column. save turns the rows into a Properties map of
 * device to port and submits it with request code 14.
 */
package com.ralvolor.wcs.client;

import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * 通信串口配置的编辑框
 */
public class PortConfigPane extends EditPaneRoot {
	/**
	 * Column 0 holds the device name and column 1 the port; only column 1 is made editable.
	 */
	RWTableModel tm=new RWTableModel(0,2);
	OrderableTable table=new OrderableTable(tm);

	public PortConfigPane(Hashtable cfgMem) {
		String[] linkDevices=(String[])cfgMem.get("linkDevices");
		Vector dataMem=new Vector(linkDevices.length);
		for(int i=0;i<linkDevices.length;i++) {
			Vector rowMem=new Vector();
			rowMem.add(linkDevices[i]);
			rowMem.add(cfgMem.get(linkDevices[i]));
			dataMem.add(rowMem);
		}
		tm.setDataVector(dataMem);
		tm.setCellEditable(1,true);

		Vector<String> availablePorts=(Vector<String>)cfgMem.get("availablePorts");
		// With no available ports, the port column keeps the table's default editor.
		if(availablePorts.size()>0) {
			JComboBox ccb=new JComboBox(availablePorts);
			ccb.setRequestFocusEnabled(false);
			table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ccb));
		}
	}

	public boolean save(AbstractButton btnSave) {
		try {
			return SecureAccesser.isSuccess(JkPlatform.commitRequest(14,getNewData()),this);
		}catch(NullPointerException ex) {
			ZCFixPanel.showMessageDialog(this,"尚有未指定通信串口的项");
			return false;
		}
	}

	protected JPanel jbInit(AbstractButton btnSave) {
		JPanel jbInit=new JPanel(new BorderLayout());
		jbInit.setBorder(BorderFactory.createRaisedBevelBorder());
		jbInit.add(table);
		table.setColWidth(new int[]{150,170});
		table.setShowGrid(false);
		table.setFont(table.getFont().deriveFont(14f));
		Dimension ps=table.getPreferredSize();
		// Keeps the table at least 50 pixels tall, so a short list still gets a visible area.
		if(ps.height<50) {
			ps.height=50;
			table.setPreferredSize(ps);
		}
		return jbInit;
	}

	protected Object getNewData() {
		Properties newValue=new Properties();
		// Row order is not kept in the Properties map, and if two rows share a device name, the
		// later row's port wins.
		for(int i=0;i<tm.getRowCount();i++) {
			newValue.put(tm.getValueAt(i,0),tm.getValueAt(i,1));
		}
		return newValue;
	}
}
