/*
 * Draws a storage layout in a vertical split pane and lets the user inspect and edit single
 * storage cells. loadData fetches a Stock, creates the top Store pane on first use and builds one
 * side-view Line per entry in the stock's Pxx text. Selecting a Line fetches its cells from the
 * server, groups them into Columns and shows a face-view copy of the Line in the lower
 * lineRenderer. Selecting a Cell refreshes its StockCell through updateCell, and double-clicks
 * open either the IUPane editor dialog or the CellCompare table. The popup, the editor pane and
 * the dialog live in fields of the outer panel and are reused by every Line.
 */
package com.ralvolor.wcs.client;

import com.ralvolor.mcs.client.DblClkToEnableLnr;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.graphics.DoublePoint;
import com.solrinix.graphics.ShapeMaker;
import com.solrinix.graphics.line.ShapePane;
import com.solrinix.stock.Stock;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Outer panel whose fields are shared by all inner classes: Lines, Columns and Cells paint into
 * lineRenderer and reuse the one popup, dialog and editor kept here.
 */
public class CellStatusPane extends JPanel {
    static final Border SIDE_BORDER = new TitledBorder("左视图");
    static final Border FACE_BORDER = new TitledBorder("正视图");
    /**
     * Created lazily by getCellEditor and reinitialised for each cell that is edited.
     */
    private IUPane iuPane;
    /**
     * Stays null until the first loadData call that gets a non-null Stock; only then is it placed
     * as the top component of the split pane.
     */
    private Store storeRenderer;
    /**
     * Lower pane: every path that fills it first removes all shape makers and then adds at most
     * one face-view Line.
     */
    private final ShapePane lineRenderer = new ShapePane();

    /**
     * Also sets the fixed origin of facialMakerBounds, and MARGIN/5 (2 in integer division) is the
     * narrowest slot that resetShapeBounds gives a line.
     */
    private static final int MARGIN = 10;

    /**
     * Created on the first context-menu request by either view and emptied with removeAll before
     * each reuse, so only one detail popup exists at a time.
     */
    private JPopupMenu pop;
    private JLabel lblDetail;

    private final JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    /**
     * Built on the first double-click that yields an editor and reused afterwards; only its
     * content pane is swapped.
     */
    private JDialog d;
    /**
     * When true, drawFace places the last column leftmost and the first column rightmost.
     */
    private final boolean revertPaintColumns;

    public CellStatusPane(boolean revertPaintColumns) {
        // jbInit does not read revertPaintColumns, which is only consulted at paint time, so
        // building the layout before the final field is assigned is harmless.
        jbInit();
        this.revertPaintColumns = revertPaintColumns;
    }

    private void jbInit() {
        setLayout(new BorderLayout());
        add(sp);
        // Only the lower pane is set here; the top pane is added by loadData once stock data has
        // arrived.
        sp.setBottomComponent(lineRenderer);
        lineRenderer.setPreferredSize(new Dimension(900,100));

        sp.setDividerLocation(100);
        sp.setPreferredSize(new Dimension(900,400));
        lineRenderer.setForeground(Color.white);
        lineRenderer.setBackground(Color.gray.brighter());
        lineRenderer.setBorder(FACE_BORDER);
    }

    /**
     * <p>ShapePane 选中显示区                                 <br>
     * en_US: The left-side view.
     */
    class Store extends ShapePane {

        /**
         * Preferred size is a quarter of the screen in each direction, e.g. a 1920x1080 screen
         * gives 480x270.
         */
        Store() {
            Dimension screenSize = getToolkit().getScreenSize();
            setPreferredSize(new Dimension((int)(screenSize.width*0.25f),
                                           (int)(screenSize.height*0.25f)));
        }

        /**
         * Line ranges depend on the pane size, so they are recomputed only when lines exist and
         * the bounds actually changed.
         */
        public void setBounds(int x, int y, int width, int height) {
            Rectangle bounds = getBounds();
            super.setBounds(x, y, width, height);
            if (getShapeMakerCnt() > 0   &&   !bounds.equals(getBounds())) {
                resetShapeBounds();
            }
        }

        /**
         * zv_US: Initializes the store and builds the shape list.
         * @param stock 存储器库位的物理组织结构和状态信息类。.
         */
        public void loadLines(Stock stock) {
            // Clears the old lines, parses the new ones, then marks the inner lines as joined and
            // repaints.
            removeAllShapeMakers();
            final int lineCount = loadLinesImpl(stock);
            int lastJoinIndex = lineCount-1 - (lineCount%2);
            for (int i = 0; i < lineCount; i++) {   // test for join
                Line line = (Line)getShapeMaker(i);
                line.setJoin(i > 0  &&  i < lastJoinIndex);
            }
            repaint();
        }

        /**
         * Parses the stock's Pxx text into Lines and returns how many it added; a null stock or
         * null Pxx yields 0 lines and leaves the pane empty.
         */
        protected int loadLinesImpl(Stock stock) {
            final int lineCount;
            if (stock == null  ||  stock.getPxx() == null) {    //不需要制程线的存储器
                lineCount = 0;
            }
            else {  //需要制程线的存储器
                // Both ';' and space separate tokens; each token is split at its first '=' into
                // the line serial and a part whose text after '*' is parsed as the layer count,
                // e.g. "A1=x*12" gives serial "A1" and 12 layers.
                StringTokenizer st = new StringTokenizer(stock.getPxx(), "; ");
                int lineCnt = 0;
                while (st.hasMoreTokens()) {
                    ++lineCnt;
                    final String s = st.nextToken();
                    int idx = s.indexOf('=');     //M11=#1*12排
                    Line line = createLine(s.substring(0, idx));
                    String d = s.substring(idx+1);  //#1*12排
                    idx = d.indexOf('*');
                    line.layerCnt = Integer.parseInt(d.substring(idx+1));
                    // lineCnt is already incremented, so the 1st, 3rd, 5th... tokens become
                    // left-side lines and sides alternate.
                    line.setLeftSide(lineCnt%2 == 1);
                    addShapeMaker(line);
                }
                // Ranges are computed only when at least one line was added.
                if (lineCnt > 0) {
                    resetShapeBounds();
                }
                lineCount = lineCnt;
            }
            return lineCount;
        }

