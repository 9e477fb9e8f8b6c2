/*
 * Checks that a header click on a RowIndexTable sorts the RWTableModel rows in place, that a
 * second click reverses the order, and that nothing moves once ordering is off. It also checks
 * that removeRows accepts indices in any order.
 */
package com.solrinix.swing;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class OrderableTableTest {
	private static RWTableModel model(Object... firstColumn) {
		RWTableModel tm = new RWTableModel(new Object[]{"号", "名"}, 0);
		Vector rows = new Vector();
		for (Object o : firstColumn) {
			rows.add(new Vector(Arrays.asList(o, "n" + o)));
		}
		tm.setDataVector(rows);
		return tm;
	}

	/**
	 * The click goes directly to every header listener. x picks the column; 10 is near the left
	 * edge.
	 */
	private static void clickHeader(OrderableTable table, int x) {
		MouseEvent e = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0L, 0, x, 5, 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : table.getTableHeader().getMouseListeners()) {
			l.mouseClicked(e);
		}
	}

	@Test
	public void headerClickReordersTheModelRowsUnlessOrderingIsOff() {
		RWTableModel tm = model(3, 1, 2);
		OrderableTable table = new RowIndexTable(tm);
		assertEquals("号", tm.getColumnName(0));
		clickHeader(table, 10);
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(tm.getValueAt(0, 0), tm.getValueAt(1, 0), tm.getValueAt(2, 0)));
		// "n1" following 1 shows that whole rows move, not only the clicked column.
		assertEquals("n1", tm.getValueAt(0, 1));
		clickHeader(table, 10);
		assertEquals(3, tm.getValueAt(0, 0));

		// InstViewer switches ordering off: its rows stay index-aligned with its instruction list
		table.setOrderable(false);
		clickHeader(table, 10);
		assertEquals(3, tm.getValueAt(0, 0));
	}

	@Test
	public void removesTheSelectedRowsGivenInAnyOrder() {
		RWTableModel tm = model("a", "b", "c", "d");
		// The indices refer to positions before any removal, so a, d and c go and only b stays.
		tm.removeRows(new int[]{3, 0, 2});
		assertEquals(1, tm.getRowCount());
		assertEquals("b", tm.getValueAt(0, 0));
	}
}
