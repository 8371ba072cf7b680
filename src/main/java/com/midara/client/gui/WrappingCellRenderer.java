/*
 * One text area serves every cell: each call refills it, fits it to the column width, and raises
 * the row height to the wrapped text's height.
 */
package com.midara.client.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a table cell's text wrapped at word boundaries, growing the row to fit it.
 */
public class WrappingCellRenderer extends JTextArea implements TableCellRenderer {

	public WrappingCellRenderer() {
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		setText(value == null ? "" : value.toString());
		setFont(table.getFont());
		// The width is fixed before the preferred size is asked for, so lines wrap at the column
		// width; the large height only leaves room.
		setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		int height = Math.max(getPreferredSize().height, table.getRowHeight());
		// setRowHeight relayouts and repaints, so calling it on each render with the same height
		// would repaint again and again.
		if (table.getRowHeight(row) != height) {
			table.setRowHeight(row, height);
		}
		return this;
	}
}