        /**
         * Factory hook, so a subclass can supply its own Line type.
         */
        protected Line createLine(String serialNo) {
            return new Line(serialNo);
        }

        protected void resetShapeBounds() { //zv_US: Reset each ShapeMaker's bounds.
            Border border = getBorder();
            int x, y, width, height;
            x = y = 0;
            width = getWidth();
            height = getHeight();
            if (border != null) {
                Insets insets = border.getBorderInsets(this);
                x += insets.left;
                y += insets.top;
                width -= insets.left + insets.right;
                height -= insets.top + insets.bottom;
            }   // endif (border != null)

            int shapeMakerCnt = getShapeMakerCnt();
            // A negative height means the pane is too small for its border; zero lines would
            // divide by zero below.
            if (height < 0  ||  shapeMakerCnt <= 0) {
                return;
            }
            int dw = width/(shapeMakerCnt+(shapeMakerCnt>>1));
            // Keeps slots at least 2 pixels wide even when there are more lines than pixels.
            if (dw < MARGIN/5) {
                dw = MARGIN/5;
            }
            int w = dw;
            int cellX = x; 
            for (int i = 0; i < shapeMakerCnt; i++) {
                if (i%2 != 0) {
                    cellX += dw;
                }
                getShapeMaker(i).setRange(new Rectangle(cellX, y, w, height));
                cellX += w;
            }
        }

        /**
         * mode is the index of the newly selected line, or -1 when the selection was cleared. Only
         * when the superclass reports a change are the line's cells fetched and its face view put
         * into the lower pane.
         */
        protected boolean setSelectedShape(int mode, int x) {
            boolean sw = super.setSelectedShape(mode, x);
            if (sw) {
                final boolean idx = mode != -1;
                Line line = idx ? (Line)getShapeMaker(mode) : null;
                if (line != null) {
                    // Refetches on every selection change so the face view shows the server's
                    // current state; setCells also drops the cached face Line and columns.
                    line.setCells(getLineCells("", line.serialNo));
                }
                setLineMaker(lineRenderer, idx ? line.getFace() : null);
            }
            return sw;
        }

        /**
         * Setting the owner to the lower pane makes later repaints of this face Line and its cells
         * go to that pane.
         */
        private void setLineMaker(ShapePane lineRenderer, Line line) {
            lineRenderer.removeAllShapeMakers();
            if (line != null) {
                line.setOwner(lineRenderer);
                lineRenderer.addShapeMaker(line);
            }
            lineRenderer.repaint();
        }
    }

    /**
     * One storage line, drawn as a side-view ladder of layers (PLAT_VIEW) in the Store or as
     * columns of cells (FACE_VIEW) in the lower pane; getFace derives the second form from the
     * first.
     */
    class Line extends ShapeMaker {
        /** zh_CN: 本视图.  en_US: plat view. */
        public static final byte PLAT_VIEW = 0;
        /** zh_CN: 正视图.  en_US: face view. */
        public static final byte FACE_VIEW = 1;
        /** zh_CN: 本模型最小比例.  en_US: least scale. */
        public static final int MIN = 2;
        /** zh_CN: 缩放因子.  en_US: zoom factor. */
        public static final int TIMES = 1;

        /**
         * PLAT_VIEW from the initializer; getFace and setDirection are the ways shown here to
         * switch it.
         */
        private byte direction;
        private final String serialNo;
        /**
         * Holds Cell objects built by getLineCells and is null until the line has been selected
         * once.
         */
        protected List cells;   // 默认是已列分列好的，正视图者直接显示
        /**
         * Built lazily by getCellsByColumn, cleared by setCells; each Column holds a subList view
         * of cells.
         */
        protected List<Column> columns;   // 是cells用列序号分列
        private boolean leftSide;
        private boolean join;
        /**
         * The single cell highlighted by click, kept so the previous one can be deselected.
         */
        private transient Cell selectedCell;
        /**
         * Cached by getFace and reset to null by setCells.
         */
        transient Line facialLine;      // 正视图
        /**
         * Parsed from Pxx and defaulting to 1; drawSide draws this many rungs and drawFace passes
         * it to each Column to split its height.
         */
        int layerCnt;
        /**
         * Only its size changes, to the inner size of the lower pane, on each drawFace call.
         */
        private final Rectangle facialMakerBounds = new Rectangle(MARGIN, MARGIN, 0, 0);  // 绘图区域实际大小

        {
            // Runs before the constructor body, so every Line starts in side view, unjoined, with
            // one layer.
            direction = PLAT_VIEW;join = false;layerCnt=1; }
        Line(String serialNo) {
            this.serialNo = serialNo;
            setMovable(false);
        }

        public String getSerialNo() {return serialNo;}

        public void setDirection(byte direction) {
            this.direction = direction;
        }

        public byte getDirection() {
            return direction;
        }

        /**
         * Null point gives no menu; a face view shows details of the cell under the point, a side
         * view shows a count summary.
         */
        public JPopupMenu getContextMenu(Point pnt) {
            return pnt != null ? direction == FACE_VIEW ? getContextMenuOnCell(pnt) : getContextMenuOnLine(pnt) : null;
        }

