/*
 * Builds a Swing form for creating or editing stock-movement instructions from a stock
 * configuration Element. The private constructor reads the "line" children into arrays of lines
 * offered for the outbound and inbound cell pickers, and creates an optional entrance pane. jbInit
 * lays out the form from stockRoot and those arrays. init loads an Instruction or resets the form
 * for a new one, getNewData turns the widgets back into an Instruction, and save checks it against
 * server cell data before submitting. Item events from type buttons, cell combos, the entrance
 * pane and the 拆叠盘机 checkbox all reach itemStateChanged, which switches enabled panes and
 * re-enables save.
 */
package com.ralvolor.wcs.client;

import com.zaldeza.frame.client.LocalSetting;
import com.zaldeza.util.StringMatch;
import com.ralvolor.mcs.client.DblClkToEnableLnr;
import com.ralvolor.mcs.data.Line;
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
import com.solrinix.swing.ZCIntTextField;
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
import java.util.Vector;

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
 * Registers itself as the ItemListener for its type buttons, cell combos, entrance pane and
 * checkbox, so every selection change funnels into itemStateChanged.
 */
public class CopyOfInstCreator extends EditPaneRoot implements ItemListener {

   /**
    * Lines offered by the outbound picker and the inbound picker respectively; the same Line can
    * appear in both.
    */
   private final Line[] 可选出库排, 可选入库排;

   /**
    * Cached instance, set by the first getInstance call and cleared only by release.
    */
   private static CopyOfInstCreator singleton;

   /**
    * The stockRoot argument is read only when no instance exists yet; later calls return the
    * cached form and ignore it.
    */
   public static CopyOfInstCreator getInstance(Element stockRoot) {
      if (singleton == null) singleton = new CopyOfInstCreator(stockRoot);
      return singleton;
   }

   /**
    * Disposes the window holding the form and drops the cache, so the next getInstance builds a
    * fresh form from its argument; does nothing when no instance exists.
    */
   public static void release() {
      if (singleton != null) {
          SwingUtilities.getWindowAncestor(singleton).dispose();
          singleton = null;
      }
   }

   /**
    * Entrances are installed before the lines are read. Each "line" element with cntLayer above 0
    * becomes a Line. A missing or non-numeric cntLayer, indexStartColumn or indexEndColumn
    * attribute makes Integer.parseInt throw and aborts construction.
    */
   private CopyOfInstCreator(Element stockRoot) {
      this.stockRoot = stockRoot;
      installEntrances(stockRoot);
      Iterator btrIterator = stockRoot.getChildren("line");
      int no = 1;
      List<Line> 可选出, 可选入;
      可选出 = new ArrayList<Line>(4);
      可选入 = new ArrayList<Line>(4);
      while (btrIterator.hasNext()) {
         Element lineElm = (Element) btrIterator.next();
         int cntLayr = Integer.parseInt(lineElm.getAttributeValue("cntLayer"));
         if (cntLayr > 0) {
            String lineNo = lineElm.getAttributeValue("no");
            // A missing or empty "no" falls back to the element's 1-based position among all line
            // elements.
            if (lineNo == null || lineNo.length() == 0) {
               lineNo = Integer.toString(no);
               // Lines with more than nine layers get a leading zero: the third element with 12
               // layers is numbered "03", and with 5 layers it stays "3".
               if (cntLayr > 9) lineNo = "0" + lineNo;
            }
            Line l = new Line(lineNo);
            l.setCntLayer(cntLayr);
            l.setIndexStartColumn(Integer.parseInt(lineElm.getAttributeValue("indexStartColumn")));
            l.setIndexEndColumn(Integer.parseInt(lineElm.getAttributeValue("indexEndColumn")));
            l.setExcludeCellsString(lineElm.getAttributeValue("excludeCells"));
         
             // A 仅用于入库 child keeps the line out of the outbound list only, and a 仅用于出库 child keeps
             // it out of the inbound list only.
             if (lineElm.getChild("仅用于入库") == null) {
                 可选出.add(l);
             }
         
      
         if (lineElm.getChild("仅用于出库") == null) {
              可选入.add(l);
         }
}

         // Counted for every line element, including ones skipped for cntLayer 0, so fallback
         // numbers follow document position.
         ++no;
      }

      可选出库排 = (Line[]) 可选出.toArray(new Line[可选出.size()]);
      可选入库排 = (Line[]) 可选入.toArray(new Line[可选入.size()]);
   }

