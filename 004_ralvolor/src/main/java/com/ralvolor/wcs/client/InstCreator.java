/*
 * Builds and drives a Swing form that creates or edits a stock or AGV instruction, configured from
 * an XML stock root element. The constructor reads the root's "line" children into two line
 * arrays, one for the start pane and one for the destination pane, plus parallel column name
 * lists, and may build an entrance radio grid. jbInit lays out the widgets, and LineItemListener
 * chains each pane's line, column and layer combo boxes so that picking a line refills the columns
 * and picking a column refills the layers. init loads an existing instruction into the widgets, or
 * clears them for a new one, and itemStateChanged enables fields according to the chosen
 * instruction type. save gathers values through getNewData, validates them and sends them to the
 * server through SecureAccesser, and the static addorupdate string shared with getInstance, init
 * and release travels with the instruction.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * A single form instance is kept in the static singleton. It listens to its own type buttons and
 * to the line, column and layer combos, so any selection change reaches itemStateChanged.
 */
public class InstCreator extends EditPaneRoot implements ItemListener
{
    /**
     * Lines offered as start (first) and destination (second). A line with a "仅用于入库" child is left
     * out of the first array, and one with a "仅用于出库" child is left out of the second. A line with
     * neither child appears in both arrays.
     */
    private final Line[] 可选出库排, 可选入库排;
    /**
     * Set by getInstance on first use and cleared by release, so the next getInstance builds a
     * fresh form.
     */
    private static InstCreator singleton;
    /**
     * Kept after construction because createCellNoComp and jbInit still read its attributes and
     * children.
     */
    private final Element stockRoot;
    /**
     * Holds one radio button per instruction type, and each button's action command is that type's
     * id. init matches these commands against an old instruction's type, and getNewData reads the
     * selected one.
     */
    private final ButtonGroup bgType = new ButtonGroup();
    /**
     * Stays null when the root has no "entrances" child or that child has no entrances, so every
     * use is guarded by a null check.
     */
    private EntrancesPane cbEntrance;
    /**
     * cnpOut is the start pane, built over the start line array, and cnpIn is the destination
     * pane, built over the destination line array.
     */
    private CellNoPane cnpOut, cnpIn, cnpIn1;
    private JTextComponent txtAgvParse;
    /**
     * txtPalletNo is first a plain text field from jbInit. When the root has a "托盘有条码" child it is
     * replaced by a LimitedField, and the later field is the one every other method reads.
     */
    private JTextComponent txtRemark, txtPalletNo, txtRFIDNo, txtJtbh, txt空盘数;
    String str = "";
    /**
     * chkSecureCheck exists only when the root has a "layersHeightDifferent" child, and getNewData
     * treats null as unchecked.
     */
    private JCheckBox chkSecureCheck;
    private JCheckBox chkDpj;
    /**
     * Must hold a value that parses as an int, or save refuses to continue.
     */
    private JTextComponent txtQty;
    private JTextComponent mlkqty;

    private JTextComponent txtWeight;
    private JTextComponent txthbzlh;          //MES标识

    /**
     * Items are the strings "0" and "1", shown as 否 and 是. When "1" is chosen, save rejects a
     * height text of "0".
     */
    JComboBox isDown;   //AGV是否高度检测
    JComboBox isRFIDCheck;
    private JTextComponent txtagvdevice;                   //agv编号
    private JTextComponent txtagvjobno;                   //agv任务号
    /**
     * Static, so it is shared by every form instance. getInstance sets it only when it creates the
     * instance, each init call overwrites it, release resets it to "0", and save sends it beside
     * the instruction.
     */
    private static String addorupdate;
    /**
     * Must parse as an int on save, and it starts as "0".
     */
    private JTextComponent txtheight;          //高度!
    JLabel jl;

    /**
     * Builds the form only on the first call. Later calls return the existing form and ignore both
     * arguments, so a new typestr has to be passed through init instead.
     */
    public static InstCreator getInstance(Element stockRoot, String typestr)
    {
        if (singleton == null)
        {
            singleton = new InstCreator(stockRoot);
            addorupdate = typestr;
        }
        return singleton;
    }

