package com.midara.client;

import com.midara.client.gui.ShortcutButton;
import com.midara.shared.CasinoProvider;
import com.midara.util.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class Controls extends JPanel implements ActionListener
{
	private JComboBox<String> casino, table;
	private Table target;
	private boolean feedSignal = true;
	private boolean quiet;
	private String previousCasino, previousTable;

	final static int SEPARATOR_HEIGHT = 6;

	public Controls(Table target, Component... additional)
	{
		casino = new SizedComboBox();

		for (String casino : CasinoProvider.get().getCasinos())
			this.casino.addItem(casino);

		// Fixed prototype width rather than sizing to the entries
		casino.setPrototypeDisplayValue("00000000000000");

		table = new SizedComboBox();
		table.setPrototypeDisplayValue("00000000000000");

		casino.addActionListener(this);
		table.addActionListener(this);
		casino.setFocusable(false);
		table.setFocusable(false);
		setFocusable(false);

		final GroupLayout layout = new GroupLayout(this);

		setLayout(layout);

		layout.linkSize(casino, table);

		final JLabel lTop = new JLabel(" Casino / Table");
		final GroupLayout.ParallelGroup horizontal = layout.createParallelGroup()
												.addComponent(lTop)
												.addComponent(casino)
												.addComponent(table);

		final GroupLayout.SequentialGroup vertical = layout.createSequentialGroup()
												.addComponent(lTop)
												.addComponent(casino)
												.addComponent(table);

		if (target != null)
		{
			this.target = target;

			final JButton bSplit = new ShortcutButton("Split", "P");
			final JButton bSweep = new ShortcutButton("Sweep", "W");
			final JSeparator separator = new JSeparator();

			bSweep.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					target.sweep(true);
				}
			});

			bSplit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					target.split();
				}
			});

			separator.setMinimumSize(new Dimension(0, SEPARATOR_HEIGHT));

			horizontal.addComponent(separator)
			          .addComponent(bSplit, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			          .addComponent(bSweep, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);

			vertical.addGap(5)
			        .addComponent(separator, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE)
			        .addComponent(bSplit)
			        .addComponent(bSweep);

			for (Component component : additional)
			{
				if (component instanceof JSeparator)
					component.setMinimumSize(new Dimension(0, SEPARATOR_HEIGHT));

				horizontal.addComponent(component, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);

				if (component instanceof JSeparator)
					vertical.addGap(5);

				vertical.addComponent(component);
			}
		}

		layout.setHorizontalGroup(horizontal);
		layout.setVerticalGroup(vertical);

		final Dimension size = new Dimension(getWidthRequired(), getHeightRequired());
		setPreferredSize(size);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (quiet) return;

		final boolean feedSignal = this.feedSignal;

		this.feedSignal = false;

		try
		{
			if      (e.getSource() == casino) setCasino();
			else if (e.getSource() == table) table.setToolTipText((String)table.getSelectedItem());
			else return;
		}
		finally
		{
			this.feedSignal = feedSignal;
		}

		if ((target != null) && feedSignal
			&& (casino.getSelectedItem() != null) && (table.getSelectedItem() != null))
		    setTable();
	}

	public void undo()
	{
		if (previousCasino != null)
		{
			if (!previousCasino.equals(casino.getSelectedItem()))
			{
			    casino.setSelectedItem(previousCasino);
			    setCasino();
			}

			table.setSelectedItem(previousTable);
			table.setToolTipText((String)table.getSelectedItem());

			setTable();
		}
	}

	public int getWidthRequired()
	{
		return getPreferredSize().width;
	}

	public int getHeightRequired()
	{
		return getLayout().minimumLayoutSize(this).height + 4;
	}

	/**
	 *  Set the current state of casino and table selection
	 *
	 *  @param casino The casino to select (default at index 0)
	 *  @param table The table to select (default at index 0)
	 */
	public void setTable(String casino, String table)
	{
		quiet = true;

		if (casino == null)
		  casino = this.casino.getItemAt(0);

		this.casino.setSelectedItem(casino);
		setTableSelections(casino);

		if (table == null)
		  table = this.table.getItemAt(0);

		quiet = false;
		this.table.setSelectedItem(table);
	}

	public JComboBox<String> getCasino()
	{
		return casino;
	}

	public JComboBox<String> getTable()
	{
		return table;
	}

	private void setTableSelections(String name)
	{
		casino.setToolTipText(name);

		table.removeAllItems();

		for (String t : CasinoProvider.get().getTables(name))
			table.addItem(t);
	}

	private void setCasino()
	{
		final String selected = (String)casino.getSelectedItem();

		setTableSelections(selected);
	}

	private void setTable()
	{
		try
		{
			final String casino = (String)this.casino.getSelectedItem();
			final String table = (String)this.table.getSelectedItem();

			if ((!casino.equals(this.previousCasino) || !table.equals(this.previousTable))
			    && target.setFeed(casino, table))
			{
				this.previousCasino = casino;
				this.previousTable = table;

				Logger.get().info("Casino : " + casino + "  Table : " + table);
			}
		}
		catch (Exception e)
		{
			final Logger logger = Logger.get();

			logger.error("Could not set feed -- details follow");
			logger.error(e);

			undo();
		}
	}

	private static class SizedComboBox extends JComboBox<String>
	{
	    @Override
	    public Dimension getMaximumSize() {
	        return getPreferredSize();
	    }
	}
}