   /**
    * Creates the entrance pane only when an "entrances" element has at least one "entrance" child;
    * otherwise cbEntrance stays null. The rows and columns attributes are parsed whenever the
    * element exists, so they must be numeric even when it has no children.
    */
   private void installEntrances(Element stockRoot) {
      Element root = stockRoot.getChild("entrances");
      if (root != null) {
         List<Element> lst = new LinkedList<Element>();
         root.storeChildren("entrance", lst);
         int rows = Integer.parseInt(root.getAttributeValue("rows"));
         int columns = Integer.parseInt(root.getAttributeValue("columns"));
         if (lst.size() > 0) cbEntrance = new EntrancesPane(lst, rows, columns);
      }
   }

   @Override
   public void init(Instruction data) {
      super.init(data);
      if (data != null) {
         if (cbEntrance != null && data.getProducer() != null) {
            cbEntrance.setSelectedItem(data.getProducer());
         }
         // Selects the button whose action command equals the instruction type; if that changes
         // the selection, itemStateChanged runs and sets which pickers are enabled.
         for (Enumeration e = bgType.getElements(); e.hasMoreElements();) {
            AbstractButton b = (AbstractButton) e.nextElement();
            if (b.getActionCommand().equals(data.getType())) {
               b.setSelected(true);
               break;
            }
         }
         // Cleared first, then ticked below only when the destination cell's line number parses to
         // 0.
         if (chkDpj != null) chkDpj.setSelected(false);
         StockCell sc = null;
         if (data.getFrom() instanceof StockCell) sc = setCellNo(
            cnpOut, (StockCell) data.getFrom());
         if (data.getTo() instanceof StockCell) {
            if (Integer.parseInt(((StockCell) data.getTo()).getLineNo()) == 0)
               chkDpj.setSelected(true);
            if (sc == null) sc = setCellNo(cnpIn, (StockCell) data.getTo());
            else setCellNo(cnpIn, (StockCell) data.getTo());
         }
         txtRemark.setText(data.getRemark());
         if (txtPalletNo != null) {
            // An existing instruction's pallet number is shown read-only; the create branch makes
            // the field editable again.
            txtPalletNo.setText(data.getCarrier());
            txtPalletNo.setEditable(false);
         }
         if (txt空盘数 != null) {
            txt空盘数.setText(Integer.toString(data.emptySalvers));
         }
          if (chkSecureCheck != null) {
              chkSecureCheck.setSelected(data.isSecureCheck());
          }
	      
      } else {
         txtRemark.setText(null);
         if (txtPalletNo != null) {
            txtPalletNo.setEditable(true);
         }
      }
      // Type buttons and the checkbox are usable only when creating; editing keeps the loaded
      // type.
      boolean isCreate = data == null;
      for (Enumeration e = bgType.getElements(); e.hasMoreElements();)
         ((AbstractButton) e.nextElement()).setEnabled(isCreate);
      if (chkDpj != null) chkDpj.setEnabled(isCreate);
      if (cbEntrance != null) {
         // Removing before re-adding keeps the shared listener from piling up on cbEntrance across
         // repeated init calls.
         cbEntrance.removeMouseListener(DblClkToEnableLnr.single);
         if (isCreate || data.getProducer() == null) {
            cbEntrance.addMouseListener(DblClkToEnableLnr.single);
         }
         else {
            if (cbEntrance.isEnabled()) cbEntrance.setEnabled(false);
         }
      }
      cmdSave.setEnabled(false);
   }

   /**
    * Selects the line whose number equals the cell's line, scanning from the last item down. The
    * line is set first so LineItemListener rebuilds the column list before the column is chosen,
    * and the column before the layer. If no line matches, the previous line selection stays.
    * Returns the cell it was given.
    */
   private StockCell setCellNo(CellNoPane cnp, StockCell data) {
      JComboBox lnLine = (JComboBox) cnp.getLine();
      String lineNo = data.getLine();
      for (int idx = lnLine.getItemCount() - 1; idx >= 0; --idx) {
         if (((Line) lnLine.getItemAt(idx)).getNo().equals(lineNo)) {
            lnLine.setSelectedIndex(idx);
            break;
         }
      }
      ((JComboBox) cnp.getColumn()).setSelectedItem(new Integer(data.getColumn()));
      ((JComboBox) cnp.getLayer()).setSelectedItem(new Integer(data.getLayer()));
      return data;
   }

