/*
 * Builds a Swing form for creating or editing an Instruction and submits it to the server. The
 * constructor reads the stock XML's line elements into two Line arrays, one for source pickers and
 * one for destination pickers. jbInit then lays out the type radio buttons, three CellNoPane
 * address pickers and the text fields. itemStateChanged enables the fields that suit the chosen
 * type, init copies an existing Instruction into the fields, and save turns the fields into an
 * Instruction through getNewData, validates it and commits it through SecureAccesser. init, save
 * and getNewData read components that only jbInit creates, so jbInit must have run before them;
 * the static singleton and addorupdate value are shared across calls.
 */
package com.ralvolor.wcs.client;

import com.zaldeza.frame.client.LocalSetting;
import com.ralvolor.mcs.client.DblClkToEnableLnr;
import com.ralvolor.wcs.data.Line;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.CellNoPane;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.stock.StockPane;
import com.solrinix.swing.ButtonLayout;
import com.solrinix.swing.IndexComboBox;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.xml.Element;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * One instance at a time (see getInstance/release); it is also the ItemListener for the type
 * buttons and for all nine combos of the three address pickers, so any selection change re-enables
 * the save button.
 */
public class InstCreator extends EditPaneRoot implements ItemListener {
	/**
	 * Lines offered to the start picker; a line element with a "仅用于入库" child is left out of this
	 * array.
	 */
	private final Line[] 可选出库排 ;
	/**
	 * Lines offered to both destination pickers; a line element with a "仅用于出库" child is left out
	 * of this array.
	 */
	private final Line[] 可选入库排 ;
	/**
	 * Set by getInstance and cleared by release.
	 */
	private static InstCreator singleton;
	/**
	 * Stock configuration element; read by the constructor, createCellNoComp and jbInit.
	 */
	private final Element stockRoot;
	/**
	 * Label of the MES field; itemStateChanged switches its text between "MES编号" and "批次号" by
	 * type.
	 */
	JLabel jl_gdh;
	private JTextComponent txtPalletNo, txt空盘数, txtworkorder;
	/**
	 * Holds one radio button per instruction type; each button's action command is the type's id
	 * attribute, which getNewData copies into the instruction.
	 */
	private final ButtonGroup bgType = new ButtonGroup();
	/**
	 * Stays null when the configuration has no entrances element or it has no entrance children;
	 * every use checks for null.
	 */
	private EntrancesPane cbEntrance;
	/**
	 * Pickers for the start address, destination 1 and destination 2; each holds area, device and
	 * address combos.
	 */
	private CellNoPane cnpOut, cnpIn, cnpIn1;
	/**
	 * Both may be null (chkSecureCheck exists only when the configuration has a
	 * layersHeightDifferent child); every use checks for null first.
	 */
	private JCheckBox chkSecureCheck, chkDpj;
	private JTextComponent txtQty, mlkqty, txtWeight, txthbzlh,txtagvdevice,txtagvjobno,txtRemark,txttempno;
	/**
	 * Sent to the server with every non-"设备开关" commit; getInstance sets it only when it builds the
	 * instance, init overwrites it each call, and release resets it to "0".
	 */
	private static String addorupdate;
	/**
	 * Label of the isDown combo; itemStateChanged retitles it per type.
	 */
	JLabel jl;
	/**
	 * isDown holds "0" or "1", shown through a renderer as "否" or "是".
	 */
	JComboBox jcb,isDown;
	JLabel lbl;
	/**
	 * column_name and column_showName are parallel arrays collected from every line's column
	 * elements and feed the renderer of the device combos.
	 */
	Object[] column_name;
	Object[] column_showName;
	String text = "";

	/**
	 * Builds the instance only on the first call; later calls ignore stockRoot and op and return
	 * the existing form, so callers pass op again through init.
	 */
	public static InstCreator getInstance(Element stockRoot, String op) {
		if (singleton == null) {
			singleton = new InstCreator(stockRoot);
			addorupdate = op;
		}
		return singleton;
	}
	/**
	 * Disposes the window holding the form and clears the static state, so the next getInstance
	 * builds a fresh form from its arguments.
	 */
	public static void release() {
		if (singleton != null) {
			SwingUtilities.getWindowAncestor(singleton).dispose();
			singleton = null;
			addorupdate = "0";
		}
	}

	private InstCreator(Element stockRoot) {
		this.stockRoot = stockRoot;
		// Entrances are built first so cbEntrance exists before jbInit lays out the form.
		installEntrances(stockRoot);
		Iterator itLine = stockRoot.getChildren("line");
		List out = new ArrayList<Line>(4), in = new ArrayList<Line>(4);
		List colums = new ArrayList(), colum_show = new ArrayList();
		while (itLine.hasNext()) {
			Element eleLine = (Element) itLine.next();
			String no = eleLine.getAttributeValue("no");
			Line line = new Line(no);
			line.setDevices(eleLine.getAttributeValue("includeDevices"));
			line.setPoint(eleLine.getAttributeValue("point"));
			line.setColumn(eleLine);
			// A line goes to both arrays unless it carries one of the two marker children; with
			// neither it is offered to every picker.
			if (eleLine.getChild("仅用于入库") == null) {
				out.add(line);
			}
			if (eleLine.getChild("仅用于出库") == null) {
				in.add(line);
			}
			// The column lists are collected across all lines; a column without showName uses its
			// name for display, e.g. name="A1" alone puts "A1" into both arrays at the same index.
			Iterator itcolumn = eleLine.getChildren("column");
			while (itcolumn.hasNext()) {
				Element eleColumn = (Element) itcolumn.next();
				colums.add(eleColumn.getAttributeValue("name"));
				colum_show.add(eleColumn.getAttributeValue("showName") == null ? eleColumn
						.getAttributeValue("name") : eleColumn
						.getAttributeValue("showName"));
			}
		}
		// Lists are copied into arrays because createCellNoComp hands them to IndexComboBox.
		可选出库排 = (Line[]) out.toArray(new Line[out.size()]);
		可选入库排 = (Line[]) in.toArray(new Line[in.size()]);
		column_name = colums.toArray();
		column_showName = colum_show.toArray();
	}

	private void installEntrances(Element stockRoot) {
		// Both rows and columns must be present when an entrances element exists; Integer.parseInt
		// throws NumberFormatException on a missing or non-numeric value.
		Element eleEntrances = stockRoot.getChild("entrances");
		if (eleEntrances != null) {
			java.util.List<Element> entrancesList = new LinkedList<Element>();
			eleEntrances.storeChildren("entrance", entrancesList);
			int rows = Integer
					.parseInt(eleEntrances.getAttributeValue("rows"));
			int columns = Integer.parseInt(eleEntrances
					.getAttributeValue("columns"));
			if (entrancesList.size() > 0)
				cbEntrance = new EntrancesPane(entrancesList, rows, columns);
		}
	}