        /**
         * Returns null when no cell is under the point or the cell has no detail text; otherwise
         * the shared popup holds one label, wrapped in a scroll pane when its preferred size
         * exceeds 700x400.
         */
        private JPopupMenu getContextMenuOnCell(Point pnt) {
            Cell cell = getCell(pnt);
            if (cell == null) {
                return null;
            }
            if (!cell.isSelected()) {
                // getDetail returns null for an unselected cell, so the cell is selected first;
                // selecting also refreshes its data through updateCell.
                click(pnt);
            }
            if (cell.getDetail() == null) {
                return null;
            }
            // The info background is applied only when the popup is first created here, not when
            // getContextMenuOnLine created it.
            if (pop == null) {
                pop = new JPopupMenu();
                lblDetail = new JLabel();
                lblDetail.setBackground(SystemColor.info);
            }
            else {
                pop.removeAll();
            }
            lblDetail.setText(cell.getDetail());
            Dimension size = lblDetail.getPreferredSize(), localSize = size.getSize();
            // Caps the visible size, e.g. a 900x200 label becomes 700x200; any difference from the
            // preferred size means a scroll pane is needed.
            localSize.setSize(Math.min(700, size.width), Math.min(400, size.height));
            boolean needHasBar = !size.equals(localSize);
            if (needHasBar) {
                JScrollPane sp = new JScrollPane(lblDetail);
                pop.add(sp);
                sp.getViewport().setPreferredSize(localSize);
            }
            else {
                pop.add(lblDetail);
            }
            pop.pack();
            return pop;
        }

        /**
         * Side-view menu: the shared label shows the HTML summary from getCellsInfo, which is null
         * while the line's cells have not been fetched.
         */
        private JPopupMenu getContextMenuOnLine(Point pnt) {
            if (pop == null) {
                pop = new JPopupMenu();
                lblDetail = new JLabel();
            }
            else {
                pop.removeAll();
            }
            lblDetail.setText(getCellsInfo());
            pop.add(lblDetail);
            pop.pack();
            return pop;
        }

        /**
         * Counts all entries and those whose getZyl() is exactly 0, returning them as a two-row
         * HTML table.
         */
        private String getCellsInfo() {
            List list = cells;
            if (list == null) {
                return null;
            }
            int size = list.size();
            int zeroCnt = 0;
            for (int i = 0; i < size; i++) {
                Object o = list.get(i);
                // Entries may be Cell wrappers or bare StockCells; both are reduced to the
                // StockCell.
                StockCell sc = o instanceof Cell ? ((Cell)o).getStockCell() : (StockCell)o;
                if (sc.getZyl() == 0) {
                    ++zeroCnt;
                }
            }
            StringBuffer buf = new StringBuffer("<HTML>");
            buf.append("<TABLE border=1>");
            buf.append("<TR><TD>").append("总库位数").append("</TD><TD>").append(size).append("</TD></TR>");
            buf.append("<TR><TD>").append("空库位数").append("</TD><TD>").append(zeroCnt).append("</TD></TR>");
            return buf.toString();
        }

        /**
         * Shape outlines are not used; all drawing happens in paint.
         */
        public Shape makeShape(DoublePoint[] ignored) {return null;}

        public void paint(Graphics2D g) {
            switch (direction) {
                case PLAT_VIEW:
                    drawSide(g);
                    break;
                case FACE_VIEW:
                    drawFace(g);
                    break;
            }
        }

        /**
         * The band above a one-line caption is split into layerCnt rungs of dh pixels (at least
         * MIN). Example: range height 130 and font height 14 give lw 116; with 4 layers dh is 29,
         * so even layers get numbers in a 14.5-point font.
         */
        protected void drawSide(Graphics2D g) {
            Rectangle r = getRange();
            int lineCount = layerCnt;
            int lw = r.height - g.getFontMetrics().getHeight();
            if (lineCount == 0  ||  lw <= 0) {
                return;
            }
            float dh = 1.0f*lw/lineCount;
            if (dh < MIN) {
                dh = MIN;
            }
            int x1 = r.x;
            int x2 = x1 + r.width;
            float y2;
            y2 = r.y + lw;
            float fontAscentHalf = 0.0f;
            if (isSelected()) {
                Color color = g.getColor();
                g.setColor(Color.yellow);
                g.fillRect(r.x, r.y, r.width + 1, lw + 1);
                g.setColor(color);
            }
            String s = toString();
            FontMetrics fm1 = g.getFontMetrics();
            // Shift binds weaker than addition, so this is (x1 + x2 - width)/2, centring the
            // caption between x1 and x2.
            g.drawString(s, x1 + x2 - fm1.stringWidth(s) >>1,
                         y2 + fm1.getAscent());

            Font oldFont = g.getFont();
            FontMetrics fm2 = null;
            // Layer numbers are drawn only when a rung is at least 16 pixels tall, using a font
            // half the rung height.
            if (dh >= 16.0f) {   // label with the serial numbers of layer
                g.setFont(oldFont.deriveFont(dh/2));
                fm2 = g.getFontMetrics();
                fontAscentHalf = (dh + fm2.getAscent() - fm2.getDescent())/2;
            }
            for (int i = 1; i <= lineCount; i++) {
                g.drawLine(x1, (int)y2, x2, (int)y2);
                y2 -= dh;
                // Only even layers are numbered; y2 has just moved to the rung's top edge and
                // fontAscentHalf centres the text inside that rung.
                if (fm2 != null  &&  (i&1) == 0) {
                    String numberSn = String.valueOf(i);
                    g.drawString(numberSn, x1 + x2 - fm2.stringWidth(numberSn) >>1,
                                 y2 + fontAscentHalf);
                }
            }
            g.setFont(oldFont);
            // A 2-pixel bar marks the line's left edge for left-side lines and its right edge
            // otherwise.
            g.fillRect(isLeftSide() ? x1 : x2 - 1, r.y, 2, lw + 5);
            g.drawLine(x1, (int)y2, x2, (int)y2);
        }

