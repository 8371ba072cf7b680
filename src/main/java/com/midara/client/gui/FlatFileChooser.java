/*
 * Shows a modal checklist of file names and returns the ticked ones in list order. chooseFrom
 * builds the dialog, blocks in setVisible until OK, Cancel, Escape or the close box hides it, then
 * reads the table and disposes the dialog. Every cancel path goes through onCancel, which sets
 * cancelled and so makes the result empty.
 */
package com.midara.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class FlatFileChooser extends OKEscDialog {
	private JButton					bCancel;
	private final JTable  			tFiles;
	private boolean					cancelled;
	
	public static List<String> chooseFrom(List<String> files) {
		FlatFileChooser chooser = new FlatFileChooser(files);
		chooser.setVisible(true);
		List<String> result = new ArrayList<>();
		if (!chooser.cancelled)
			for (int i = 0; i < chooser.tFiles.getRowCount(); i++)
				if ((Boolean) chooser.tFiles.getValueAt(i, 0))
					result.add((String) chooser.tFiles.getValueAt(i, 1));
		chooser.dispose();
		return result;
	}

	@Override
	protected List<JComponent> getBaseComponents() {
		return Arrays.asList(bCancel = new JButton("Cancel"), bOK);
	}

	@Override
	public void onCancel(ActionEvent e) {
		cancelled = true;
		super.onCancel(e);
	}

	private FlatFileChooser(List<String> content) {
		setTitle("Choose files to download");
		// bCancel is non-null here because the superclass constructor already called
		// getBaseComponents, which created it.
		bCancel.addActionListener(this::onCancel);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCancel(null);
			}
		});
		tFiles = new JTable(new Object[content.size()][2], new Object[]{"", "Name"});
		TableColumnModel model = tFiles.getColumnModel();
		TableColumn column = model.getColumn(0);
		// Rows start as false in column 0 and the name in column 1; the Boolean editor and
		// renderer turn column 0 into checkboxes.
		column.setCellEditor(tFiles.getDefaultEditor(Boolean.class));
		column.setCellRenderer(tFiles.getDefaultRenderer(Boolean.class));
		column.setMaxWidth(35);
		for (int i = 0; i < content.size(); i++) {
			tFiles.setValueAt(false, i, 0);
			tFiles.setValueAt(content.get(i), i, 1);
		}
		add(new JScrollPane(tFiles));
		pack();
		setLocation(getCentre());
	}

}