	/**
	 * A null param means a new instruction and leaves the type buttons enabled; a non-null param
	 * is copied into the fields and fixes the type, which can no longer be changed.
	 */
	public void init(Instruction param, String op) {
		super.init(param);
		addorupdate = op;
		if (param != null) {
			// An instruction that already has a producer selects that entrance and locks the
			// entrance pane.
			if (cbEntrance != null && param.getProducer() != null) {
				cbEntrance.setSelectedItem(param.getProducer());
				cbEntrance.setEnabled(false);
			}
			// Selects the type button whose action command equals the instruction type; selecting
			// it fires itemStateChanged, which enables that type's fields.
			Enumeration it = bgType.getElements();
			while (it.hasMoreElements()) {
				AbstractButton ab = (AbstractButton) it.nextElement();
				if (ab.getActionCommand().equals(param.getType())) {
					ab.setSelected(true);
					break;
				}
			}
			if (chkDpj != null) 			
				chkDpj.setSelected(false);		
			StockCell from = null;
			// from remembers whether a source cell was set.
			if (param.getFrom() instanceof StockCell) {
				setCellNo(cnpOut, from = param.getFrom());
			}	
			if (param.getTo() instanceof StockCell) {
				// The destination line number must parse as an int; a line of 0 ticks chkDpj when
				// that box exists.
				if(Integer.parseInt(param.getTo().getLineNo())==0 && chkDpj != null){
					chkDpj.setSelected(true);
				}
				if (from == null) {
					setCellNo(cnpIn, param.getTo());
				} else {
					setCellNo(cnpIn, param.getTo());
				}
			}
			txtRemark.setText(param.getRemark());
			if (txtPalletNo != null) {
				txtPalletNo.setText(param.getCarrier());
				txtPalletNo.setEditable(false);
			}
			if (txt空盘数 != null) {
				txt空盘数.setText(Integer.toString(param.emptySalvers));
			}
			if (chkSecureCheck != null) {
				chkSecureCheck.setSelected(param.isSecureCheck());
			}
			isDown.setSelectedItem(param.getIsDownAgv());
			txtQty.setText(Integer.toString(param.getQty()));//数量
			mlkqty.setText(Integer.toString(param.mlkqty));//满框数量
			txtWeight.setText(param.getWeight().toString());															
			txthbzlh.setText(param.getMesNO());// MES编号
			// setAddress runs after setCellNo on the same pickers, so when the stored address is
			// found in a line its line, device and address selection replaces the one setCellNo
			// made.
			setAddress(cnpOut, param.getStartAddr());
			setAddress(cnpIn, param.getPutDevice());
			setAddress(cnpIn1, param.getGotoDevice());
			txtagvdevice.setText(param.agvDevice);//agvdevice
			txtagvjobno.setText(param.agvJobNO);//job
			txttempno.setText(param.getTemno());//tempno
			txtRemark.setText(param.getRemark());
			txtworkorder.setText(param.getWorkorder());//workorder
		} else {
			txtRemark.setText(null);
			if (txtPalletNo != null) {
				txtPalletNo.setEditable(true);
			}
		}
		// Type buttons and chkDpj are enabled only for a new instruction.
		boolean fnew = (param == null);
		Enumeration it = bgType.getElements();
		while (it.hasMoreElements()) {
			((AbstractButton) it.nextElement()).setEnabled(fnew);
		}
		if (chkDpj != null) {
			chkDpj.setEnabled(fnew);
		}
		if (cbEntrance != null) {
			// The shared listener is removed before it may be added again, so repeated init calls
			// do not register it twice on the pane.
			cbEntrance.removeMouseListener(DblClkToEnableLnr.single);
			if (fnew || param.getProducer() == null) {
				cbEntrance.addMouseListener(DblClkToEnableLnr.single);
			} else if (cbEntrance.isEnabled()) {
				cbEntrance.setEnabled(false);
			}
		}
		cmdSave.setEnabled(true);
	}

	/**
	 * Searches from the last item for the line whose number matches. Devices and addresses are
	 * matched as the strings the combos hold.
	 */
	private void setCellNo(CellNoPane cnp, StockCell address) {
		// When no line number equals the cell's line, the line combo keeps its current selection
		// while the column and layer combos are still set.
		JComboBox cb = (JComboBox) cnp.getLine();
		String text = address.getLine();
		for (int i = cb.getItemCount() - 1; i >= 0; i--) {
			if (((Line) cb.getItemAt(i)).getNo().equals(text)) {
				cb.setSelectedIndex(i);
				break;
			}
		}
		cb = (JComboBox) cnp.getColumn();
		cb.setSelectedItem(address.getColumn());
		cb = (JComboBox) cnp.getLayer();
		cb.setSelectedItem(address.getLayer());
	}

	/**
	 * Finds which line and device own a device address: every line's column map (device key to
	 * Vector of addresses) is searched from the last line, and the first exact match decides the
	 * selection.
	 */
	private void setAddress(CellNoPane cnp, String address) {
		String column = null;
		String comp = null;
		boolean compExists = false;
		Line line;
		JComboBox cb = (JComboBox) cnp.getLine();
		for (int i = cb.getItemCount() - 1; i >= 0; i--) {
			line = (Line) cb.getItemAt(i);
			Iterator lit = line.getColumn().entrySet().iterator();
			while (lit.hasNext()) {
				java.util.Map.Entry entryColumn = (java.util.Map.Entry) lit
						.next();
				Vector v = (Vector) entryColumn.getValue();
				for (int j = 0; j < v.size(); j++) {
					// A null address never equals an entry, so nothing is found and column and
					// comp stay null.
					if (((String) v.get(j)).equals(address)) {
						comp = (String) v.get(j);
						compExists = true;
						break;
					}
				}
				if (compExists) {
					column = (String) entryColumn.getKey();
					break;
				}
			}
			if (compExists) {
				// The line is selected before the device and address, because selecting a line
				// fires LineItemListener, which rebuilds the device and address models; setting
				// them first would be overwritten. Example: "D3" found under key "M1" of line
				// index 2 selects index 2, then "M1", then "D3".
				cb.setSelectedIndex(i);
				break;
			}
		}
		((JComboBox) cnp.getColumn()).setSelectedItem(column);
		((JComboBox) cnp.getLayer()).setSelectedItem(comp);
	}