        /**
         * Ignores the range it was given and lays out over the lower pane's inner area instead,
         * overwriting range. Columns get equal widths and the remainder pixels go one each to the
         * first columns painted: width 103 with 4 columns gives dx 25, dxx 3, so widths 26, 26,
         * 26, 25.
         */
        protected void drawFace(Graphics2D g) {
            int cnt = getColumnCount();
            if (cnt <= 0) {
                return;
            }
            int x = 0, y = 0;    //保留绘图区的边框
            int w = lineRenderer.getWidth(), h = lineRenderer.getHeight();
            Border border = lineRenderer.getBorder();
            if (border != null) {
                Insets insets = border.getBorderInsets(lineRenderer);
                x += insets.left;
                y += insets.top;
                w -= insets.left + insets.right;
                h -= insets.top + insets.bottom;
            }   // endif (border != null)
            Rectangle range = this.range = new Rectangle(x, y, w, h);  //不绘入图框内
            facialMakerBounds.setSize(w, h);
            int dx = range.width/cnt;
            // Columns narrower than MIN pixels are not drawn at all.
            if (dx < MIN) {
                return;
            }
            int dxx = range.width%cnt;
            // The rectangle is taller than the area by one font height; Column.paint reserves
            // caption space at its bottom from this height.
            Rectangle rr = new Rectangle(range.x, range.y, 0,
                                         range.height + g.getFontMetrics().getHeight());
            // Columns outside the clip are skipped, so their ranges and cell bounds keep whatever
            // the last paint that reached them set.
            Rectangle clip = g.getClipBounds();
            if (CellStatusPane.this.revertPaintColumns) {   // paint columns in reverse order
                for (int i = cnt-1; i >= 0; i--) {
                    int width = dx;
                    if (dxx > 0) {
                        dxx--;
                        width++;
                    }
                    rr.width = width;
                    Column column = getColumn(i);
                    if (clip.intersects(rr)) {
                        // Columns are created with layerCnt 1, so the line's value is pushed in
                        // before every paint.
                        column.layerCnt = layerCnt;
                        column.setRange(rr);
                        column.setOwner(getOwner());
                        column.paint(g);
                    }
                    rr.x += width;
                }   // endfor (int i = cnt-1; i >= 0; i--)
            }
            else {
                for (int i = 0; i < cnt; i++) {
                    int width = dx;
                    if (dxx > 0) {
                        dxx--;
                        width++;
                    }
                    rr.width = width;
                    Column column = getColumn(i);
                    if (clip.intersects(rr)) {
                        column.layerCnt = layerCnt;
                        column.setRange(rr);
                        column.setOwner(getOwner());
                        column.paint(g);
                    }
                    rr.x += width;
                }   // endfor (int i = 0; i < cnt; i++)
            }
        }

        /**
         * Clearing the face and column caches makes the next getFace or getColumn rebuild from the
         * new list.
         */
        protected void setCells(List cells) {
            this.cells = cells;
            facialLine = null;
            columns = null;
        }

        /**
         * In face view, selects the cell under the point and shows the shared editor dialog for
         * it; in side view, requests comparison data for this line and shows it in a CellCompare
         * dialog.
         */
        public void doubleClick(Point pnt) {
            super.doubleClick(pnt);
            EditPaneRoot iuPane = null;
            if (direction == FACE_VIEW) {
                Cell cell = getCell(pnt);
                if (cell == null) {
                    return;
                }
                if (!cell.isSelected()) {
                    click(pnt);
                }
                StockCell sc = cell.getStockCell();
                iuPane = getCellEditor(null, sc);
                if (iuPane != null) {
                    if (d == null) {
                        // Created once with the given title and reused; later calls only swap in
                        // the freshly initialised editor.
                        d = ZCFixPanel.createDialog(getOwner(), "库位状态信息", true);
                    }
                    d.setContentPane(iuPane);
                    d.pack();
                    d.setLocation(ShapePane.getLocationRelativeTo(d, getOwner(), pnt));
                    d.setVisible(true);
                    if (cell != null) {
                        // Repaints just the cell's area so any change saved in the dialog becomes
                        // visible.
                        cell.repaint(0L);
                    }
                    else if (sc.getSbh() != null) {     //zh_US: 如果停止锁定，刷新DisplayPane
                        setCells(getLineCells(null, this.serialNo));
                        lineRenderer.removeAllShapeMakers();
                        lineRenderer.addShapeMaker(getFace());
                        lineRenderer.repaint();
                    }
                }
            } //end if (direction == FACE_VIEW)
            else {
                String lineNo = this.serialNo;
                // The reply value is cast to a Vector and used directly as the rows of the
                // comparison table.
                ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 46, lineNo);
                if (SecureAccesser.isSuccess(ofs, getOwner())) {
                    ZCFixPanel.showWithDialog(getOwner(), "库位状态比对", true,
                                              new CellCompare(lineNo, (Vector)ofs.getReturnedValue()));
                }
            }
        }

        /**
         * With no cells or in side view the whole line is selected. In face view the selection
         * moves from the previous cell to the one under the point, and clicking where no cell is
         * clears it.
         */
        public synchronized void click(Point pnt) {
            if (cells == null  ||  direction == PLAT_VIEW) {
                setSelected(true);
            }
            else {

                Cell cell = this.selectedCell;
                Cell c = getCell(pnt);
                if (c != cell) {
                    if (cell != null) {
                        cell.setSelected(false);
                    }
                    if (c != null) {
                        c.setSelected(true);
                    }
                }
                this.selectedCell = c;
            }
        }

        public void setJoin(boolean join) {
            this.join = join;
        }

        public boolean isJoin() {
            return join;
        }

        public void setLeftSide(boolean leftSide) {
            this.leftSide = leftSide;
        }

        public boolean isLeftSide() {
            return leftSide;
        }

        /**
         * Builds the face copy once and caches it until setCells; the copy shares this line's
         * cells list and its current columns, which may still be null and then get built on the
         * copy.
         */
        protected Line getFace() {
            Line line = facialLine;
            if (line == null) {
                line = new Line(serialNo);
                line.setCells(cells);
                line.columns = columns;
                line.direction = FACE_VIEW;
                line.setLeftSide(isLeftSide());
                line.setJoin(isJoin());
                line.layerCnt = layerCnt;
                facialLine = line;
            }
            return line;
        }