   @Override
   public boolean save(AbstractButton saver) {
      Instruction inst = (Instruction) getNewData();
      if (inst.getProducer() == null && cbEntrance != null && cbEntrance.entrancesGroup.getSelection() == null) {
         ZCFixPanel.showMessageDialog(this, "请选择出入库口");
         return false;
      }
      if (inst.getTo() != null && inst.getFrom() == null && txtPalletNo != null && inst.getCarrier() == null) {
         ZCFixPanel.showMessageDialog(this, "请输入托盘号");
         txtPalletNo.requestFocus();
         return false;
      }
      // A source whose getZyl is 0 or a destination whose getZyl is 1 only asks for confirmation.
      // A null reply from getCellInfoFromServer skips the question.
      if (inst.getFrom() instanceof StockCell) {
         StockCell currCellInfo = this.getCellInfoFromServer((StockCell) inst.getFrom());
         if (currCellInfo != null && currCellInfo.getZyl() == 0 && !ZCFixPanel.isSure(this, "出库库位是空库位，很可能导致空出，是否继续？")) return false;
      }
      // The destination is checked only when it differs from the source.
      if (inst.getTo() instanceof StockCell && !inst.getTo().equals(inst.getFrom())) {
         StockCell currCellInfo = this.getCellInfoFromServer((StockCell) inst.getTo());
         if (currCellInfo != null && currCellInfo.getZyl() == 1 && !ZCFixPanel.isSure(this, "入库库位不是空库位，很可能导致满入，是否继续？")) return false;
      }
      ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 5, inst);

