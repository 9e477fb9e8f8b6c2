/*
 * Sizes every cell to the largest preferred size among the visible components, and ignores
 * invisible ones throughout. The preferred width is n cells, plus n-1 gaps between them, plus one
 * gap at each end. layoutContainer places the cells left to right, shifting the start by the free
 * width according to the alignment. The minimum size equals the preferred size.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components out in one row, all of the same size (the largest preferred size), aligned
 * as FlowLayout's constants say (LEFT, CENTER, RIGHT, LEADING, TRAILING).
 */
public class ButtonLayout implements LayoutManager {
    private final int align;
    private final int hgap;
    private final int vgap;

    public ButtonLayout(int align, int hgap, int vgap) {
        this.align = align;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /**
     * No constraints are kept, because every method reads the parent's components directly.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Returns 0x0 when no component is visible. The preferred size is then just the insets plus
     * the outer gaps.
     */
    private Dimension cellSize(Container parent) {
        Dimension cell = new Dimension(0, 0);
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                cell.width = Math.max(cell.width, d.width);
                cell.height = Math.max(cell.height, d.height);
            }
        }
        return cell;
    }

    private int visibleCount(Container parent) {
        int n = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                n++;
            }
        }
        return n;
    }

    public Dimension preferredLayoutSize(Container parent) {
        Dimension cell = cellSize(parent);
        int n = visibleCount(parent);
        Insets in = parent.getInsets();
        // Three visible 80x25 buttons with hgap and vgap 5 and no insets give 3*80 + 2*5 + 2*5 =
        // 260 wide and 25 + 10 = 35 high.
        return new Dimension(in.left + in.right + n * cell.width + Math.max(0, n - 1) * hgap + 2 * hgap,
                in.top + in.bottom + cell.height + 2 * vgap);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Dimension cell = cellSize(parent);
        int n = visibleCount(parent);
        Insets in = parent.getInsets();
        int rowWidth = n * cell.width + Math.max(0, n - 1) * hgap;
        // For those three buttons in a 300-wide parent: 300 - 10 - 250 = 40 free. A parent
        // narrower than preferred makes free negative, and the row then starts left of the gap.
        int free = parent.getWidth() - in.left - in.right - 2 * hgap - rowWidth;
        boolean ltr = parent.getComponentOrientation().isLeftToRight();
        // LEADING and TRAILING resolve against the component orientation: LEADING becomes RIGHT in
        // a right-to-left container.
        int a = align == FlowLayout.LEADING ? (ltr ? FlowLayout.LEFT : FlowLayout.RIGHT)
                : align == FlowLayout.TRAILING ? (ltr ? FlowLayout.RIGHT : FlowLayout.LEFT) : align;
        // RIGHT starts after all the free width and CENTER after half of it (5 + 20 = 25 in the
        // example). Any other value starts at the left gap.
        int x = in.left + hgap + (a == FlowLayout.RIGHT ? free : a == FlowLayout.CENTER ? free / 2 : 0);
        int y = in.top + vgap;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                // Every visible component gets the same cell size, so smaller components are
                // stretched to the largest one.
                c.setBounds(x, y, cell.width, cell.height);
                x += cell.width + hgap;
            }
        }
    }
}