        public final int getColumnCount() {
            return getCellsByColumn().size();
        }

        public Column getColumn(int colum) {
            return (Column)getCellsByColumn().get(colum);
        }

        /**
         * Splits cells into runs of consecutive entries with the same getColumn() value and caches
         * the result, an empty list included. Cells must arrive grouped by column: values
         * A,A,B,B,B,A give three groups A, B, A rather than two.
         */
        private List getCellsByColumn() {
            List columns = this.columns;
            if (columns != null) {
                return columns;
            }
            this.columns = columns = new ArrayList();
            final int size = cells != null ? cells.size() : 0;
            if (size == 0) {
                return columns;
            }
            String curColumn = null;
            int sp = 0;
            for (int i = 0; i < size; i++) {
                Cell cell = (Cell)cells.get(i);
                String column = cell.getStockCell().getColumn();
                if (!column.equals(curColumn)) {
                    if (i > 0) {
                        // Each group is a subList view over cells, not a copy.
                        columns.add(new Column(curColumn, cells.subList(sp, i)));
                        sp = i;
                    }
                    curColumn = column;
                }
            }
            if (curColumn != null) {
                columns.add(new Column(curColumn, cells.subList(sp, size)));
            }
            return columns;
        }

        /**
         * Reads the cached columns field directly, so it relies on getCellsByColumn having run, as
         * drawFace does through getColumnCount.
         */
        protected Cell getCell(Point pnt) {
            List list = this.columns;
            for (int i = 0; i < list.size(); i++) {
                Column column = (Column)list.get(i);
                if (column.contains(pnt)) {
                    return column.getCellOn(pnt);
                }
            }
            return null;
        }

        /**
         * Tooltips exist only in face view and show the hovered cell's getKwbh; the switch falls
         * through to null elsewhere.
         */
        public String getToolTipText(Point pnt) {
            switch (direction) {
                case FACE_VIEW: {
                    Cell cell = getCell(pnt);
                    if (cell != null) {
                        return cell.getStockCell().getKwbh();
                    }
                }
            }
            return null;
        }