	private boolean isInteger(String str) {
		// Accepts an optional sign followed by digits: "+12" and "-7" pass, "1.0", "" and null
		// fail; the size of the number is checked separately by fitsInt.
		if (str == null || "".equals(str))
			return false;
		// 该正则表达式可以匹配所有的数字 包括负数
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
		return pattern.matcher(str).matches();
	}
	private boolean isDouble(String str) {
		// Accepts an optional sign with digits, an optional point and more digits, or a point
		// followed by digits: "3.", ".5" and "-2.25" pass, "." and "1e3" fail.
		if (str == null || "".equals(str))
			return false;
		// 该正则表达式可以匹配所有的数字 包括负数
		Pattern pattern = Pattern.compile("^[-\\+]?(\\d+\\.?\\d*|\\.\\d+)$");
		return pattern.matcher(str).matches();
	}
	private boolean fitsInt(String str) {
		// Catches numbers that match isInteger but overflow int, e.g. "99999999999" passes
		// isInteger but fails here.
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	/**
	 * Called first in each type branch of itemStateChanged so that every branch starts from all
	 * inputs disabled and enables only its own; it also clears the remark text.
	 */
	public void setInputEnable(){
		cnpOut.setEnabled(false);
		cnpIn.setEnabled(false);
		cnpIn1.setEnabled(false);
		txtQty.setEnabled(false);
		mlkqty.setEnabled(false);
		txtWeight.setEnabled(false);
		txthbzlh.setEnabled(false);
		txtagvdevice.setEnabled(false);
		txtagvjobno.setEnabled(false);	
		isDown.setEnabled(false);
		txttempno.setEnabled(false);
		txtRemark.setText("");
		txtworkorder.setEnabled(false);
	}
	public boolean save(AbstractButton btn){
		// getNewData fills the type, cells and text fields; the picker selections below add the
		// device fields.
		Instruction iNew = (Instruction) getNewData();
		// The start address is the start picker's address combo, destination 2's address becomes
		// the goto device, and the start picker's device becomes both producer and carrier
		// location.
		iNew.setStartAddr(String.valueOf(((JComboBox) cnpOut.getLayer()).getSelectedItem()));
		iNew.setGotoDevice(String.valueOf(((JComboBox) cnpIn1.getLayer()).getSelectedItem()));
		String producer = String.valueOf(((JComboBox) cnpOut.getColumn()).getSelectedItem());
		iNew.setProducer(producer);
		iNew.setCarrierLoc(producer);
		// The put device comes from destination 1's address for "AGV双工" but from its device for
		// "清洗下料".
		if("AGV双工".equals(iNew.getType())){iNew.setPutDevice(String.valueOf(((JComboBox) cnpIn.getLayer()).getSelectedItem()));}
		if("清洗下料".equals(iNew.getType())){iNew.setPutDevice(String.valueOf(((JComboBox) cnpIn.getColumn()).getSelectedItem()));}
		//判断起点和目的地，以及agv编号、任务号和mes任务号
		if("AGV单工".equals(iNew.getType())||
				"AGV双工".equals(iNew.getType())){
			// For "AGV双工" start and destination 2 must share the same area and device; for "AGV单工"
			// the start device must differ from destination 2's device.
			String line1 = String.valueOf(((JComboBox) cnpOut.getLine()).getSelectedItem());
			String line2 = String.valueOf(((JComboBox) cnpIn1.getLine()).getSelectedItem());
			String column2 = String.valueOf(((JComboBox) cnpIn1.getColumn()).getSelectedItem());
			if(("AGV双工".equals(iNew.getType()))&&(!line1.equals(line2)||!producer.equals(column2))){
				ZCFixPanel.showMessageDialog(this, "起始地址和目的2地址的区域或设备不同");
				return false;
			}
			if(("AGV单工".equals(iNew.getType()))&&(producer.equals(column2))){
				ZCFixPanel.showMessageDialog(this, "开始设备与目的设备不能相同");
				return false;
			}
			//判断agv
			if(!"".equals(txtagvdevice.getText())){
				if(!isInteger(txtagvdevice.getText())){
					ZCFixPanel.showMessageDialog(this, "agv车号输入的不是整数");
					return false;
					}else{
						iNew.setAgvDevice(txtagvdevice.getText());
					}
			}
			//判断job
			if(!"".equals(txtagvjobno.getText())){
				if(!isInteger(txtagvjobno.getText())){
					ZCFixPanel.showMessageDialog(this, "agv任务号输入的不是整数");
					return false;
				}else{
					iNew.setAgvJobNO(txtagvjobno.getText());}
					}
			//判断mesno
			if("".equals(iNew.getMesNO().trim().toString())||iNew.getMesNO().toString()==null){
				ZCFixPanel.showMessageDialog(this, "mes任务号不能为空");
				return false;
			}
		}
		//判断工单号
		if("专机".equals(iNew.getType())||"清洗".equals(iNew.getType())||
				"刻字".equals(iNew.getType())||"包装".equals(iNew.getType())||
				"码盘".equals(iNew.getType())){
			// These five types require a non-blank work order.
			if("".equals(iNew.getWorkorder().trim().toString())||iNew.getWorkorder().toString()==null){
				ZCFixPanel.showMessageDialog(this, "工单号不能为空");
				return false;
			}}	
		// Each numeric check nests inside the previous one, so the first failing field shows its
		// message and stops the save; quantity and full-box quantity must be ints, weight a
		// decimal, and the work order must match isInteger (its field starts as "0").
		if(isInteger(txtQty.getText()) && fitsInt(txtQty.getText())){
			iNew.setQty(Integer.parseInt(txtQty.getText()));//数量
			if(isInteger(mlkqty.getText()) && fitsInt(mlkqty.getText())){
				iNew.mlkqty=Integer.parseInt(mlkqty.getText());//满料框数量				
				if(isDouble(txtWeight.getText())){
					iNew.setWeight(Double.parseDouble(txtWeight.getText()));//重量								
					if(isInteger(txtworkorder.getText())){
						iNew.setWorkorder(txtworkorder.getText());
							// Passes unless the type is "清洗上料", "清洗下料" or "刻字上料" and the MES/batch
							// number is blank.
							if(!("清洗上料".equals(iNew.getType())||"清洗下料".equals(iNew.getType())||"刻字上料".equals(iNew.getType()))||!(""
								.equals(iNew.getMesNO().trim().toString())||iNew.getMesNO().toString()==null)){
								// "机械手" and "码盘" also need a template number that matches
								// isInteger.
								if("机械手".equals(iNew.getType())||"码盘".equals(iNew.getType())){
									if(isInteger(txttempno.getText())){
									iNew.setTemno(txttempno.getText());//Temno
									if("".equals(iNew.getTemno().trim().toString())||iNew.getTemno().toString()==null){
										ZCFixPanel.showMessageDialog(this, "模板号不能为空");
										return false;
									}}else{
										ZCFixPanel.showMessageDialog(this, "数量输入的不是整数");return false;
									}								
								}
								iNew.setAgvJobNO(txtagvjobno.getText());//job								
								iNew.setIsDownAgv(isDown.getSelectedItem().toString());//agv下发							
								ObjectFromServlet obj;
								// "设备开关" sends only the producer and the isDown value; every other
								// type sends the whole instruction together with addorupdate.
								if("设备开关".equals(iNew.getType())){
									 obj = SecureAccesser.commitRequest(99,
											1000, new Object[] {iNew.getProducer(),iNew.getIsDownAgv() });
								}else{
									 obj = SecureAccesser.commitRequest(99,
									1002, new Object[] { iNew,addorupdate });}
								// On success the remark and pallet field are cleared, the save
								// button is disabled, and the pallet number is kept under
								// "lastText" so a double click in the empty field can restore it.
								if (SecureAccesser.isSuccess(obj, this)) {
									txtRemark.setText(null);
									if (txtPalletNo != null) {
										txtPalletNo.setText(null);
									}
									btn.setEnabled(false);
									if (txtPalletNo != null) {
										String carrier = iNew.getCarrier();
										if (carrier != null && carrier.length() > 0) {
											txtPalletNo.putClientProperty("lastText",
													carrier);
											txtPalletNo.setText(null);
										}
									}
								}
								// Returns true only when the server accepted the request and an
								// existing instruction (param) was being edited; a new instruction
								// returns false even after a successful commit.
								if (!obj.isSuccess() || param == null) {
									return false;
								}
								return true;
								
							}else{
								ZCFixPanel.showMessageDialog(this, "mes任务号或者批次号不能为空");return false;								
							}
					}else{
						ZCFixPanel.showMessageDialog(this, "工单号输入的不是整数");return false;
					}
				}else{
					ZCFixPanel.showMessageDialog(this, "重量输入的不是整数");return false;
				}
				
			}else{
				ZCFixPanel.showMessageDialog(this, "满料框数量输入的不是整数");return false;
			}
			
		}else{
			ZCFixPanel.showMessageDialog(this, "数量输入的不是整数");return false;
		}		
	}
	public boolean save1(AbstractButton btn) {
		// Alternative commit path: checks the entrance and pallet number, asks the server about
		// the cells, and sends the instruction with a different request number.
		Instruction iNew = (Instruction) getNewData();
		if (iNew.getProducer() == null && cbEntrance != null
				&& cbEntrance.entrancesGroup.getSelection() == null) {
			ZCFixPanel.showMessageDialog(this, "请选择出入库口");
			return false;
		}
		// An inbound instruction (destination without source) needs a pallet number when the
		// pallet field exists.
		if (iNew.getTo() != null 
				&& iNew.getFrom() == null 
				&& txtPalletNo != null
				&& iNew.getCarrier() == null) {
			ZCFixPanel.showMessageDialog(this, "请输入托盘号");
			txtPalletNo.requestFocus();
			return false;
		}
		// The server's copy of the source cell is fetched; a getZyl of 0.0F there asks the user to
		// confirm before continuing.
		if (iNew.getFrom() instanceof StockCell) {
			StockCell scRequested = iNew.getFrom();
			StockCell scReturned = getCellInfoFromServer(scRequested);
			if (scReturned != null && scReturned.getZyl() == 0.0F && !ZCFixPanel.isSure(this, "出库库位是空库位，很可能导致空出，是否继续？")) {
				return false;
			}
		}
		// The destination check is skipped when it equals the source; a getZyl of 1.0F asks for
		// confirmation.
		if (iNew.getTo() instanceof StockCell&& !iNew.getTo().equals(iNew.getFrom())) {
			StockCell scRequested = iNew.getTo();
			StockCell scReturned = getCellInfoFromServer(scRequested);
			if (scReturned != null&& scReturned.getZyl() == 1.0F && !ZCFixPanel.isSure(this, "入库库位不是空库位，很可能导致满入，是否继续？")) {
				return false;
			}
		}
		ObjectFromServlet obj = SecureAccesser.commitRequest(99, 5, iNew);
		if (SecureAccesser.isSuccess(obj, this)) {
			txtRemark.setText(null);
			if (txtPalletNo != null) {
				txtPalletNo.setText(null);
			}
			btn.setEnabled(false);
			if (txtPalletNo != null) {
				String carrier = iNew.getCarrier();
				if (carrier != null && carrier.length() > 0) {
					txtPalletNo.putClientProperty("lastText", carrier);
					txtPalletNo.setText(null);
				}
			}
		}
		// Same result rule as save: true only for a successful commit of an existing instruction.
		if (!obj.isSuccess() || param == null) {
			return false;
		}
		return true;
	}

	private CellNoPane createCellNoComp(String title, boolean to) {
		// srcLine and derLine are the same array; the device and address combos start with it only
		// as a placeholder model that selectLine replaces at once.
		Line[] srcLine = (to ? 可选入库排 : 可选出库排);
		Line[] derLine = (to ? 可选入库排 : 可选出库排);
		IndexComboBox column = new IndexComboBox(srcLine);
		IndexComboBox column_display = new IndexComboBox(derLine);
		
		column_display.setRenderer(new ZCRenderer(column_name,column_showName));
		IndexComboBox layer = new IndexComboBox(derLine);

		// The popup shows at most 20 rows, e.g. 35 lines show 20 and 8 lines show 8; from 10 lines
		// on, the input text is shown in the popup.
		column.setMaximumRowCount(srcLine.length > 20 ? 20 : srcLine.length);
		column.setShowInputTextOnePopupMenu(srcLine.length >= 10);
		// The listener registers itself on the area and device combos, and the explicit selectLine
		// fills the device and address lists for the initially selected line.
		new LineItemListener(column, column_display, layer).selectLine((Line) column.getSelectedItem());
		CellNoPane cnp = new CellNoPane(title, new String[] { "区域", "设备" , "地址" },
				new JComponent[] { column, column_display,layer });
		// cellNoDigitMax is "line,column,layer" as shorts, e.g. "2,3,2"; a bad number or fewer
		// than three parts is printed and ignored, leaving the limits already set in place.
		String clds = stockRoot.getAttributeValue("cellNoDigitMax");
		if (clds != null && clds.length() > 0) {
			String[] va = clds.split(",");
			try {
				cnp.setMaxLineNo(Short.parseShort(va[0]));
				cnp.setMaxColumnNo(Short.parseShort(va[1]));
				cnp.setMaxLayerNo(Short.parseShort(va[2]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cnp;
	}

	protected JPanel jbInit(final AbstractButton cmdSave) {// 界面初始化
		ZCFixPanel zf = new ZCFixPanel();
		String lbl1 = "作业类型";
		zf.addComToModel(lbl = new JLabel(lbl1));
		JPanel paneModeChoice1 = new JPanel(new ButtonLayout(3, 0, 0));
		JPanel paneModeChoice2 = new JPanel(new ButtonLayout(3, 0, 0));
		JPanel paneModeChoice3 = new JPanel(new ButtonLayout(3, 0, 0));
		java.util.List<Element> choices = new ArrayList<Element>(4);
		// Requires an instructionTypes element; its type children become the radio buttons in
		// document order.
		stockRoot.getChild("instructionTypes").storeChildren("type", choices);
		AbstractButton[] modeChoices = createTypeChoices(choices.toArray(new Element[choices.size()]));
		// The first type sits alone on the first row, types 2 to 6 on the second and the rest on
		// the third, so at least six type elements are required or the array index throws.
		for (int i = 0; i < 1; i++) {	paneModeChoice1.add(modeChoices[i]);}	zf.addComToModel(paneModeChoice1, 3, true);zf.newLine();
		for (int i = 1; i < 6; i++) {	paneModeChoice2.add(modeChoices[i]);}	zf.addComToModel(new JLabel());zf.addComToModel(paneModeChoice2, 3, true);zf.newLine();
		for (int i = 6; i < modeChoices.length; i++) {	paneModeChoice3.add(modeChoices[i]);}	zf.addComToModel(new JLabel());zf.addComToModel(paneModeChoice3, 3, true);zf.newLine();	
		String cnpcolName="起始地址";
		zf.addComToModel(cnpOut = createCellNoComp(cnpcolName, false),4, true);
		cnpOut.getNameLabel().setLabelFor(cnpOut.getLine());
		cnpOut.getNameLabel().setDisplayedMnemonic(ZCAction.getMnemonic(cnpcolName));
		zf.newLine();
		String cnpIncolName="目的地1 ";
		zf.addComToModel(cnpIn = createCellNoComp(cnpIncolName, true),4, true);zf.newLine();
		cnpIncolName="目的地2 ";
		zf.addComToModel(cnpIn1 = createCellNoComp(cnpIncolName, true),	4, true);zf.newLine();
		
		{String label1="数量" ;zf.addComToModel(lbl = new JLabel(label1));lbl.setLabelFor(txtQty = new JTextField("0", 20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label1));zf.addComToModel(txtQty, false);
		String label2="满框数量" ;
		zf.addComToModel(lbl = new JLabel(label2));lbl.setLabelFor(mlkqty = new JTextField("0", 20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label2));
		zf.addComToModel(mlkqty, false);
		}
		zf.newLine();
		{
		String label3="重量";zf.addComToModel(lbl = new JLabel(label3));lbl.setLabelFor(txtWeight = new JTextField("0.0",20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label3));zf.addComToModel(txtWeight, false);
		String label4="MES编号" ;zf.addComToModel(lbl = new JLabel(label4));lbl.setLabelFor(txthbzlh = new JTextField(20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label4));zf.addComToModel(txthbzlh, false); jl_gdh=lbl;
		zf.newLine();
		String label5="agv编号" ;
		zf.addComToModel(lbl = new JLabel(label5));lbl.setLabelFor(txtagvdevice = new JTextField("",20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label5));zf.addComToModel(txtagvdevice, false);
		String label6="agv任务号" ;
		zf.addComToModel(lbl = new JLabel(label6));lbl.setLabelFor(txtagvjobno = new JTextField("",20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label6));zf.addComToModel(txtagvjobno, false);
		
		zf.newLine();
		String[] cbtypes = new String[]{"0", "1"};
		isDown=new JComboBox(cbtypes);
		// The renderer maps the stored "0"/"1" values to "否"/"是"; itemStateChanged changes the
		// label text per type.
		isDown.setRenderer(new ZCRenderer(new Object[] {"0", "1"}, new Object[] { "否", "是" }));
		String isDownlabel7="是否下发";
		zf.addComToModel(lbl = new JLabel(isDownlabel7));jl=lbl;
		lbl.setLabelFor(isDown);zf.addComToModel(isDown);	
		String templabel8="模板号";
		zf.addComToModel(lbl = new JLabel(templabel8));lbl.setLabelFor(txttempno = new JTextField("",20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(templabel8));zf.addComToModel(txttempno, false);
		
		zf.newLine();
		String label9="说明";zf.addComToModel(lbl = new JLabel(label9));lbl.setLabelFor(txtRemark = new JTextField(30));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label9));zf.addComToModel(txtRemark, true);	
		// Work order starts at "0", so it passes the integer check in save unless edited.
		String labelgdh="工单号" ;zf.addComToModel(lbl = new JLabel(labelgdh));lbl.setLabelFor(txtworkorder = new JTextField("0",20));lbl.setDisplayedMnemonic(ZCAction.getMnemonic(labelgdh));zf.addComToModel(txtworkorder, false);zf.newLine();	
		}	
		// The pallet field exists only when the configuration has a "托盘有条码" child.
		if (stockRoot.getChild("托盘有条码") != null) {
			String str="托盘号(P)";
			zf.addComToModel(lbl = new JLabel(str));
			lbl.setLabelFor(txtPalletNo = new LimitedField(20));
			lbl.setDisplayedMnemonic(ZCAction.getMnemonic(str));
			zf.addComToModel(txtPalletNo, false);
			zf.newLine();
			txtPalletNo.addMouseListener(new MouseAdapter() {// 输入框为空时双击恢复上次的托盘号
						public void mouseClicked(MouseEvent evt) {
							if (SwingUtilities.isLeftMouseButton(evt)
									&& evt.getClickCount() == 2&& txtPalletNo.getDocument().getLength() == 0) {
								String str = (String) txtPalletNo.getClientProperty("lastText");
								if (str != null && str.length() > 0) {
									txtPalletNo.setText(str);}
							}
						}
					});
		}
		if (stockRoot.getChild("layersHeightDifferent") != null) {
			String str="执行安全操作检查(H)";
			// The secure-check box starts ticked but disabled, with the shared
			// DblClkToEnableLnr.single mouse listener attached.
			chkSecureCheck = new JCheckBox(str,true);
			zf.addComToModel(chkSecureCheck, 5, true);
			chkSecureCheck.setMnemonic(ZCAction.getMnemonic(str));
			chkSecureCheck.setEnabled(false);
			chkSecureCheck.addMouseListener(DblClkToEnableLnr.single);
		}
		// The form listens to every combo of all three pickers so that any address change
		// re-enables the save button.
		installListener(cnpIn);
		installListener(cnpOut);
		installListener(cnpIn1);
		// Selecting the first type fires itemStateChanged, which sets the initial field
		// enablement; it runs last so every label and field it touches already exists.
		modeChoices[0].setSelected(true);
		cmdSave.addMouseListener(DblClkToEnableLnr.single);
		return zf.getSubPane();
	}

	private AbstractButton[] createTypeChoices(Element[] eles) {
		// Each button is labelled "label(n)" with mnemonic key n, e.g. the third type labelled "X"
		// shows "X(3)" and reacts to key 3; a missing label leaves only "(3)".
		AbstractButton[] choices = new AbstractButton[eles.length];
		for (int i = 0; i < choices.length; i++) {
			String name = eles[i].getAttributeValue("label");
			if (name == null) {
				name = "";
			}
			AbstractButton ab = choices[i] = new JRadioButton(name + "("
					+ (i + 1) + ")");
			// The image attribute is resolved through StockPane.getImageURL; a null URL leaves the
			// button without an icon.
			URL iconPath = StockPane.getImageURL(eles[i]
					.getAttributeValue("image"));
			if (iconPath != null) {
				ab.setIcon(new ImageIcon(iconPath));
			}
			ab.setActionCommand(eles[i].getAttributeValue("id"));
			ab.setMnemonic(KeyEvent.VK_1 + i);
			bgType.add(ab);
			ab.addItemListener(this);
		}
		return choices;
	}

	private void installListener(CellNoPane cnp) {
		((JComboBox) cnp.getLine()).addItemListener(this);
		((JComboBox) cnp.getColumn()).addItemListener(this);
		((JComboBox) cnp.getLayer()).addItemListener(this);
	}

	/**
	 * When editing, the existing param object itself is updated rather than a copy; a new
	 * instruction starts from new Instruction(0).
	 */
	@Override
	protected Object getNewData() {
		Instruction indNew = (param != null) ? (Instruction) param
				: new Instruction(0);
		
		if (indNew.getProducer() == null && cbEntrance == null) {
		}
		// The type comes from the selected button only when the instruction has none, so an edited
		// instruction keeps its type.
		if (indNew.getType() == null) {
			indNew.setType(bgType.getSelection().getActionCommand());
		}
		String type = indNew.getType();
		// Inbound types set only the destination, "转库" and "AGV单工" set both source and
		// destination, and every other type sets only the source from the start picker.
		if ("入库".equals(type) || "拣选回库".equals(type)) {
			if (chkDpj != null && chkDpj.isSelected()) {
				indNew.setTo(new StockCell("011"));
			} else {
				StockCell to = new StockCell(cnpIn.getValue());
				indNew.setTo(to);
			}
		} else if ("转库".equals(type)) {
			StockCell from = new StockCell(cnpOut.getValue());
			indNew.setFrom(from);
			StockCell to = new StockCell(cnpIn.getValue());
			indNew.setTo(to);
		} else if ("AGV单工".equals(type)) {
			StockCell from = new StockCell(cnpOut.getValue());
			indNew.setFrom(from);
			StockCell to = new StockCell(cnpIn.getValue());
			indNew.setTo(to);
		} else if ("AGV双工".equals(type)) {
			StockCell from1 = new StockCell(cnpOut.getValue());
			indNew.setFrom(from1);		
		} else if ("清洗上料".equals(type)) {
			StockCell from = new StockCell(cnpOut.getValue());
			indNew.setFrom(from);			
		} else if ("刻字".equals(type)) {
			StockCell from = new StockCell(cnpOut.getValue());
			indNew.setFrom(from); 
		} else{
			StockCell from = new StockCell(cnpOut.getValue());
			indNew.setFrom(from);
		}
		indNew.setMesNO(txthbzlh.getText().toString());//MES编号
		indNew.setWorkorder(txtworkorder.getText().toString());		
		indNew.setRemark(txtRemark.getText().toString());// 备注
		indNew.setSecureCheck(chkSecureCheck != null && chkSecureCheck.isSelected());
		if (txtPalletNo != null) {
			// The pallet number is trimmed and upper-cased; a blank field leaves the carrier
			// unchanged.
			String str = txtPalletNo.getText().trim().toUpperCase();
			if (str.length() > 0) {
				indNew.setCarrier(str);
			}
		}
		if (txt空盘数 != null && txt空盘数.getDocument().getLength() > 0) {
			// A non-empty empty-pallet count must fit a short or parseShort throws
			// NumberFormatException.
			indNew.emptySalvers = Short.parseShort(txt空盘数.getText());
		}
		return indNew;
	}

	public void itemStateChanged(ItemEvent e) {
		// Deselect events are dropped except from chkDpj; events from combos skip the type
		// branches and only re-enable save.
		if (chkDpj == e.getSource()) {
			cnpIn.setEnabled(e.getStateChange() != ItemEvent.SELECTED);chkDpj.setEnabled(true);
		}
		if (chkDpj == e.getSource()) {cnpIn.setEnabled(e.getStateChange() != ItemEvent.SELECTED);chkDpj.setEnabled(true);}
		else if (e.getStateChange() != ItemEvent.SELECTED) {return;}
		
		// Each type branch starts with setInputEnable and then enables the pickers and fields that
		// save checks for that type, and renames the isDown and MES labels.
		if (e.getSource() instanceof AbstractButton) {
			if (chkDpj == e.getSource()) {cmdSave.setEnabled(true);return;}
			String type1 = ((AbstractButton) e.getSource()).getActionCommand();
			if ("设备开关".equals(type1)) {
				setInputEnable();cnpOut.setEnabled(true);cnpOut.getLayer().setEnabled(false);isDown.setEnabled(true);
				jl.setText("是否启动");jl_gdh.setText("MES编号");
				} 
			else if ("AGV单工".equals(type1)|| "AGV双工".equals(type1)) {// 启用agv编号、任务号等输入
				setInputEnable();cnpOut.setEnabled(true);;cnpIn.setEnabled(true);jl.setText("是否下发");jl_gdh.setText("MES编号");
				// "AGV单工" disables destination 1 and relabels the isDown combo; "AGV双工" keeps
				// destination 1 enabled for its put device.
				if("AGV单工".equals(type1)){jl.setText("是否称重");cnpIn.setEnabled(false);}
				cnpIn1.setEnabled(true);txtQty.setEnabled(true);mlkqty.setEnabled(true);txthbzlh.setEnabled(true);txtagvdevice.setEnabled(true);txtagvjobno.setEnabled(true);;isDown.setEnabled(true);txtWeight.setEnabled(true);
			} else if ("清洗".equals(type1)) {setInputEnable();cnpOut.setEnabled(true);	cnpOut.getLayer().setEnabled(false);
				txtworkorder.setEnabled(true);txtWeight.setEnabled(true);
				String lbl1="是否下发" ;jl.setText(lbl1);jl_gdh.setText("MES编号");				
			}else {			
				if ("清洗上料".equals(type1)) {
					jl.setText("是否下发");
					setInputEnable();cnpOut.setEnabled(true);cnpOut.getLayer().setEnabled(false);isDown.setEnabled(true);txthbzlh.setEnabled(true);txtQty.setEnabled(true);	txtWeight.setEnabled(true);	
					jl.setText("是否下发");jl_gdh.setText("批次号");	
				} else if( "清洗下料".equals(type1)||"刻字上料".equals(type1)){
					if("刻字上料".equals(type1)){jl.setText("是否反转");}else{jl.setText("是否下发");}
					setInputEnable();
					cnpOut.setEnabled(true);	cnpOut.getLayer().setEnabled(false);
					cnpIn.setEnabled(true);	cnpIn.getLayer().setEnabled(false);
					isDown.setEnabled(true);;txtQty.setEnabled(true);txtWeight.setEnabled(true);txthbzlh.setEnabled(true);
					// "刻字上料" preselects the second isDown entry ("1", shown as "是").
					if("刻字上料".equals(type1))isDown.setSelectedIndex(1);jl_gdh.setText("批次号");
				}else if ("刻字".equals(type1)||"专机".equals(type1) ||"码盘".equals(type1)) {setInputEnable();cnpOut.setEnabled(true);	cnpOut.getLayer().setEnabled(false);txtworkorder.setEnabled(true);txtQty.setEnabled(true);mlkqty.setEnabled(true);		
					if("码盘".equals(type1)){txttempno.setEnabled(true);}
					String lbl1="是否下发" ;jl.setText(lbl1);jl_gdh.setText("MES编号");
				} else if ("包装".equals(type1)) {setInputEnable();cnpOut.setEnabled(true);	cnpOut.getLayer().setEnabled(false);txtworkorder.setEnabled(true);txtQty.setEnabled(true);;
					String lbl1="是否下发" ;jl.setText(lbl1);jl_gdh.setText("MES编号");txtRemark.setText("#20181123121212,客户名称,物料名称,20190428131415,201904281,0001,9999,9999#");
				}else if ("机械手".equals(type1)){setInputEnable();cnpOut.setEnabled(true);cnpOut.getLayer().setEnabled(false);txttempno.setEnabled(true);jl.setText("是否下发");jl_gdh.setText("MES编号");}
				else {return;}
			} 
		} else if (e.getSource() == cbEntrance && param == null) {
			// For a new instruction the selected entrance is stored in LocalSetting.
			LocalSetting.put("usun.wmcs.defaultEntranceID", cbEntrance.getSelectedItem());
		}
		cmdSave.setEnabled(true);
	}

	/**
	 * Cascades one picker: the area combo lists Lines, the device combo lists the keys of the
	 * chosen line's column map, and the address combo lists that key's Vector of addresses.
	 */
	class LineItemListener implements ItemListener {
		JComboBox cbLine, cbBank, cbLayer;

		LineItemListener(JComboBox cbLine, JComboBox cbBank, JComboBox cbLayer) {
			this.cbLine = cbLine;
			this.cbBank = cbBank;
			this.cbLayer = cbLayer;
			cbLine.addItemListener(this);
			cbBank.addItemListener(this);
		}

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			// Any selected event not from the device combo comes from the area combo.
			if (e.getSource() != cbBank) {
				selectLine((Line) e.getItem());
			} else {
				selectColumn((Line) cbLine.getSelectedItem(), e.getItem());
			}
		}

		private void selectLine(Line line) {
			// Device keys are copied in the map's iteration order.
			Vector banks = new Vector();
			Iterator bit = line.getColumn().keySet().iterator();
			while (bit.hasNext()) {
				banks.add(bit.next());
			}
			// The previous device is restored only at a position above 0; position 0 is what the
			// new DefaultComboBoxModel selects by default anyway.
			int index = banks.indexOf(cbBank.getSelectedItem());
			// The listener is removed while the model is swapped so the swap does not call
			// selectColumn; selectColumn is then called once explicitly and the listener re-added.
			cbBank.removeItemListener(this);
			cbBank.setModel(new DefaultComboBoxModel(banks));
			if (index > 0) {
				cbBank.setSelectedIndex(index);
			}
			if (cbBank instanceof IndexComboBox) {
				((IndexComboBox) cbBank).setShowInputTextOnePopupMenu(banks.size() >= 10);
			}
			selectColumn(line, cbBank.getSelectedItem());
			cbBank.addItemListener(this);
			cbBank.setMaximumRowCount(banks.size() > 20 ? 20 : banks.size());
		}

		private void selectColumn(Line line, Object column) {
			// The previous address is kept when it appears in the new list above position 0,
			// otherwise the new model's first address stays selected.
			Object curLayerSelected = cbLayer.getSelectedItem();
			Vector layers = (Vector) line.getColumn().get(column);
			int index = layers.indexOf(curLayerSelected);
			if (index > 0) {
				// The form's listener is off during the model swap only when an address is
				// restored, and it is back on before setSelectedIndex so that selection reaches
				// the form.
				cbLayer.removeItemListener(InstCreator.this);
			}
			cbLayer.setModel(new DefaultComboBoxModel(layers));
			if (index > 0) {
				cbLayer.addItemListener(InstCreator.this);
				cbLayer.setSelectedIndex(index);
			}
			if (cbLayer instanceof IndexComboBox) {
				((IndexComboBox) cbLayer).setShowInputTextOnePopupMenu(cbLayer.getItemCount() >= 10);
			}
			cbLayer.setMaximumRowCount(layers.size() > 20 ? 20 : layers.size());
		}

		// 取排的托盘点列表
		private Vector<Object> getAvailableLayers(Line line, Object bank) {
			// Splits the line's point attribute on commas, e.g. "1,2,3" gives three entries; a
			// null point throws.
			String layerPoint = line.getPoint();
			Vector<Object> layers = new Vector<Object>();
			String s1 = layerPoint;
			String layerPoints[] = s1.split(",");
			for (int i = 0; i < layerPoints.length; i++) {
				layers.addElement(layerPoints[i]);
			}
			return layers;
		}
	}

	/**
	 * Grid of entrance radio buttons that reports selection changes as events from the pane
	 * itself, carrying the entrance name.
	 */
	class EntrancesPane extends JPanel implements ItemListener, ItemSelectable {
		private final ButtonGroup entrancesGroup = new ButtonGroup();

		EntrancesPane(java.util.List<Element> entrancesList, int rows,
				int columns) {
			super(new GridBagLayout());
			setBackground(super.getBackground().darker());
			GridBagConstraints cons = new GridBagConstraints();
			cons.fill = GridBagConstraints.HORIZONTAL;
			// Every column gets the same weight, e.g. three columns get one third each.
			cons.weightx = 1d / columns;
			cons.gridx = 0;
			cons.gridy = 0;
			boolean first = true;
			for (Element eleEntrance : entrancesList) {
				String text = eleEntrance.getAttributeValue("name");
				String cs = eleEntrance.getAttributeValue("colspan");
				if (cs != null && cs.length() > 0) {
					// colspan widens the cell; without it the width returns to 1.
					cons.gridwidth = Integer.parseInt(cs);
				} else if (cons.gridwidth != 1) {
					cons.gridwidth = 1;
				}
				// An empty name leaves a glue gap; the first named entrance starts selected.
				if (text.length() > 0) {
					AbstractButton ab = new JRadioButton(text, first);
					first = false;
					ab.setActionCommand(text);
					String eo = eleEntrance.getAttributeValue("enabledOnlyFor");
					if (eo != null) {
						ab.putClientProperty("enabledOnlyFor", eo);
					}
					entrancesGroup.add(ab);
					ab.addItemListener(this);
					add(ab, cons);
				} else {
					add(Box.createHorizontalGlue(), cons);
				}
				// Advances by the cell's width and wraps at the column count, e.g. with 3 columns
				// a colspan-2 entry at x=0 moves to x=2, and a width-1 entry there moves to 3 and
				// wraps to the next row.
				cons.gridx += cons.gridwidth;
				if (cons.gridx >= columns) {
					cons.gridy++;
					cons.gridx = 0;
				}
			}
		}

		public void setSelectedItem(Object item) {
			// Selects the button whose action command equals item and deselects any selected
			// button met before it.
			Enumeration it = entrancesGroup.getElements();
			while (it.hasMoreElements()) {
				AbstractButton button = (AbstractButton) it.nextElement();
				if (button.getActionCommand().equals(item)) {
					button.setSelected(true);
					break;
				} else if (button.isSelected()) {
					button.setSelected(false);
				}
			}
		}

		public Object getSelectedItem() {
			// Needs a selected button; getSelection returns null when none is selected.
			return entrancesGroup.getSelection().getActionCommand();
		}

		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// Passes the state to every child so the buttons follow the pane.
			for (int i = getComponentCount() - 1; i >= 0; i--) {
				getComponent(i).setEnabled(enabled);
			}
		}

		public void itemStateChanged(ItemEvent e) {
			// EventListenerList stores (class, listener) pairs, so the loop walks back two at a
			// time and builds the re-sourced event once for all listeners.
			Object[] listeners = listenerList.getListenerList();
			ItemEvent evt = null;
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ItemListener.class) {
					if (evt == null) {
						String ac = ((AbstractButton) e.getSource())
								.getActionCommand();
						evt = new ItemEvent(this,
								ItemEvent.ITEM_STATE_CHANGED, ac,
								e.getStateChange());
					}
					((ItemListener) listeners[i + 1]).itemStateChanged(evt);
				}
			}
		}

		public Object[] getSelectedObjects() {
			Object[] objs = new Object[1];
			objs[0] = getSelectedItem();
			return objs;
		}

		public void addItemListener(ItemListener l) {
			listenerList.add(ItemListener.class, l);
		}

		public void removeItemListener(ItemListener l) {
			listenerList.remove(ItemListener.class, l);
		}

		public void requestFocus() {
			// Focus goes to the selected button; with none selected nothing receives focus.
			Enumeration it = entrancesGroup.getElements();
			while (it.hasMoreElements()) {
				AbstractButton button = (AbstractButton) it.nextElement();
				if (button.isSelected()) {
					button.requestFocus();
					break;
				}
			}
		}
	}