    /**
     * Expects the form to sit inside a window, since it disposes that window before dropping the
     * instance.
     */
    public static void release()
    {
        if (singleton != null)
        {
            SwingUtilities.getWindowAncestor(singleton).dispose();
            singleton = null;
            addorupdate = "0";
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private InstCreator(Element stockRoot)
    {
        this.stockRoot = stockRoot;
        // Builds the entrance pane, if any, before the lines are read.
        installEntrances(stockRoot);
        Iterator lines = stockRoot.getChildren("line");
        int no = 1;
        List 可选出库排 = new ArrayList(4), 可选入库排 = new ArrayList(4);
        List name = new ArrayList();
        List showName = new ArrayList();
        // Every "line" child becomes a Line and lands in one or both selectable arrays, depending
        // on its marker children.
        while (lines.hasNext())
        {
            Element one = (Element) lines.next();

            String noString = one.getAttributeValue("no");
            // The Line takes its number from "no", its devices from "includeDevices", its point
            // from "point", and its column map from the element itself.
            Line line = new Line(noString);
            line.setDevices(one.getAttributeValue("includeDevices"));
            line.setPoint(one.getAttributeValue("point"));
            line.setColumn(one);
            if (one.getChild("仅用于入库") == null) 可选出库排.add(line);
            if (one.getChild("仅用于出库") == null) 可选入库排.add(line);
            no++;
            // Column names from all lines are gathered in document order and duplicates are kept.
            // showName falls back to name, so the two lists stay parallel index for index.
            Iterator ite_column = one.getChildren("column");
            while (ite_column.hasNext())
            {
                Element temp = (Element) ite_column.next();
                name.add(temp.getAttributeValue("name"));
                showName.add(temp.getAttributeValue("showName") == null ? temp.getAttributeValue("name") : temp.getAttributeValue("showName"));
            }
        }
        // Frozen into arrays that createCellNoComp later picks between.
        this.可选出库排 = (Line[]) 可选出库排.toArray(new Line[可选出库排.size()]);
        this.可选入库排 = (Line[]) 可选入库排.toArray(new Line[可选入库排.size()]);

        // Handed to the ZCRenderer of each column combo, which pairs each name with its display
        // name.
        column_name = name.toArray();
        column_showName = showName.toArray();
    }

    /**
     * Both "rows" and "columns" must be numeric attributes whenever an "entrances" child exists,
     * or parseInt throws. The pane is created only when at least one "entrance" child was stored.
     */
    private void installEntrances(Element stockRoot)
    {
        Element entrancesElement = stockRoot.getChild("entrances");
        if (entrancesElement != null)
        {
            List entrances = new LinkedList();
            entrancesElement.storeChildren("entrance", entrances);
            int rows = Integer.parseInt(entrancesElement.getAttributeValue("rows"));
            int columns = Integer.parseInt(entrancesElement.getAttributeValue("columns"));
            if (entrances.size() > 0) cbEntrance = new EntrancesPane(entrances, rows, columns);
        }
    }

    /**
     * Passes old to the superclass first, then records typestr. A non-null old fills the form from
     * that instruction and locks the fields that identify it. A null old prepares the form for a
     * new entry.
     */
    public void init(Instruction old, String typestr)
    {
        super.init(old);
        addorupdate = typestr;
        if (old != null)
        {
            // An instruction that already names a producer selects and locks the matching
            // entrance.
            if (cbEntrance != null && old.getProducer() != null)
            {
                cbEntrance.setSelectedItem(old.getProducer());
                cbEntrance.setEnabled(false);
            }
            // Selects the type button whose action command equals the old type. When none matches,
            // the current selection stays.
            Enumeration types = bgType.getElements();
            while (types.hasMoreElements())
            {
                AbstractButton type = (AbstractButton) types.nextElement();
                if (type.getActionCommand().equals(old.getType()))
                {
                    type.setSelected(true);
                    break;
                }
            }
            if (chkDpj != null) chkDpj.setSelected(false);
            StockCell sc = null;
            // sc holds the first StockCell seen, the source when present and otherwise the
            // destination.
            if (old.getFrom() instanceof StockCell) setCellNo(cnpOut, sc = (StockCell) old.getFrom());
            if (old.getTo() instanceof StockCell)
            {
                if (chkDpj != null && Integer.parseInt(old.getTo().getLineNo()) == 0)
                {
                    chkDpj.setSelected(true);
                }
                if (sc == null)
                    setCellNo(cnpIn, sc = (StockCell) old.getTo());
                else setCellNo(cnpIn, (StockCell) old.getTo());
            }
            // Carrier is shown but made read-only, so an edited instruction keeps its pallet
            // number.
            txtRemark.setText(old.getRemark());
            if (txtPalletNo != null)
            {
                txtPalletNo.setText(old.getCarrier());
                txtPalletNo.setEditable(false);
            }
            if (txt空盘数 != null) txt空盘数.setText(Integer.toString(old.emptySalvers));
            if (chkSecureCheck != null) chkSecureCheck.setSelected(old.isSecureCheck());


            // setAddress runs after setCellNo, so a start or goto address found in some line's
            // column map wins over the line, column and layer taken from the cells.
            isDown.setSelectedItem(old.getIsDownAgv());
            txtQty.setText(Integer.toString(old.getQty()));
            txthbzlh.setText(old.getMesNO());
            setAddress(cnpOut, old.getStartAddr());
            setAddress(cnpIn, old.getGotoDevice());
            txtagvdevice.setText(old.agvDevice);
            txtagvjobno.setText(old.agvJobNO);
            txtheight.setText(Integer.toString(old.getHeight()));
        }
        else
        {
            // For a new instruction only the remark is cleared. The other fields keep whatever the
            // previous entry left in them.
            txtRemark.setText(null);
            if (txtPalletNo != null) txtPalletNo.setEditable(true);
        }

        // Type buttons can be changed only while creating, never while editing.
        boolean enabled = old == null;
        Enumeration types = bgType.getElements();
        while (types.hasMoreElements())
        { ((AbstractButton) types.nextElement()).setEnabled(enabled); }
        if (chkDpj != null)
        {
            chkDpj.setEnabled(enabled);
        }
        if (cbEntrance != null)
        {
            // The shared double-click listener is removed first so repeated init calls never add
            // it twice. It is put back unless an edited instruction already fixes the producer, in
            // which case the entrance stays disabled.
            cbEntrance.removeMouseListener(DblClkToEnableLnr.single);
            if (!enabled && old.getProducer() != null)
            { if (cbEntrance.isEnabled()) cbEntrance.setEnabled(false); }
            else cbEntrance.addMouseListener(DblClkToEnableLnr.single);
        }
        // Saving is allowed again after each init, even if an earlier save turned the button off.
        cmdSave.setEnabled(true);
    }

    /**
     * Lines are searched from the end and the first match wins. With no match, the line selection
     * is left as it was. Column and layer are offered as strings.
     */
    private void setCellNo(CellNoPane cnp, StockCell c)
    {
        JComboBox cbLine = (JComboBox) cnp.getLine();
        // Line numbers are compared as exact strings, so a cell line "1" does not select a Line
        // whose number is "01".
        String lineNo = c.getLine();
        for (int i = cbLine.getItemCount() - 1; i >= 0; i--)
        {
            Line item = (Line) cbLine.getItemAt(i);
            if (item.getNo().equals(lineNo))
            {
                cbLine.setSelectedIndex(i);
                break;
            }
        }

        ((JComboBox) cnp.getColumn()).setSelectedItem(String.valueOf(c.getColumn()));
        ((JComboBox) cnp.getLayer()).setSelectedItem(String.valueOf(c.getLayer()));
    }

    /**
     * Walks the lines from last to first and, inside each, every column's address vector, stopping
     * at the first entry equal to address. That hit gives the line index, the column key and the
     * address, which doubles as the layer item. The line is selected first because its
     * LineItemListener refills the column and layer models, and only then can the column and layer
     * be chosen. With no hit, col and lay stay null and are passed on as null.
     */
    private void setAddress(CellNoPane cnp, String address)
    {

        JComboBox cbLine = (JComboBox) cnp.getLine();
        boolean flag = false;
        String col = null;
        String lay = null;
        for (int i = cbLine.getItemCount() - 1; i >= 0; i--)
        {
            Line item = (Line) cbLine.getItemAt(i);
            Map<String, Vector<String>> column = item.getColumn();
            Iterator<Map.Entry<String, Vector<String>>> entries = column.entrySet().iterator();
            while (entries.hasNext())
            {
                Map.Entry<String, Vector<String>> entry = entries.next();
                Vector<String> v = entry.getValue();
                for (int j = 0; j < v.size(); j++)
                {
                    if (v.get(j).equals(address))
                    {
                        lay = v.get(j);
                        flag = true;
                        break;
                    }
                }
                if (flag)
                {
                    col = entry.getKey();
                    break;
                }
            }
            if (flag)
            {
                cbLine.setSelectedIndex(i);
                break;
            }
        }

        ((JComboBox) cnp.getColumn()).setSelectedItem(col);
        ((JComboBox) cnp.getLayer()).setSelectedItem(lay);
    }

    /**
     * Accepts an optional sign followed by one or more digits, so "+12" and "-7" pass while "1.5",
     * "12a", null and "" fail. The regex sets no length limit, so "99999999999" passes here.
     */
    private boolean isInteger(String str)
    {
        // 正则表达式来判断字符串是否为数字 
        if (str == null || "".equals(str))
        {
            return false;
        }
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
        return pattern.matcher(str).matches();
    }

    /**
     * Adds the int-range check the regex lacks: "3000000000" matches the pattern but parseInt
     * throws, so the result is false.
     */
    private boolean isIntValue(String str)
    {
        if (!isInteger(str)) return false;
        try
        {
            Integer.parseInt(str);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Accepts an optional sign followed by any run of digits and dots, for example "1.5" or "+.5".
     */
    private boolean isDouble(String str)
    {
        // 正则表达式来判断字符串是否为小数
        if (str == null || "".equals(str))
        {
            return false;
        }
        Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Builds the instruction through getNewData and copies in the addresses and devices from the
     * panes. It then checks the AGV, quantity and height fields, showing a message and returning
     * false at the first bad one, and finally sends the request.
     */
    public boolean save(AbstractButton cmdSave)
    {
        Instruction inst = (Instruction) getNewData();
        // The layer combos hold addresses. A null selection becomes the text "null" through
        // String.valueOf.
        inst.setStartAddr(String.valueOf(((JComboBox) cnpOut.getLayer()).getSelectedItem()));    //起始地址
        inst.setGotoDevice(String.valueOf(((JComboBox) cnpIn.getLayer()).getSelectedItem()));    //目的地址
        String startDevice = String.valueOf(((JComboBox) cnpOut.getColumn()).getSelectedItem());    //起始设备

        if ("上料请求".equals(inst.getType()))
        {
            inst.setProducer(String.valueOf(((JComboBox) cnpIn.getColumn()).getSelectedItem()));    //如果是上料请求，起始设备=所选的目的地的设备名
        }
        else if ("下料请求".equals(inst.getType()))
        {
            inst.setProducer(String.valueOf(((JComboBox) cnpOut.getColumn()).getSelectedItem()));    //如果是下料请求，起始设备=所选的起始地的设备名
        }
        else
        {
            inst.setProducer(startDevice);    //起始设备
        }
        // The carrier location is always the start pane's device, whatever the type.
        inst.setCarrierLoc(startDevice);    //起始设备
        // Only these three AGV types check the AGV number and job number, which are optional but
        // must be integers when filled in. They also require a non-blank MES number.
        if ("AGV单工".equals(inst.getType()) || "上料请求".equals(inst.getType())
                || "下料请求".equals(inst.getType()))
        {
            String iniLine = String.valueOf(((JComboBox) cnpOut.getLine()).getSelectedItem());
            String getLine = String.valueOf(((JComboBox) cnpIn.getLine()).getSelectedItem());
            String getColumn = String.valueOf(((JComboBox) cnpIn.getColumn()).getSelectedItem());
            if (!"".equals(txtagvdevice.getText()))
            {
                if (!isInteger(txtagvdevice.getText()))
                {
                    ZCFixPanel.showMessageDialog(this, "agv车号输入的不是整数");
                    return false;
                }
                else
                {
                    inst.setAgvDevice(txtagvdevice.getText());    //agv车号
                }
            }
            if (!"".equals(txtagvjobno.getText()))
            {
                if (!isInteger(txtagvjobno.getText()))
                {
                    ZCFixPanel.showMessageDialog(this, "agv任务号输入的不是整数");
                    return false;
                }
                else
                {
                    inst.setAgvJobNO(txtagvjobno.getText());    //agv任务号
                }
            }
            // The MES number was copied from txthbzlh in getNewData, and surrounding blanks do not
            // count as content.
            if (("".equals(inst.getMesNO().trim().toString()) || inst.getMesNO().toString() == null))
            {
                ZCFixPanel.showMessageDialog(this, "mes任务号不能为空");
                return false;
            }
        }
        // Quantity and height are checked for every type. For example "12" is stored, while "1.5"
        // stops the save with a message.
        if (isIntValue(txtQty.getText()))
        {
            inst.setQty(Integer.parseInt(txtQty.getText()));
        }
        else
        {
            ZCFixPanel.showMessageDialog(this, "数量输入的不是整数");
            return false;
        }
        if (isIntValue(txtheight.getText()))
        {
            inst.setHeight(Integer.parseInt(txtheight.getText()));

        }
        else
        {
            ZCFixPanel.showMessageDialog(this, "高度输入的不是整数");
            return false;
        }
        // The height text is compared as a string, after the integer check above.
        if ("1".equals(isDown.getSelectedItem().toString()) && "0".equals(txtheight.getText()))
        {
            ZCFixPanel.showMessageDialog(this, "需要高度检测，则高度不能为0");
            return false;
        }

        // The job number, RFID, machine and height-detection values are written for every type,
        // overwriting the AGV-branch value with the same text.
        inst.setAgvJobNO(txtagvjobno.getText());
        inst.setLpxx(txtRFIDNo.getText());
        inst.setTemno(txtJtbh.getText());
        inst.setIsDownAgv(isDown.getSelectedItem().toString());
        ObjectFromServlet ofs;
        // A "设备开关" instruction sends only its producer and height-detection flag. Every other type
        // sends the whole instruction together with addorupdate.
        if ("设备开关".equals(inst.getType()))
        {
            Object[] param = new Object[2];
            param[0] = inst.getProducer();
            param[1] = inst.getIsDownAgv();
            ofs = SecureAccesser.commitRequest(99, 1000, param);
        }
        else
        {
            Object[] param = new Object[2];
            param[0] = inst;
            param[1] = addorupdate;
            ofs = SecureAccesser.commitRequest(99, 1002, param);
        }

        // After a successful commit the remark and pallet fields are cleared and save is disabled
        // until the next selection change or init. A non-empty carrier is kept as the "lastText"
        // client property for the pallet field's double-click recall.
        if (SecureAccesser.isSuccess(ofs, this))
        {
            txtRemark.setText(null);

            if (txtPalletNo != null) txtPalletNo.setText(null);

            cmdSave.setEnabled(false);
            if (txtPalletNo != null)
            {
                String txt = inst.getCarrier();
                if (txt != null && txt.length() > 0)
                {
                    txtPalletNo.putClientProperty("lastText", txt);
                    txtPalletNo.setText(null);
                }
            }
        }
        if (ofs.isSuccess() && param != null)
        {
            return true;
        }
        return false;
    }

    /**
     * A second save path with different checks. It needs a chosen entrance when the instruction
     * has no producer, and a pallet number for an inbound instruction with no source. It also asks
     * the user to confirm when the server reports an empty source cell or a full destination cell,
     * then sends the instruction on its own.
     */
    public boolean save1(AbstractButton cmdSave)
    {

        Instruction inst = (Instruction) getNewData();
        if (inst.getProducer() == null && cbEntrance != null &&
                cbEntrance.entrancesGroup.getSelection() == null)
        {
            ZCFixPanel.showMessageDialog(this, "请选择出入库口");
            return false;
        }
        if (inst.getTo() != null && inst.getFrom() == null &&
                txtPalletNo != null && inst.getCarrier() == null)
        {
            ZCFixPanel.showMessageDialog(this, "请输入托盘号");
            txtPalletNo.requestFocus();
            return false;
        }
        // getCellInfoFromServer returns null for "00" columns or failed lookups, and null skips
        // the confirmation.
        if (inst.getFrom() instanceof StockCell)
        {
            StockCell sc = getCellInfoFromServer((StockCell) inst.getFrom());
            if (sc != null && sc.getZyl() == 0f &&
                    !ZCFixPanel.isSure(this, "出库库位是空库位，很可能导致空出，是否继续？")) return false;
        }
        // The destination is checked only when it differs from the source, so a move within the
        // same cell asks once.
        if (inst.getTo() instanceof StockCell && !inst.getTo().equals(inst.getFrom()))
        {
            StockCell sc = getCellInfoFromServer((StockCell) inst.getTo());
            if (sc != null && sc.getZyl() == 1f &&
                    !ZCFixPanel.isSure(this, "入库库位不是空库位，很可能导致满入，是否继续？")) return false;
        }
        ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 5, inst);
        if (SecureAccesser.isSuccess(ofs, this))
        {
            txtRemark.setText(null);
            if (txtPalletNo != null) txtPalletNo.setText(null);
            cmdSave.setEnabled(false);
            if (txtPalletNo != null)
            {
                String txt = inst.getCarrier();
                if (txt != null && txt.length() > 0)
                {
                    txtPalletNo.putClientProperty("lastText", txt);
                    txtPalletNo.setText(null);
                }
            }
        }
        if (ofs.isSuccess() && param != null)
        {
            return true;
        }
        return false;

    }

    /**
     * Builds one address pane of line, area device and address combos over the destination lines
     * when 入库库位 is true, and the start lines otherwise. The column and layer combos start on the
     * Line array but selectLine replaces their models straight away.
     */
    private CellNoPane createCellNoComp(String name, boolean 入库库位)
    {
        Line[] allLines = 入库库位 ? 可选入库排 : 可选出库排;
        Line[] all = 入库库位 ? 可选入库排 : 可选出库排;
        IndexComboBox cbLine = new IndexComboBox(allLines);
        IndexComboBox cbColumn = new IndexComboBox(all);
        cbColumn.setRenderer(new ZCRenderer(column_name, column_showName));
        IndexComboBox cbLayer = new IndexComboBox(all);
        // Popups show at most 20 rows, and the typed-search popup is turned on from 10 lines
        // upward.
        cbLine.setMaximumRowCount(allLines.length > 20 ? 20 : allLines.length);
        cbLine.setShowInputTextOnePopupMenu(allLines.length >= 10);
        LineItemListener il = new LineItemListener(cbLine, cbColumn, cbLayer);
        // Fills the column and layer combos for the initially selected line, before any listener
        // event can do so.
        il.selectLine((Line) cbLine.getSelectedItem());
        CellNoPane cn = new CellNoPane(name, new String[]{"区域", "设备", "地址"},
                new JComponent[]{cbLine, cbColumn, cbLayer});
        // "cellNoDigitMax" holds three comma-separated shorts for line, column and layer. A bad
        // value is printed and skipped, so "2,3" sets the first two limits and then stops on the
        // missing third.
        String cellNoDigitMax = stockRoot.getAttributeValue("cellNoDigitMax");
        if (cellNoDigitMax != null && cellNoDigitMax.length() > 0)
        {
            String str[] = cellNoDigitMax.split(",");
            try
            {
                cn.setMaxLineNo(Short.parseShort(str[0]));
                cn.setMaxColumnNo(Short.parseShort(str[1]));
                cn.setMaxLayerNo(Short.parseShort(str[2]));
            }
            catch (Exception e)
            { e.printStackTrace(); }
        }
        return cn;
    }

    /**
     * Parallel arrays from the constructor: a column's name and its display name share an index.
     */
    Object column_name[];
    Object column_showName[];

    /**
     * Builds the grid row by row: type buttons, start and destination panes, then the text fields
     * and combos, plus optional pallet and safety-check rows. The root must have an
     * "instructionTypes" child with at least one "type", since the first button is selected at the
     * end.
     */
    protected JPanel jbInit(AbstractButton cmdSave)
    {
        ZCFixPanel f = new ZCFixPanel();
        f.addComToModel(lbl = new JLabel("作业类型"));
        List types = new ArrayList(4);
        stockRoot.getChild("instructionTypes").storeChildren("type", types);
        AbstractButton[] rbStore = createTypeChoices((Element[]) types.toArray(new Element[types.size()]));
        JPanel typesChoosePane = new JPanel(new ButtonLayout(3, 0, 0));
        for (int i = 0; i < rbStore.length; i++) typesChoosePane.add(rbStore[i]);
        f.addComToModel(typesChoosePane, 3, true);
        f.newLine();
        String label = "起始地址";
        // The start pane draws on the start lines (false) and the destination pane on the
        // destination lines (true).
        f.addComToModel(cnpOut = createCellNoComp("起始地址", false), 4, true);
        cnpOut.getNameLabel().setLabelFor(cnpOut.getLine());
        cnpOut.getNameLabel().setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.newLine();
        label = "目的地  ";
        f.addComToModel(cnpIn = createCellNoComp("目的地  ", true), 4, true);
        f.newLine();

        label = "数量";
        f.addComToModel(lbl = new JLabel("数量"));
        // Quantity and height default to "0" so the integer checks in save pass untouched.
        lbl.setLabelFor(txtQty = new JTextField("0", 20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtQty, false);

        label = "托盘号";
        f.addComToModel(lbl = new JLabel("托盘号"));
        lbl.setLabelFor(txtPalletNo = new JTextField(20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtPalletNo, false);
        f.newLine();

        //RFID编号
        label = "RFID编号";
        f.addComToModel(lbl = new JLabel("RFID编号"));
        lbl.setLabelFor(txtRFIDNo = new JTextField(20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtRFIDNo, false);

        //任务机台
        label = "任务机台";
        f.addComToModel(lbl = new JLabel("任务机台"));
        lbl.setLabelFor(txtJtbh = new JTextField(20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtJtbh, false);
        f.newLine();


        label = "MES编号";
        f.addComToModel(lbl = new JLabel("MES编号"));
        lbl.setLabelFor(txthbzlh = new JTextField(20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txthbzlh, false);

        label = "agv编号";
        f.addComToModel(lbl = new JLabel("agv编号"));
        lbl.setLabelFor(txtagvdevice = new JTextField("", 20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtagvdevice, false);

        f.newLine();
        label = "agv任务号";
        f.addComToModel(lbl = new JLabel("agv任务号"));
        lbl.setLabelFor(txtagvjobno = new JTextField("", 20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtagvjobno, false);
        String[] str2 = {"0", "1"};
        isDown = new JComboBox(str2);
        isDown.setRenderer(new ZCRenderer(new Object[]{"0", "1"}, new Object[]{"否", "是"}));
        label = "是否高度检测";
        f.addComToModel(lbl = new JLabel("是否高度检测"));
        jl = lbl;
        lbl.setLabelFor(isDown);
        f.addComToModel(isDown);
        f.newLine();

        label = "高度";
        f.addComToModel(lbl = new JLabel("高度"));
        lbl.setLabelFor(txtheight = new JTextField("0", 20));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtheight, false);

        label = "说明";
        f.addComToModel(lbl = new JLabel("说明"));
        lbl.setLabelFor(txtRemark = new JTextField(30));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
        f.addComToModel(txtRemark, true);
        f.newLine();

        // The barcode pallet field takes over txtPalletNo. A double left click on it while empty
        // restores the last saved carrier.
        if (stockRoot.getChild("托盘有条码") != null)
        {
            label = "托盘号(P)";
            f.addComToModel(lbl = new JLabel("托盘号(P)"));
            lbl.setLabelFor(txtPalletNo = new LimitedField(20));
            lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
            f.addComToModel(txtPalletNo, false);
            txtPalletNo.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent me)
                {
                    if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() == 2 &&
                            txtPalletNo.getDocument().getLength() == 0)
                    {
                        String txt = (String) txtPalletNo.getClientProperty("lastText");
                        if (txt != null && txt.length() > 0) txtPalletNo.setText(txt);
                    }
                }
            });
            f.newLine();
        }
        if (stockRoot.getChild("layersHeightDifferent") != null)
        {
            label = "执行安全操作检查(H)";
            // Starts checked but disabled, and the shared double-click listener is attached to it.
            chkSecureCheck = new JCheckBox(label, true);
            f.addComToModel(chkSecureCheck, 5, true);
            chkSecureCheck.setMnemonic(ZCAction.getMnemonic(label));
            chkSecureCheck.setEnabled(false);
            chkSecureCheck.addMouseListener(DblClkToEnableLnr.single);
        }
        // Listeners are attached after both panes exist. Selecting the first type afterwards fires
        // itemStateChanged, which touches both panes and the text fields, and so sets their
        // enablement for that type.
        installListener(cnpIn);
        installListener(cnpOut);
        rbStore[0].setSelected(true);
        cmdSave.addMouseListener(DblClkToEnableLnr.single);
        return f.getSubPane();
    }

    /**
     * Reused for each label as the form is built.
     */
    JLabel lbl;
    JComboBox jcb;

    /**
     * Creates one radio button per "type" element, labelled with its "label" attribute plus a
     * 1-based position, for example "X(3)" with mnemonic '3' for the third. The "id" attribute
     * becomes the action command and the optional "image" attribute an icon. Each button joins
     * bgType and reports to this form.
     */
    private AbstractButton[] createTypeChoices(Element[] instructionTypes)
    {
        AbstractButton[] buttons = new AbstractButton[instructionTypes.length];
        for (int i = 0; i < buttons.length; i++)
        {
            String label = instructionTypes[i].getAttributeValue("label");
            if (label == null) label = "";
            AbstractButton rb = buttons[i] = new JRadioButton(label + "(" + (i + 1) + ")");
            URL imageURL = StockPane.getImageURL(instructionTypes[i].getAttributeValue("image"));
            if (imageURL != null)
                rb.setIcon(new ImageIcon(imageURL));
            rb.setActionCommand(instructionTypes[i].getAttributeValue("id"));
            rb.setMnemonic('1' + i);
            bgType.add(rb);
            rb.addItemListener(this);
        }
        return buttons;
    }

    /**
     * With all three combos attached, any selection in a pane reaches itemStateChanged, which
     * re-enables save.
     */
    private void installListener(CellNoPane cnp)
    {
        ((JComboBox) cnp.getLine()).addItemListener(this);
        ((JComboBox) cnp.getColumn()).addItemListener(this);
        ((JComboBox) cnp.getLayer()).addItemListener(this);
    }

    /**
     * Reuses param, the instruction being edited, or else creates one, then fills it from the
     * form. The type is taken from the selected button only when unset, so an edited instruction
     * keeps its own type.
     */
    protected Object getNewData()
    {
        Instruction nw = (Instruction) (param != null ? param : new Instruction(0));
        if (nw.getProducer() == null && cbEntrance == null)
        {
        }
        if (nw.getType() == null) nw.setType(bgType.getSelection().getActionCommand());
        String type = nw.getType();
        // "入库" and "拣选回库" set only the destination, "转库" and "AGV单工" set both ends, and "AGV双工"
        // sets only the source. Other types leave from and to as they were.
        if ("入库".equals(type) || "拣选回库".equals(type))
        {
            if (chkDpj != null && chkDpj.isSelected())
            { nw.setTo(new StockCell("011")); }
            else
                nw.setTo(new StockCell(cnpIn.getValue()));
        }
        else if ("转库".equals(type))
        {
            nw.setFrom(new StockCell(cnpOut.getValue()));
            nw.setTo(new StockCell(cnpIn.getValue()));
        }
        else if ("AGV单工".equals(type))
        {
            nw.setFrom(new StockCell(cnpOut.getValue()));
            nw.setTo(new StockCell(cnpIn.getValue()));
        }
        else if ("AGV双工".equals(type))
        {
            nw.setFrom(new StockCell(cnpOut.getValue()));
        }
        nw.setMesNO(txthbzlh.getText().toString());
        nw.setRemark(txtRemark.getText().toString());
        nw.setSecureCheck(chkSecureCheck != null && chkSecureCheck.isSelected());
        if (txtPalletNo != null)
        {
            // The pallet text is trimmed and upper-cased, so " ab12 " becomes "AB12". A blank
            // field leaves the carrier unchanged.
            String no = txtPalletNo.getText().trim().toUpperCase();
            if (no.length() > 0) nw.setCarrier(no);
        }
        if (txt空盘数 != null && txt空盘数.getDocument().getLength() > 0)
        {
            nw.emptySalvers = Short.parseShort(txt空盘数.getText());
        }
        return nw;
    }

    /**
     * Handles selection changes from the type buttons, the pane combos and the entrance pane.
     * Deselect events are ignored, and any handled selection re-enables save.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (chkDpj == e.getSource())
        {
            cnpIn.setEnabled((e.getStateChange() != ItemEvent.SELECTED));
            chkDpj.setEnabled(true);
        }
        if (chkDpj == e.getSource())
        {
            cnpIn.setEnabled((e.getStateChange() != ItemEvent.SELECTED));
            chkDpj.setEnabled(true);
        }
        else if (e.getStateChange() != ItemEvent.SELECTED) return;


        // The type decides which fields are editable. "AGV单工" enables everything, the two request
        // types disable only the height-detection fields, and every other type disables the
        // destination pane and the AGV fields.
        if ((e.getSource() instanceof AbstractButton))
        {
            String instructionType = ((AbstractButton) e.getSource()).getActionCommand();
            if (chkDpj == e.getSource())
            {
                cmdSave.setEnabled(true);
                return;
            }
            if ("AGV单工".equals(instructionType))
            {
                cnpOut.setEnabled(true);
                cnpIn.setEnabled(true);
                txtQty.setEnabled(true);
                txthbzlh.setEnabled(true);
                txtagvdevice.setEnabled(true);
                txtagvjobno.setEnabled(true);
                isDown.setEnabled(true);
                txtheight.setEnabled(true);
            }
            else if ("上料请求".equals(instructionType) || "下料请求".equals(instructionType))
            {
                cnpOut.setEnabled(true);
                cnpIn.setEnabled(true);
                txtQty.setEnabled(true);
                txthbzlh.setEnabled(true);
                txtagvdevice.setEnabled(true);
                txtagvjobno.setEnabled(true);
                isDown.setEnabled(false);
                txtheight.setEnabled(false);
            }
            else
            {
                // Only the start address combo is disabled here, so the start line and device can
                // still be chosen.
                cnpOut.getLayer().setEnabled(false);
                cnpIn.setEnabled(false);
                txtQty.setEnabled(false);
                txthbzlh.setEnabled(false);
                txtagvdevice.setEnabled(false);
                txtagvjobno.setEnabled(false);
                isDown.setEnabled(false);
                txtheight.setEnabled(false);
            }
        }
        else if (e.getSource() == cbEntrance)
        {
            // The chosen entrance is remembered in LocalSetting only while creating a new
            // instruction.
            if (param == null)
            { LocalSetting.put("usun.wmcs.defaultEntranceID", cbEntrance.getSelectedItem()); }
        }
        // Lets a save run again after a successful save turned the button off.
        cmdSave.setEnabled(true);
    }

    /**
     * Chains one pane's combos: a line selection refills the columns, and a column selection
     * refills the layers. It registers on the line and column combos only.
     */
    class LineItemListener implements ItemListener
    {
        JComboBox cbLine, cbColumn, cbLayer;

        LineItemListener(JComboBox cbLine, JComboBox cbColumn, JComboBox cbLayer)
        {
            this.cbLine = cbLine;
            this.cbColumn = cbColumn;
            this.cbLayer = cbLayer;
            cbLine.addItemListener(this);
            cbColumn.addItemListener(this);
        }

        public void itemStateChanged(ItemEvent e)
        {
            // Only SELECTED events count, and any source other than the column combo is treated as
            // a line change.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                if (e.getSource() != cbColumn)
                {
                    selectLine((Line) e.getItem());
                }
                else
                {
                    selectColumn((Line) cbLine.getSelectedItem(), e.getItem());
                }
            }
        }

        /**
         * The line's column map keys become the new column model, in map iteration order. The
         * listener is removed during the swap, so the reselection does not trigger selectColumn,
         * which is called once explicitly. A previous column found at index 1 or later is kept,
         * for example "B" among [A, B, C]. At index 0 or when missing, the model's default first
         * item stays.
         */
        private void selectLine(Line line)
        {
            Vector availColumns = new Vector();
            Map column = line.getColumn();
            Iterator ite = column.keySet().iterator();
            while (ite.hasNext())
            {
                availColumns.add(ite.next());
            }
            Object oldSelectedColumn = cbColumn.getSelectedItem();
            int oldIndex = availColumns.indexOf(oldSelectedColumn);
            cbColumn.removeItemListener(this);
            cbColumn.setModel(new DefaultComboBoxModel(availColumns));
            if (oldIndex > 0) cbColumn.setSelectedIndex(oldIndex);
            if (cbColumn instanceof IndexComboBox)
                ((IndexComboBox) cbColumn).setShowInputTextOnePopupMenu(availColumns.size() >= 10);
            selectColumn(line, cbColumn.getSelectedItem());
            cbColumn.addItemListener(this);
            cbColumn.setMaximumRowCount(availColumns.size() > 20 ? 20 : availColumns.size());
        }

        /**
         * Replaces the layers with the chosen column's address vector. A previous layer found at
         * index 1 or later is restored. The form's listener is detached only for the model swap
         * and reattached before that restore, so the restore reaches the form and re-enables save.
         */
        private void selectColumn(Line line, Object column)
        {
            Object oldSelectedLayer = cbLayer.getSelectedItem();
            Map map = line.getColumn();
            Vector<String> availLayers = (Vector<String>) map.get(column);
            int oldIndex = availLayers.indexOf(oldSelectedLayer);
            if (oldIndex > 0) cbLayer.removeItemListener(InstCreator.this);
            cbLayer.setModel(new DefaultComboBoxModel(availLayers));
            if (oldIndex > 0)
            {
                cbLayer.addItemListener(InstCreator.this);
                cbLayer.setSelectedIndex(oldIndex);
            }
            if (cbLayer instanceof IndexComboBox)
                ((IndexComboBox) cbLayer).setShowInputTextOnePopupMenu(cbLayer.getItemCount() >= 10);
            cbLayer.setMaximumRowCount(availLayers.size() > 20 ? 20 : availLayers.size());
        }

        /**
         * Splits the line's comma-separated point into layer items, ignoring column: "A,B" gives
         * [A, B].
         */
        private Vector<Object> getAvailableLayers(Line line, Object column)
        {
            String str = line.getPoint();
            Vector availLayers = new Vector();
            String[] strArray = null;
            strArray = str.split(",");
            for (int i = 0; i < strArray.length; i++)
            {
                availLayers.addElement(strArray[i]);
            }
            return availLayers;
        }
    }

    /**
     * Enables only the entrances whose "enabledOnlyFor" text contains the type as a substring, or
     * that have no such property. For example "入库,转库" stays enabled for "转库". If a selected
     * entrance was disabled, the first enabled one is selected instead.
     */
    private void setEntrancesState(String type)
    {
        if (cbEntrance == null) return;
        ButtonGroup entrancesGroup = cbEntrance.entrancesGroup;
        Enumeration entrances = entrancesGroup.getElements();
        boolean selectedChanged = false;
        Object firstEnabled = null;
        while (entrances.hasMoreElements())
        {
            AbstractButton one = (AbstractButton) entrances.nextElement();
            String enabledOnlyForType = (String) one.getClientProperty("enabledOnlyFor");
            if (enabledOnlyForType != null && enabledOnlyForType.indexOf(type) < 0)
            {
                if (one.isEnabled())
                {
                    one.setEnabled(false);
                    if (one.isSelected())
                    {
                        one.setSelected(false);
                        selectedChanged = true;
                    }
                }
            }
            else
            {
                if (!one.isEnabled()) one.setEnabled(true);
                if (firstEnabled == null) firstEnabled = one;
            }
        }
        if (selectedChanged && firstEnabled != null)
        { ((AbstractButton) firstEnabled).setSelected(true); }
    }

    /**
     * Asks the server for a cell's current state unless its column is "00". It returns null when
     * the request fails or the server returns nothing.
     */
    private StockCell getCellInfoFromServer(StockCell cell)
    {
        if (!"00".equals(cell.getColumn()))
        {
            ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 25, cell);
            if (SecureAccesser.isSuccess(ofs, this))
            {
                StockCell nw = (StockCell) ofs.getReturnedValue();
                if (nw != null) return nw;
            }
        }
        return null;
    }

    /**
     * 选择出入库口，使仅可选一个出入库口。
     */
    class EntrancesPane extends JPanel implements ItemListener, ItemSelectable
    {
        /**
         * Holds the entrance radio buttons, whose action commands are the entrance names.
         */
        private final ButtonGroup entrancesGroup = new ButtonGroup();

        /**
         * Places entrances left to right, with weightx 1/columns each. An entrance may span
         * "colspan" cells, and the width resets to 1 otherwise. A nameless entry becomes
         * horizontal glue. The row wraps once gridx reaches columns, so with 3 columns and entries
         * A, B (colspan 2) and C, C starts the second row. The first named entrance starts
         * selected.
         */
        EntrancesPane(List<Element> entrances, int rows, int columns)
        {
            super(new GridBagLayout());
            setBackground(super.getBackground().darker());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1d / (double) columns;
            gbc.gridx = 0;
            gbc.gridy = 0;
            boolean first = true;
            for (Element one : entrances)
            {
                String entranceName = one.getAttributeValue("name");
                String colspan = one.getAttributeValue("colspan");
                if (colspan != null && colspan.length() > 0)
                    gbc.gridwidth = Integer.parseInt(colspan);
                else if (gbc.gridwidth != 1) gbc.gridwidth = 1;
                if (entranceName.length() > 0)
                {
                    AbstractButton rb = new JRadioButton(entranceName, first);
                    first = false;
                    rb.setActionCommand(entranceName);
                    String enabledOnlyFor = one.getAttributeValue("enabledOnlyFor");
                    if (enabledOnlyFor != null)
                    { rb.putClientProperty("enabledOnlyFor", enabledOnlyFor); }
                    entrancesGroup.add(rb);
                    rb.addItemListener(this);
                    add(rb, gbc);
                }
                else add(Box.createHorizontalGlue(), gbc);
                gbc.gridx += gbc.gridwidth;
                if (gbc.gridx >= columns)
                {
                    gbc.gridy++;
                    gbc.gridx = 0;
                }
            }
        }

        /**
         * Selects the button whose action command equals item, stopping at the first match.
         */
        public void setSelectedItem(Object item)
        {
            Enumeration choices = entrancesGroup.getElements();
            while (choices.hasMoreElements())
            {
                AbstractButton one = (AbstractButton) choices.nextElement();
                if (one.getActionCommand().equals(item))
                {
                    one.setSelected(true);
                    break;
                }
                else if (one.isSelected())
                { one.setSelected(false); }
            }
        }

        /**
         * Returns the selected entrance's name, taken from its action command.
         */
        public Object getSelectedItem()
        { return entrancesGroup.getSelection().getActionCommand(); }

        /**
         * Passes the state to every child, buttons and glue alike.
         */
        public void setEnabled(boolean yes)
        {
            super.setEnabled(yes);
            for (int i = getComponentCount() - 1; i >= 0; i--)
                getComponent(i).setEnabled(yes);
        }

        /**
         * Re-fires a button's change to this pane's own ItemListeners, from the last registered to
         * the first. It builds one shared event, created on first need, with this pane as source
         * and the entrance name as item, so listeners can compare the source with the pane.
         */
        public void itemStateChanged(ItemEvent event)
        {
            Object[] listeners = listenerList.getListenerList();
            ItemEvent e = null;
            for (int i = listeners.length - 2; i >= 0; i -= 2)
            {
                if (listeners[i] == ItemListener.class)
                {
                    if (e == null)
                    {
                        String item = ((AbstractButton) event.getSource()).getActionCommand();
                        e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, event.getStateChange());
                    }
                    ((ItemListener) listeners[i + 1]).itemStateChanged(e);
                }
            }
        }

        /**
         * Always a single element, the current entrance name.
         */
        public Object[] getSelectedObjects()
        {
            Object[] selectedObjects = new Object[1];
            selectedObjects[0] = getSelectedItem();
            return selectedObjects;
        }

        /**
         * Kept in the component's listenerList, which itemStateChanged walks when re-firing.
         */
        public void addItemListener(ItemListener l)
        { listenerList.add(ItemListener.class, l); }

        public void removeItemListener(ItemListener l)
        { listenerList.remove(ItemListener.class, l); }

        /**
         * Moves focus to the selected entrance button. Nothing happens when none is selected.
         */
        public void requestFocus()
        {
            Enumeration choices = entrancesGroup.getElements();
            while (choices.hasMoreElements())
            {
                AbstractButton one = (AbstractButton) choices.nextElement();
                if (one.isSelected())
                {
                    one.requestFocus();
                    break;
                }
            }
        }
    }
}