        /**
         * Caption drawn under the side view.
         */
        public String toString() {
            return serialNo.concat("排");
        }
    } //end class Line

    /**
     * One column of a face view: paints a caption below a frame and places each of its cells at a
     * height given by the cell's layer number.
     */
    class Column extends ShapeMaker {
        private final String serialNo;
        private List cells;
        protected int layerCnt;
        {layerCnt=1;}

        Column(String serialNo) {this(serialNo, null);}
        Column(String serialNo, List cells) {
            this.serialNo = serialNo;
            setCells(cells);
        }

        List getCells() {return this.cells;}

        int getLayerCnt() {return layerCnt;}

        /**
         * Linear search returning the first cell whose last painted bounds contain the point.
         */
        Cell getCellOn(Point loc) {
            int cnt = cells.size();
            for (int i = 0; i < cnt; i++) {
                Cell cell = (Cell)cells.get(i);
                if (cell.contains(loc)) {
                    return cell;
                }
            }
            return null;
        }

        void setCells(List cells) {
            this.cells = cells;
        }

        public Shape makeShape(DoublePoint[] addi) {return null;}

        /**
         * The caption is drawn horizontally centred when it fits, else rotated 90 degrees along
         * the right edge, and h is reduced by the space it uses. Cells are then stacked upward by
         * layer: with h 100 and 4 layers dh is 25, and layer 1 spans from the bottom up to 25
         * pixels above it.
         */
        public void paint(Graphics2D g) {
            Rectangle r = this.range;
            float x = r.x, y = r.y, w = r.width, h = r.height;
            FontMetrics fm = g.getFontMetrics();
            int fontHeight = fm.getHeight();
            String s = toString();
            int stringWidth = fm.stringWidth(s);
            AffineTransform aft = g.getTransform();
            // The caption is too wide when it exceeds the column width less the font leading.
            if (stringWidth > w - fm.getLeading()) { // too wide: draw the caption rotated
                int tempW = fontHeight;//keeping margin
                h -= stringWidth;
                g.translate(x + (w - tempW), y + h - fm.getDescent() - fm.getLeading());
                g.rotate(Math.toRadians(90.0d), stringWidth/2, 0.0d);
            }
            else {                  //using the FontMetrics for centralization
                h -= fontHeight;
                g.translate(x + (w - stringWidth)/2, y + h);
            }
            g.setColor(Color.black);
            g.drawString(s, 0, 0);
            // The original transform is restored before cells are placed, so cell bounds stay in
            // unrotated pane coordinates.
            g.setTransform(aft);

            h -= fm.getAscent();
            x += 1;
            y += 1;
            g.draw(new Rectangle2D.Float(r.x, r.y, r.width - 1, h - 2));
            int cnt = cells.size();
            Cell cell;
            w -= 3;
            h -= 3;
            float dh = h/layerCnt;
            y += h;
            Rectangle clip = g.getClipBounds();
            for (int i = 0; i < cnt; i++) {
                cell = (Cell)cells.get(i);
                // Layer L occupies the band from L*dh to (L-1)*dh above the bottom edge.
                float temp = y - (Integer.parseInt(cell.getStockCell().getLayer()))*dh;
                // Cells outside the clip keep their previous bounds.
                if (!clip.intersects(x, temp, w, dh)) {
                    continue;
                }
                cell.setBounds(x, temp, w,
                               dh);
                // Owner is set on every paint so Cell.repaint can target the pane the cell was
                // drawn in.
                cell.setOwner(getOwner());
                cell.paint(g);
            }
        }

        public String toString() {
            return serialNo;
        }
    } // end class Column

    /**
     * Wraps one StockCell with the bounds it was last painted in and its selection flag.
     */
    class Cell {
        private final StockCell stockCell;
        private final Rectangle bounds;
        private boolean selected;
        private transient Object info;         //zh_CN: 触发段的鼠标点击可能涉及到多个库位.
        private transient JComponent owner;

        static final String LOCKED_STRING = "锁定";

        {bounds = new Rectangle(0, 0, 0, 0);}
        Cell(StockCell stockCell) {
            this.stockCell = stockCell;
        }

        /**
         * Does nothing until a Column paint has set the owner.
         */
        public void repaint(long millisecs) {
            if (owner != null) {
                // zh_CN: 前后各多刷一个像素，防止边线没刷干净.
                owner.repaint(millisecs, bounds.x - 1, bounds.y - 1,
                              bounds.width + 2, bounds.height + 2);
            }
        }

        /**
         * Draws a border coloured by getKwlx, a fill rising from the bottom in proportion to
         * getZyl and coloured by getZlzt, an 8-pixel grid when selected and LOCKED_STRING when
         * locked. Example: height 40 gives hh 36, and zyl 0.5 fills the lower 18 pixels.
         */
        public void paint(Graphics2D g) {
            Color ocolor = g.getColor();
            int x = bounds.x, y = bounds.y, w = bounds.width, h = bounds.height;
            g.setColor(getBorderColor(stockCell.getKwlx()));
            // With the bound of 1 this loop draws one 1-pixel rectangle.
            for (int i = 0; i < 1; i++) {
                g.drawRect(x + i, y + i, w-2*i, h-2*i);
            }

            float zyl = stockCell.getZyl();
            if (zyl > 0.0f) {
                g.setColor(getFillColor(stockCell.getZlzt()));
                int xx = x + 2, yy = y + 3, ww = w-3, hh = h-4;
                g.fillRect(xx, 
                           (int)(yy + hh*(1.0f-zyl)), 
                           ww,hh=(int)(hh*zyl));
            }
            // This is the fill colour only when zyl > 0; otherwise it is still the border colour.
            Color fcolor = g.getColor();    // cache the filling color.

            if (isSelected()) {
                // Yellow is already the selection colour, so a yellow fill gets a white grid
                // instead.
                Color scolor = Color.yellow == g.getColor() ? Color.white : Color.yellow;
                g.setColor(scolor);
                final int incrememt = 8;
                int y0 = y+h-2;
                for (int x0 = x+1; x0 < x+w; x0 += incrememt) {
                    g.drawLine(x0, y+1, x0, y0);
                }
                int x0 = x+w-2;
                for (int y00 = y+1; y00 < y+h; y00+= incrememt) {
                    g.drawLine(x+1, y00, x0, y00);
                }
            }   // end if (isSelected())
            Object sbh;
            if ((sbh = stockCell.getSbh()) != null  &&  
                !StockCell.UNLOCKED.equals(sbh)) 
            {
                // Each RGB component becomes 255 minus its value, e.g. red (255,0,0) gives
                // (0,255,255), so the text contrasts with the fill.
                g.setColor(new Color(
                        ~fcolor.getRed()&0xff, 
                        ~fcolor.getGreen()&0xff, 
                        ~fcolor.getBlue()&0xff));
                Font font = g.getFont();
                // Font size is the smaller of 2/5 width and 3/5 height: w 50, h 30 gives min(20,
                // 18) = 18.
                g.setFont(font.deriveFont(Math.min(w*2.0f/5, h*3.0f/5)));
                FontMetrics fm = g.getFontMetrics();
                g.drawString(LOCKED_STRING, 
                             x + (w-fm.stringWidth(LOCKED_STRING)>>1), 
                             y + (h+fm.getAscent()-fm.getDescent()>>1));
                g.setFont(font);
            }
            g.setColor(ocolor);
        }

        boolean contains(Point p) {return bounds.contains(p);}

        void setBounds(double x, double y, double w, double h) {
            bounds.setFrame(x, y, w, h);
        }

        public void setOwner(JComponent owner) {
            this.owner = owner;
        }

        /**
         * Null unless selected; then info's text if set, otherwise the HTML built from the
         * StockCell.
         */
        synchronized String getDetail() {
            return isSelected() ? info != null ? info.toString() : getStockCellInfo(stockCell) : null;
        }

        public StockCell getStockCell() {
            return stockCell;
        }

        public String toString() {
            return stockCell.getKwbh();
        }

        /**
         * Unchanged values return at once; on a real change the cell area is repainted, and
         * selecting also asks the server to refresh this StockCell in place.
         */
        synchronized void setSelected(boolean selected) {
            if (this.selected == selected) {
                return;
            }
            this.selected = selected;
            repaint(0L);
            if (selected) {
                StockCell sc = stockCell;   //reinitializes cell's information, including place and container type
                updateCell("", sc);
            }
        }

        boolean isSelected() {return this.selected;}
    } // end class Cell

    /**
     * Shows a wait cursor on the split pane while fetching; if the fetch fails nothing changes.
     * Otherwise the Store is created once, the lower pane is cleared because the old face view may
     * belong to a removed line, and the lines are rebuilt.
     */
    public void loadData(Object unused) {
        Cursor cursor = getCursor();
        sp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Stock stock = getStockCells("");
        if (stock != null) {
            if (storeRenderer == null) {
                storeRenderer = new Store();
                storeRenderer.setBorder(SIDE_BORDER);
                storeRenderer.setBackground(Color.gray.brighter());
                storeRenderer.setForeground(Color.darkGray);
                sp.setTopComponent(storeRenderer);
            }
            lineRenderer.removeAllShapeMakers();
            lineRenderer.repaint();

            storeRenderer.loadLines(stock);
        }
        sp.setCursor(cursor);
    }

    /**
     * Returns the Stock from the server reply, or null when SecureAccesser.isSuccess reports
     * failure for this component.
     */
    public Stock getStockCells(Object unused) {
        ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 23, unused);
        return SecureAccesser.isSuccess(ofs, this) ? (Stock)ofs.getReturnedValue() : null;
    }

    /**
     * Wraps each returned StockCell in a new Cell, keeping server order, which getCellsByColumn
     * relies on for grouping; returns null on failure, which leaves the face view empty.
     */
    public List getLineCells(Object unused, String serialNo) {
        ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 24, serialNo);
        if (SecureAccesser.isSuccess(ofs, this)) {
            StockCell[] ary = (StockCell[])ofs.getReturnedValue();
            List list = new ArrayList(ary.length);
            for (int i = 0; i < ary.length; i++) {
                list.add(new Cell(ary[i]));
            }
            return list;
        }
        return null;
    }

    /**
     * Reuses the single IUPane, reinitialising it with the cell and enabling saving according to
     * InstViewer.authorizedToCtrl.
     */
    public EditPaneRoot getCellEditor(Object ignored, StockCell cell) {
        if (iuPane == null) {
            iuPane = new IUPane();
        }
        iuPane.init(ignored, cell);
        iuPane.setSaveEnabled(InstViewer.authorizedToCtrl);
        return iuPane;
    }

    /**
     * Sends the cell to the server and, on success, copies seven fields from the reply into the
     * same StockCell object so every Cell holding it shows the new state; it returns null in all
     * cases.
     */
    public String updateCell(Object ignored, StockCell sCell) {
        ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 25, sCell);
        if (SecureAccesser.isSuccess(ofs, this)) {
            StockCell tmpStockCell = (StockCell)ofs.getReturnedValue();
            sCell.setWzlb(tmpStockCell.getWzlb());
            sCell.setZyl(tmpStockCell.getZyl());
            sCell.setTpbh(tmpStockCell.getTpbh());
            sCell.setZlzt(tmpStockCell.getZlzt());
            sCell.setKwlx(tmpStockCell.getKwlx());
            sCell.setSbh(tmpStockCell.getSbh());
            sCell.setKcxx(tmpStockCell.getKcxx());
        }
        return null;
    }

    private DateFormat dateFormat;
    /**
     * Without a getKcxx list, returns getTpbh when getZyl is positive and null otherwise; with a
     * list, builds an HTML table whose header has four captions.
     */
    private String getStockCellInfo(StockCell cell) {
      java.util.List list = cell.getKcxx();
      if (list == null  ||  list.isEmpty()) {
          final float zyl = cell.getZyl();
          // Both branches of the conditional hold the same numeric value, so this is just a test
          // of zyl > 0, e.g. 0.5 passes and 0 does not.
          if ((Math.floor(zyl) == zyl ? (int)zyl : zyl) > 0) {
              return cell.getTpbh();
          }
          else {
              return null;
          }
      }
      else {
          StringBuffer buf = new StringBuffer("<HTML>");
          buf.append("<TABLE border=1>");
          buf.append("<TR>");
          String[] captions = {"存货描述", "数量", "入库时间", "托盘号"};
          for (int i = 0; i < captions.length; i++) {
              buf.append("<TD>").append(captions[i]).append("</TD>");
          }
          buf.append("</TR>");
          boolean needDisplay = false;
          for (int i = 0; i < list.size(); i++) {
              Object o = list.get(i);
              if (o instanceof java.util.List) {
                  java.util.List l = (java.util.List)o;
                  buf.append("<TR>");
                  // Each List entry becomes one row of at most four cells. Null or empty values
                  // are shown as &nbsp;. Entries that are not Lists are skipped, and if none are
                  // Lists the result is null.
                  for (int j = 0; j < captions.length  &&  j < l.size(); j++) {
                      Object info = j < l.size() ? l.get(j) : "&nbsp;";
                      if (info != null  &&  !"".equals(info)) {
                          if (info instanceof Date) {
                              // One date-time format with default style and locale is created on
                              // first use and reused for every Date value.
                              if (dateFormat == null) {
                                  dateFormat = DateFormat.getDateTimeInstance();
                              }
                              info = dateFormat.format(info);
                          }
                      }
                      else {  //用&nbsp;补位
                          info = "&nbsp;";
                      }
                      buf.append("<TD>").append(info).append("</TD>");
                  }
                  buf.append("</TR>");
                  needDisplay = true;
              }
          }
          return needDisplay ? buf.toString() : null;
      }
    } 
    /**
     * Maps "0" to red, "1" to blue, "2" to darker green and null or anything else to black.
     */
    Color getFillColor(Object zlzt) {
        return zlzt == null ? Color.black : "0".equals(zlzt) ? Color.red : 
            "1".equals(zlzt) ? Color.blue : "2".equals(zlzt) ? Color.green.darker() : Color.black;
    }
    Color getBorderColor(Object kwlx) {
        return getFillColor(kwlx);
    }

    /**
     * Editor for one cell: shows its getKwbh and an empty checkbox, plus, in debug mode, two
     * options to apply the change to the whole layer or column.
     */
    class IUPane extends EditPaneRoot {
        private final JLabel txtCellNo
            = new JLabel();
        private final JCheckBox chkSameLayer
            = new JCheckBox("同排同层全部库位?"),
        chkSameColumn
            = new JCheckBox("同排同列全部库位?"),
        chkEmpty
            = new JCheckBox("空货位");

        /**
         * Checks the empty box only when getZyl is exactly 0.
         */
        public void init(Object ignored, StockCell cell) {
            super.init(cell);
            txtCellNo.setText(cell.getKwbh());
            chkEmpty.setSelected(cell.getZyl() == 0.0f);
        }

        void setSaveEnabled(boolean enabled) {
            cmdSave.setEnabled(enabled);
        }

        public JPanel jbInit(AbstractButton button) {
            ZCFixPanel pane = new ZCFixPanel();
            pane.addComToModel(new JLabel("目标库位："));
            pane.addComToModel(txtCellNo);

            // The two bulk checkboxes appear only when the system property wmcs.debugMode equals
            // "true"; they start disabled, with DblClkToEnableLnr.single attached.
            if ("true".equals(System.getProperty("wmcs.debugMode"))) {
                pane.addComToModel(chkSameLayer);
                chkSameLayer.addMouseListener(DblClkToEnableLnr.single);
                chkSameLayer.setEnabled(false);

                pane.addComToModel(chkSameColumn);
                chkSameColumn.addMouseListener(DblClkToEnableLnr.single);
                chkSameColumn.setEnabled(false);
            }

            pane.newLine();
            pane.addComToModel(chkEmpty);

            return pane.getSubPane();
        }

        /**
         * Builds a fresh StockCell with the same getKwbh whose zyl is 0 when empty is checked and
         * 1 otherwise.
         */
        protected Object getNewData() {
            StockCell target = (StockCell)param;
            StockCell cell = new StockCell(target.getKwbh());
            cell.setZyl(chkEmpty.isSelected() ? 0 : 1); //未勾选空货位即置满料
            return cell;
        }

        /**
         * Each selected bulk option needs a confirmation; declining returns false without sending
         * anything. On success the edited StockCell takes the new values, and after a bulk change
         * the whole line is refetched because other cells may have changed too.
         */
        public boolean save(AbstractButton button) {
            boolean b1 = chkSameLayer.isSelected();
            boolean b2 = chkSameColumn.isSelected();
            if (b1) {
                if (!ZCFixPanel.isSure(IUPane.this,
                                       "是否确定要设定同层上所有库位的状态信息为同一值？")) {
                    return false;
                }
            }
            if (b2) {
                if (!ZCFixPanel.isSure(IUPane.this,
                                       "是否确定要设定同列上所有库位的状态信息为同一值？")) {
                    return false;
                }
            }

            StockCell target = (StockCell)param;
            StockCell newCell = (StockCell)getNewData();
            ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 26,
                new Object[] {newCell, new Boolean(b1), new Boolean(b2)});
            if (SecureAccesser.isSuccess(ofs, IUPane.this)) {
                target.setZyl(newCell.getZyl());
                target.setZlzt(newCell.getZlzt());
                target.setKcxx(newCell.getKcxx());
                ShapePane drawingArea = lineRenderer;
                if (b1  ||  b2) {
                    // The lower pane's only shape maker is the shown face-view Line; refetching
                    // its cells clears its cached face, so getFace then builds a new one from
                    // fresh data.
                    Line oldLine = (Line)drawingArea.getShapeMaker(0);
                    oldLine.setCells(getLineCells("", oldLine.serialNo));
                    oldLine.setOwner(drawingArea);
                    drawingArea.removeAllShapeMakers();
                    drawingArea.addShapeMaker(oldLine.getFace());
                }
                drawingArea.repaint();
            }
            return ofs.isSuccess();
        }
    } // end inner class IUPane

    /**
     * <p>
     * zh_CN: 用于管理系统与监控系统对比.
     * @see javax.swing.JTable
     * @see com.solrinix.swing.RowIndexTable
     */
    class CellCompare extends JPanel implements ActionListener {
        RWTableModel tm = new RWTableModel(
            new String[]{"库位号", "托盘号", "管理记录", "监控标记"}, 0);
        JButton 更新监控库位记录表 = null;
        final String lineNo;

        @SuppressWarnings({"unchecked"})
        CellCompare(String lineNo, Vector vector) {
            super(new BorderLayout());
            tm.setDataVector(vector);
            RowIndexTable table = new RowIndexTable(tm);
            table.setVisibleRowCount(28);
            ZCRenderer zCRenderer = new ZCRenderer("有货", "无货");
            // Columns 2 and 3 are shown through one shared ZCRenderer.
            for (int i = 2; i <= 3; i++) {
                table.getColumnModel().getColumn(i).setCellRenderer(zCRenderer);
            }
            table.getColumnModel().getColumn(0).setCellRenderer(new DiffRenderer());
            add(new JScrollPane(table));
            if (InstViewer.authorizedToCtrl) {
                 更新监控库位记录表 = new JButton("以管理系统记录为准更新");
                 更新监控库位记录表.addActionListener(this);
                add(ZCFixPanel.getButtonPane(
                     new Component[]{更新监控库位记录表}),
                    BorderLayout.SOUTH);
            }
            this.lineNo = lineNo;
        }

        @SuppressWarnings({"unchecked"})
        public void actionPerformed(ActionEvent e) {
             ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 47,
                 new Object[]{lineNo, tm.getDataVector()});
            if (SecureAccesser.isSuccess(ofs,
                                         CellCompare.this)) {
                Store renderrer = storeRenderer;
                // Null when no line is selected in the Store, in which case only the dialog is
                // closed.
                Line line = (Line)renderrer.getSelectedShape();
                if (line != null) {
                    line.setCells(getLineCells("", line.serialNo));
                    line.getFace().setOwner(lineRenderer);
                    lineRenderer.removeAllShapeMakers();
                    lineRenderer.addShapeMaker(line.getFace());
                    lineRenderer.repaint();
                }
                SwingUtilities.getWindowAncestor(CellCompare.this).dispose();
            }
        }

        /**
         * <p>用于比较从监控系统获得的数据与管理系统数据有无异.
         */
        class DiffRenderer
            extends DefaultTableCellRenderer {
            /**
             * Installed on column 0 only, so it compares columns 2 and 3 of the same row; the
             * background is reset to white when they match because the renderer component is
             * reused for every row.
             */
            public java.awt.Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

        TableModel model = table.getModel();
        if (!model.getValueAt(row, column + 2).equals(model.getValueAt(row, column + 3))) {
         comp.setBackground(Color.red);
        }
        else {
          comp.setBackground(Color.white);
        }

                return comp;
            }
        }
    } //end inner class CellCompare
}