	/**
	 * 
	 * @param cell
	 * @return the cell info returned by the server, otherwise null
	 */
	private StockCell getCellInfoFromServer(StockCell cell) {
		// Cells whose column is "00" are not sent to the server.
		if ("00".equals(cell.getColumn()))
			return null;
		ObjectFromServlet obj = SecureAccesser.commitRequest(99, 25, cell);
		if (SecureAccesser.isSuccess(obj, this)) {
			// The server's reply is returned only on success with a non-null value; every other
			// case gives null.
			cell = (StockCell) obj.getReturnedValue();
			if (cell != null)
				return cell;
		}
		return null;
	}

	// 根据作业类型来控制出入库口按钮的可用性
	private void setEntrancesState(String type) {
		// A button whose enabledOnlyFor string does not contain the type is disabled, and if it
		// was selected, the first still-enabled button is selected instead.
		if (cbEntrance == null) {
			return;
		}
		Enumeration is = cbEntrance.entrancesGroup.getElements();
		boolean changed = false;
		AbstractButton ab;
		AbstractButton enabledEntrance = null;
		String enabledOnlyFor;
		while (is.hasMoreElements()) {
			ab = (AbstractButton) is.nextElement();
			enabledOnlyFor = (String) ab.getClientProperty("enabledOnlyFor");
			// The test is a substring match, e.g. enabledOnlyFor "入库,转库" keeps the button enabled
			// for type "入库".
			if (enabledOnlyFor != null && enabledOnlyFor.indexOf(type) < 0) {
				if (ab.isEnabled()) {
					ab.setEnabled(false);
					if (ab.isSelected()) {
						ab.setSelected(false);
						changed = true;
					}
				}
				continue;
			}
			if (!ab.isEnabled())
				ab.setEnabled(true);
			if (enabledEntrance == null)
				enabledEntrance = ab;
		}
		if (changed && enabledEntrance != null)
			enabledEntrance.setSelected(true);
	}
}