      // On success the form is cleared and the saver is disabled. The submitted pallet number is
      // parked in the field's "lastText" client property, where a double-click on the empty field
      // restores it.
      if (SecureAccesser.isSuccess(ofs, this)) {
         txtRemark.setText(null);
         if (txtPalletNo != null) txtPalletNo.setText(null);
         saver.setEnabled(false);
         if (txtPalletNo != null) {
            String hist = inst.getCarrier();
            if (hist != null && hist.length() > 0) {
               txtPalletNo.putClientProperty("lastText", hist);
               txtPalletNo.setText(null);
            }
         }
      }
      // True only for a successful commit while editing, when param is set; creating returns false
      // even after a successful commit.
      return ofs.isSuccess() && this.param != null;
   }

   /**
    * Builds a line/column/layer picker over the inbound or outbound line array. The
    * LineItemListener fills the column and layer lists for the initially selected line before the
    * pane is made, so the picker opens consistent with its first line.
    */
   private CellNoPane createCellNoComp(String title, boolean isIn) {
      Line[] lines = isIn ? 可选入库排 : 可选出库排;
      IndexComboBox lnLine = new IndexComboBox(lines);
      IndexComboBox lnColumn = new IndexComboBox();
      IndexComboBox lnLayer = new IndexComboBox();
      // Popups show at most 20 rows, and type-to-search turns on from 10 entries; LineItemListener
      // reuses the same thresholds for columns and layers.
      lnLine.setMaximumRowCount(lines.length > 20 ? 20 : lines.length);
      lnLine.setShowInputTextOnePopupMenu(lines.length >= 10);
      CopyOfInstCreator.LineItemListener lstnr = this.new LineItemListener(
         lnLine, lnColumn, lnLayer);
      lstnr.selectLine((Line) lnLine.getSelectedItem());
      CellNoPane cnp = new CellNoPane(title, CellNoPane.DEFAULT_LABEL, new JComponent[]{lnLine,
         lnColumn, lnLayer});
      // The comma-separated cellNoDigitMax parts go in order to setMaxLineNo, setMaxColumnNo and
      // setMaxLayerNo. A malformed or short value prints its exception, and limits already applied
      // before the failing part stay set.
      String val = stockRoot.getAttributeValue("cellNoDigitMax");
      if (val != null && val.length() > 0) {
         String[] nums = val.split(",");
         try {
            cnp.setMaxLineNo(Short.parseShort(nums[0]));
            cnp.setMaxColumnNo(Short.parseShort(nums[1]));
            cnp.setMaxLayerNo(Short.parseShort(nums[2]));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return cnp;
   }

   @Override
   protected JPanel jbInit(AbstractButton saver) {
      ZCFixPanel p = new ZCFixPanel();
      JLabel label = new JLabel("作业类型");
      p.addComToModel(label);

      List<Element> lst = new ArrayList<Element>(4);
      // Unlike entrances, instructionTypes is not checked for null, so jbInit depends on it being
      // present.
      stockRoot.getChild("instructionTypes").storeChildren("type", lst);
      AbstractButton[] btComs = createTypeChoices((Element[]) lst.toArray(new Element[lst.size()]));
      JPanel bts = new JPanel(new ButtonLayout(3, 0, 0));
      for (int i = 0; i < btComs.length; ++i) bts.add(btComs[i]);
      p.addComToModel(bts, 3, true);
      p.newLine();

      if (cbEntrance != null) {
         String str = "出入库口(E)";
         label = new JLabel(str);
         p.addComToModel(label);
         label.setLabelFor(cbEntrance);
         label.setDisplayedMnemonic(ZCAction.getMnemonic(str));
         
         // 默认选中用户上次操作的出入库口
         Object oEnt = LocalSetting.get("usun.wmcs.defaultEntranceID");
         if (oEnt != null) this.cbEntrance.setSelectedItem(oEnt);
         
         // Added after the saved entrance is restored, so restoring it does not write the
         // LocalSetting entry back through itemStateChanged.
         this.cbEntrance.addItemListener(this);
         p.addComToModel(cbEntrance);
         p.newLine();
      }


      String str = "出库库位(R)";
      cnpOut = createCellNoComp(str, false);
      p.addComToModel(cnpOut, 4, true);
      cnpOut.getNameLabel().setLabelFor(cnpOut.getLine());
      cnpOut.getNameLabel().setDisplayedMnemonic(ZCAction.getMnemonic(str));
      p.newLine();

      str = "入库库位(S)";
      cnpIn = createCellNoComp(str, true);
      p.addComToModel(cnpIn, 4, true);
      // The checkbox exists only when this attribute is exactly "true", and it is placed inside
      // cnpIn.
      if ("true".equals(stockRoot.getAttributeValue("有拆叠盘机"))) {
         cnpIn.add(chkDpj = new JCheckBox("拆叠盘机(D)"));
         chkDpj.setMnemonic(ZCAction.getMnemonic(chkDpj.getText()));
         chkDpj.addItemListener(this);
      }
      cnpIn.getNameLabel().setLabelFor(cnpIn.getLine());
      cnpIn.getNameLabel().setDisplayedMnemonic(ZCAction.getMnemonic(str));
      p.newLine();

      str = "说明(M)";
      label = new JLabel(str);
      p.addComToModel(label);
      label.setLabelFor(txtRemark = new JTextField(30));
      label.setDisplayedMnemonic(ZCAction.getMnemonic(str));
      p.addComToModel(txtRemark, true);
      p.newLine();

      if (stockRoot.getChild("托盘有条码") != null) {
          {
            str = "托盘号(P)";
            label = new JLabel(str);
            p.addComToModel(label);
            label.setLabelFor(txtPalletNo = new LimitedField(20));
            label.setDisplayedMnemonic(ZCAction.getMnemonic(str));
            p.addComToModel(txtPalletNo, false);
            // A left double-click on the empty pallet field refills it with the last number that
            // save stored.
            txtPalletNo.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                  if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                        && txtPalletNo.getDocument().getLength() == 0) {
                     String history = (String) txtPalletNo
                        .getClientProperty("lastText");
                     if (history != null && history.length() > 0)
                        txtPalletNo.setText(history);
                  }
               }
            });
            p.newLine();
         }
      }

      str = "空盘数(N)";
      label = new JLabel(str);
      p.addComToModel(label);
      // getNewData parses this text with Short.parseShort only when it is non-empty.
      label.setLabelFor(txt空盘数 = new ZCIntTextField(0L, 99L, 3));
      label.setDisplayedMnemonic(ZCAction.getMnemonic(str));
      p.addComToModel(txt空盘数, false);
      p.newLine();

      // 配置了 layersHeightDifferent 时提供安全操作检查选项，默认不可用，双击启用。
      if (stockRoot.getChild("layersHeightDifferent") != null) {
          str = "执行安全操作检查(H)";
          chkSecureCheck = new JCheckBox(str, true);
          p.addComToModel(chkSecureCheck, 5, true);
          chkSecureCheck.setMnemonic(ZCAction.getMnemonic(str));
          chkSecureCheck.setEnabled(false);
          chkSecureCheck.addMouseListener(DblClkToEnableLnr.single);
      }
      
      // Lets any line, column or layer change reach itemStateChanged and re-enable save.
      this.installListener(cnpIn);
      this.installListener(cnpOut);
      // Done last because the resulting itemStateChanged call needs cnpOut, cnpIn and chkDpj
      // already built; it sets the initial state of both pickers and the entrances.
      btComs[0].setSelected(true);
      saver.addMouseListener(DblClkToEnableLnr.single);
      return p.getSubPane();
   }

   /**
    * Makes one radio button per type element, labelled with its label plus a 1-based shortcut: the
    * second type labelled "X" reads "X(2)" and gets mnemonic '2'. The element's "id" becomes the
    * action command that init, getNewData and itemStateChanged compare against.
    */
   private AbstractButton[] createTypeChoices(Element[] tps) {
      AbstractButton[] r = new AbstractButton[tps.length];
      for (int i = 0; i < r.length; ++i) {
         String name = tps[i].getAttributeValue("label");
          if (name == null) {
              name = "";
          }
          AbstractButton rb = r[i] = new JRadioButton(name + "(" + (i + 1) + ")");
          URL iconURL = StockPane.getImageURL(tps[i].getAttributeValue("image"));
          if (iconURL != null) rb.setIcon(new ImageIcon(iconURL));
         rb.setActionCommand(tps[i].getAttributeValue("id"));
         rb.setMnemonic('1' + i);
         bgType.add(rb);
         rb.addItemListener(this);
      }
      return r;
   }

   private void installListener(CellNoPane cnp) {
      ((JComboBox) cnp.getLine()).addItemListener(this);
      ((JComboBox) cnp.getColumn()).addItemListener(this);
      ((JComboBox) cnp.getLayer()).addItemListener(this);
   }

   @Override
   protected Object getNewData() {
      Instruction i = this.param != null ? (Instruction) this.param : new Instruction(0);
      if (i.getProducer() == null) {
         if (this.cbEntrance != null)
            i.setProducer((String) this.cbEntrance.getSelectedItem());
         else if (this.param != null)
            i.setProducer(((Instruction) this.param).getProducer());
      }
      if (i.getType() == null)
         i.setType(this.bgType.getSelection().getActionCommand());
      // "入库" and "拣选回库" set only the destination, which is the fixed cell "011" when the 拆叠盘机 box
      // is ticked. "转库" sets both cells, and every other type sets only the source.
      String type = i.getType();
      if ("入库".equals(type) || "拣选回库".equals(type)) {
         if (this.chkDpj != null && chkDpj.isSelected()) {
            i.setTo(new StockCell("011"));
         } else {
            i.setTo(new StockCell(this.cnpIn.getValue()));
         }
      } else if ("转库".equals(type)) {
         i.setFrom(new StockCell(this.cnpOut.getValue()));
         i.setTo(new StockCell(this.cnpIn.getValue()));
      } else
         i.setFrom(new StockCell(this.cnpOut.getValue()));
      i.setRemark(this.txtRemark.getText());
	   i.setSecureCheck(chkSecureCheck != null && chkSecureCheck.isSelected());
      if (txtPalletNo != null) {
         // Trimmed and upper-cased; blank input leaves the instruction's carrier as it was, which
         // save relies on for its pallet check.
         String carrier = txtPalletNo.getText().trim().toUpperCase();
         if (carrier.length() > 0) {
            i.setCarrier(carrier);
         }
      }
      // An empty count field leaves emptySalvers at its current value.
      if (txt空盘数 != null
            && txt空盘数.getDocument().getLength() > 0) {
         i.emptySalvers = Short.parseShort(txt空盘数.getText());
      }
      return i;
   }

   @Override
   public void itemStateChanged(ItemEvent e) {
      if (chkDpj == e.getSource()) {
         this.cnpIn.setEnabled(e.getStateChange() != ItemEvent.SELECTED);
         // The box sits inside cnpIn, so it is re-enabled after the pane's state changes.
         chkDpj.setEnabled(true);
      } else if (e.getStateChange() != ItemEvent.SELECTED) return;
      if (e.getSource() instanceof AbstractButton) {
         String txt = ((AbstractButton) e.getSource()).getActionCommand();
         if ("入库".equals(txt)
            || "拣选回库".equals(txt)) {
            // Inbound types use only the destination picker and untick the 拆叠盘机 box.
            this.cnpOut.setEnabled(false);
            this.cnpIn.setEnabled(true);
	         if (chkDpj != null && chkDpj.isSelected()) {
               chkDpj.setSelected(false);
            }
         } else if ("转库".equals(txt)) {
            // "转库" needs both pickers, and the 拆叠盘机 box is unticked and disabled because the
            // destination must be a real cell.
            cnpOut.setEnabled(true);
            cnpIn.setEnabled(true);
            if (chkDpj != null) {
               if (chkDpj.isSelected()) chkDpj.setSelected(false);
               chkDpj.setEnabled(false);
            }
         } else if ("整盘出库".equals(txt)
               || "拣选出库".equals(txt)) {
            // "整盘出库" and "拣选出库" use only the source picker.
            this.cnpOut.setEnabled(true);
            this.cnpIn.setEnabled(false);
         } else {
            // Unknown commands, including the 拆叠盘机 box's own, leave the pickers alone; only the
            // box enables save here.
            if (this.chkDpj == e.getSource()) {
               this.cmdSave.setEnabled(true);
            }
            return;
         }
         this.setEntrancesState(txt);
      } else if (e.getSource() == this.cbEntrance && this.param == null) {
         LocalSetting.put("usun.wmcs.defaultEntranceID", this.cbEntrance.getSelectedItem());
      }
      this.cmdSave.setEnabled(true);
   }

   /**
    * Returns the server's current state for the cell, or null when the column is "00", the request
    * fails or the reply is null. Callers treat null as nothing to warn about.
    */
   private StockCell getCellInfoFromServer(StockCell sc) {
       // 列号为 00 时不查询
       if (!"00".equals(sc.getColumn())) {
           ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 25, sc);
           if (SecureAccesser.isSuccess(ofs, this)) {
               sc = (StockCell) ofs.getReturnedValue();
               if (sc != null) {
                   return sc;
               }
           }
       }
      return null;
   }

   /**
    * Enables each entrance whose "enabledOnlyFor" property is absent or contains the type as a
    * substring, and disables the rest. If a disabled button was selected, selection moves to the
    * first enabled one: with A limited to "入库" and B unrestricted, choosing "转库" disables A and,
    * if A was selected, selects B.
    */
   private void setEntrancesState(String txt) {
      if (cbEntrance == null) return;
      boolean selTggld = false;
      AbstractButton enableFirstOne = null;
      for (Enumeration e = this.cbEntrance.entrancesGroup.getElements(); e
         .hasMoreElements();) {
         AbstractButton b = (AbstractButton) e.nextElement();
         String appliesTo = (String) b.getClientProperty("enabledOnlyFor");
         if (appliesTo != null && appliesTo.indexOf(txt) < 0) {
            if (b.isEnabled()) {
               b.setEnabled(false);
               if (b.isSelected()) {
                  b.setSelected(false);
                  selTggld = true;
               }
            }
         } else {
            if (!b.isEnabled()) b.setEnabled(true);
            if (enableFirstOne == null) enableFirstOne = b;
         }
      }
      if (selTggld && enableFirstOne != null)
         enableFirstOne.setSelected(true);
   }

   /**
    * Keeps one picker's columns and layers consistent with its line: a line change rebuilds
    * columns, and a column change rebuilds layers. It listens to the line and column combos only,
    * while the layer combo carries the outer form's listener.
    */
   class LineItemListener implements ItemListener {
      JComboBox cbLine;
      JComboBox cbColumn;
      JComboBox cbLayer;
      LineItemListener(JComboBox cbLine, JComboBox cbColumn, JComboBox cbLayer) {
         this.cbLine = cbLine;
         this.cbColumn = cbColumn;
         this.cbLayer = cbLayer;
         cbLine.addItemListener(this);
         cbColumn.addItemListener(this);
      }

      @Override
      public void itemStateChanged(ItemEvent e) {
         if (e.getStateChange() == ItemEvent.SELECTED) {
            // Any SELECTED event not from the column combo comes from the line combo, so its item
            // is the new Line.
            if (e.getSource() != cbColumn) selectLine((Line) e.getItem());
            else {
               selectColumn((Line) cbLine.getSelectedItem(),
                  (Integer) e.getItem());
            }
         }
      }

      /**
       * Offers only columns in the line's index range that have at least one non-excluded layer.
       * With columns 1 to 3 and every layer of column 2 excluded, the list is [1, 3]. The listener
       * is detached while the model is swapped and re-added at the end.
       */
      private void selectLine(Line line) {
         Vector<Integer> cs = new Vector<Integer>();
         for (int i = line.getIndexStartColumn(); i <= line
               .getIndexEndColumn(); ++i) {
            Integer col = new Integer(i);
            if (getAvailableLayers(line, col).size() > 0)
               cs.addElement(col);
         }
         
         // Position of the previous column in the new list, or -1. Only a position above 0 is
         // re-selected; otherwise the new model keeps its first entry selected.
         int selIndex = cs.indexOf((Integer) cbColumn.getSelectedItem());
         cbColumn.removeItemListener(this);
         cbColumn.setModel(new DefaultComboBoxModel<Integer>(cs));
         if (selIndex > 0) cbColumn.setSelectedIndex(selIndex);
         if (cbColumn instanceof IndexComboBox) {
            ((IndexComboBox) cbColumn).setShowInputTextOnePopupMenu(cs
               .size() >= 10);
         }
         this.selectColumn(line, (Integer) cbColumn.getSelectedItem());

         cbColumn.addItemListener(this);
         cbColumn.setMaximumRowCount(cs.size() > 20 ? 20 : cs.size());
      }

      /**
       * Replaces the layer list with the available layers for the column. When an earlier layer is
       * carried over, the form's listener is removed for setModel and re-added before that layer
       * is re-selected, so the selection reaches itemStateChanged.
       */
      private void selectColumn(Line line, Integer col) {
         Integer layer = (Integer) cbLayer.getSelectedItem();
         Vector<Integer> layers = getAvailableLayers(line, col);
         int selIndex = layers.indexOf(layer);
         if (selIndex > 0) cbLayer.removeItemListener(CopyOfInstCreator.this);
         cbLayer.setModel(new DefaultComboBoxModel<Integer>(layers));
         if (selIndex > 0) {
            cbLayer.addItemListener(CopyOfInstCreator.this);
            cbLayer.setSelectedIndex(selIndex);
         }
         if (cbLayer instanceof IndexComboBox) {
            ((IndexComboBox) cbLayer)
               .setShowInputTextOnePopupMenu(cbLayer.getItemCount() >= 10);
         }
         cbLayer.setMaximumRowCount(layers.size() > 20 ? 20 : layers.size());
      }

      /**
       * Lists layers 1 to cntLayer, skipping those whose "column.layer" key matches the line's
       * excludeCells via StringMatch, for example "4.2" for column 4 layer 2. A line with no
       * exclusions yields every layer.
       */
      private Vector<Integer> getAvailableLayers(Line line, Integer col) {
         StringMatch excludeLayerMatch = null;
         char[] excludeCells = line.getExcludeCells();
         if (excludeCells != null) excludeLayerMatch = new StringMatch(excludeCells, true, true);
         Vector<Integer> layers = new Vector<Integer>();
         for (int j = 1; j <= line.getCntLayer(); ++j) {
            if (excludeLayerMatch == null || !excludeLayerMatch.multiMatchingString((col.toString()+ "." +j).toCharArray())) {
               layers.addElement(new Integer(j));
            }
         }
         return layers;
      }
   }

   /**
    * Null when the stock root defines no entrances; every use checks for that.
    */
   private EntrancesPane cbEntrance;
   private CellNoPane cnpOut;
   private CellNoPane cnpIn;
   private JTextComponent txtRemark;
   /**
    * The pallet field exists only with a 托盘有条码 element, and the check box below only with
    * layersHeightDifferent.
    */
   private JTextComponent txtPalletNo;
   private JTextComponent txt空盘数;
   private JCheckBox chkSecureCheck;
   private JCheckBox chkDpj;
   /**
    * Holds the type buttons; its selection supplies a new instruction's type in getNewData.
    */
   private final ButtonGroup bgType;
   {
      bgType = new ButtonGroup();
   }

   private final Element stockRoot;

   /**
    * Shows one radio button per named entrance in a grid and re-publishes their item events as
    * events from the pane itself, with the entrance name as item, so the form can treat it like a
    * combo box.
    */
   class EntrancesPane extends JPanel implements ItemListener, ItemSelectable {

      // never null, created when the pane is constructed
      private final ButtonGroup entrancesGroup;
      {
         entrancesGroup = new ButtonGroup();
      }

      /**
       * Places entries left to right, advancing gridx by each colspan and wrapping once it reaches
       * columns; with 3 columns and colspans 2, 1, 1, the first two fill row 0 and the third
       * starts row 1. An empty name becomes horizontal glue, and the first named entrance starts
       * selected.
       */
      EntrancesPane(List<Element> entrances, int rows, int columns) {
         super(new GridBagLayout());
         this.setBackground(super.getBackground().darker());
         GridBagConstraints constr = new GridBagConstraints();
         constr.fill = GridBagConstraints.HORIZONTAL;
         constr.weightx = 1.0 / columns;
         constr.gridx = 0;
         constr.gridy = 0;
         Iterator<Element> itr = entrances.iterator();
         boolean selectFirst = true;
         while (itr.hasNext()) {
            Element ent = itr.next();
            String eName = ent.getAttributeValue("name");
            String colSpan = ent.getAttributeValue("colspan");
            if (colSpan != null && colSpan.length() > 0) {
               constr.gridwidth = Integer.parseInt(colSpan);
            } else if (constr.gridwidth != 1) constr.gridwidth = 1;
            if (eName.length() > 0) {
               AbstractButton b = new JRadioButton(eName, selectFirst);
               selectFirst = false;
               b.setActionCommand(eName);
               String appliesTo = ent.getAttributeValue("enabledOnlyFor");
               if (appliesTo != null) {
                  b.putClientProperty("enabledOnlyFor", appliesTo);
               }
               entrancesGroup.add(b);
               b.addItemListener(this);
               this.add(b, constr);
            } else {
               this.add(Box.createHorizontalGlue(), constr);
            }
            if ((constr.gridx += constr.gridwidth) >= columns) {
               constr.gridy++;
               constr.gridx = 0;
            }
         }
      }

      /**
       * Selects the button whose action command equals cbCode; a code matching no button selects
       * nothing new.
       */
      public void setSelectedItem(Object cbCode) {
         for (Enumeration<AbstractButton> e1 = entrancesGroup.getElements(); e1
            .hasMoreElements();) {
            AbstractButton b = e1.nextElement();
            if (b.getActionCommand().equals(cbCode)) {
               b.setSelected(true);
               break;
            } else if (b.isSelected()) b.setSelected(false);
         }

      }

      /**
       * Expects a selected button, since ButtonGroup.getSelection returns null when none is.
       */
      public Object getSelectedItem() {
         return entrancesGroup.getSelection().getActionCommand();
      }

      /**
       * Passes the state to every child, so the buttons and glue follow the pane.
       */
      @Override
      public void setEnabled(boolean b) {
         super.setEnabled(b);
         for (int i = this.getComponentCount() - 1; i >= 0; --i)
            this.getComponent(i).setEnabled(b);
      }

      @Override
      public void itemStateChanged(ItemEvent e)
      {
         // Scans listener pairs from the end and builds one report lazily, shared by all
         // ItemListeners; both SELECTED and DESELECTED changes are forwarded.
         Object[] list = this.listenerList.getListenerList();
         ItemEvent report = null;
         for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == ItemListener.class) {
               if (report == null) {
                  String cmd = ((AbstractButton) e.getSource())
                     .getActionCommand();
                  report = new ItemEvent(this, ItemEvent.ITEM_FIRST, cmd, e.getStateChange());// 以出入库口名称上报
               }
               ((ItemListener) list[i + 1]).itemStateChanged(report);
            }
         }

      }

      @Override
      public Object[] getSelectedObjects() {
         // Wraps getSelectedItem, so it also needs a selected button.
         Object[] result = new Object[1];
         result[0] = this.getSelectedItem();
         return result;
      }

      @Override
      public void addItemListener(ItemListener il) {
         // Kept in JComponent's listenerList, where itemStateChanged above finds them.
         listenerList.add(ItemListener.class, il);
      }

      @Override
      public void removeItemListener(ItemListener il) {
         listenerList.remove(ItemListener.class, il);
      }

      @Override
      public void requestFocus() {
         for (Enumeration<AbstractButton> e1 = entrancesGroup.getElements(); e1
            .hasMoreElements();) {
            AbstractButton b = e1.nextElement();
            if (b.isSelected()) {
               b.requestFocus();
               break;
            }
         }
      }

   }
}
