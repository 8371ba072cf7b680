package com.midara.client;

import com.midara.client.gui.NumericTextField;
import com.midara.client.gui.OKEscDialog;
import com.midara.connection.Connection;
import com.midara.connection.StatusResponse;
import com.midara.util.Logger;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Console extends OKEscDialog
{
	private final JTextArea display = new JTextArea();
	private JComboBox<String> cbSource;
	private NumericTextField tfBankroll, tfTurnsToMiss;
	private int bankroll, turnsToMiss;

	private static final JButton bLogin = new JButton("<html>Sign&nbsp;in&hellip;</html>");
	private static final JButton bSignUp = new JButton("<html>Sign&nbsp;up&hellip;</html>");
	private static final JButton bRecordings = new JButton("<html>Play&nbsp;history&hellip;</html>");
	private static final JButton bLogs = new JButton("<html>Server&nbsp;Logs&hellip;</html>");
	private static final JCheckBox cbKeepOnTop = new JCheckBox("Keep on top");
	private static final JCheckBox cbWidget = new JCheckBox("Show Widget");
	private static final JCheckBox cbCaptor = new JCheckBox("Card Recognition");

	private static boolean built;
	private static boolean loginCancelled;
	private static String signUpURL;
	private static Console instance;
	private static Table table;
	private static JComponent[] adminControls;
	private static Container[] adminContainers;
	private static GridBagConstraints[] adminConstraints;
	private static Boolean admin;
	private static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

	public Console()
	{
		setTitle("Diable Companion Console");

		display.setEditable(false);
		display.setFocusable(false);
		final JScrollPane spDisplay = new JScrollPane(display);
		spDisplay.setPreferredSize(new Dimension(450, 150));

		// Fixed prototype width so long source names don't widen the combo box
		cbSource.setPrototypeDisplayValue("00000000000000");
		tfBankroll.setPreferredSize(new Dimension(120, tfBankroll.getPreferredSize().height));
		tfTurnsToMiss.setPreferredSize(new Dimension(30, tfBankroll.getPreferredSize().height));

		cbCaptor.setEnabled(false);

		ViewProvider view = ViewProvider.get();
		bankroll = view.bankroll();
		turnsToMiss = view.turnsToMiss();

		if (bankroll > 0)
			tfBankroll.setValue(bankroll);

		if (turnsToMiss >= 0)
			tfTurnsToMiss.setValue(turnsToMiss);

		for (String source : Connection.hostProvider().fetchPairs().keySet())
			cbSource.addItem(source);

		cbSource.addItem("SELF");

		cbSource.addActionListener(e -> {
			if (built)
			{
				final String oldSource = Connection.getSource();

				Connection.setSource((String)cbSource.getSelectedItem());

				if (oldSource.equals("SELF") && Connection.external())
					Login.login();
				else if (table != null)
					table.setHints(false, false);
			}
		});

		cbKeepOnTop.addActionListener(e -> {
			if (built && table != null) table.client.setKeepOnTop(cbKeepOnTop.isSelected());			
		});

		bLogin.addActionListener(e -> {
			Login.login();
			if (table != null) table.setLightning(ParamsProvider.get().isLightning());
		});

		bSignUp.addActionListener(e -> {
			try { Desktop.getDesktop().browse(URI.create(signUpURL)); }
			catch (Exception ex1) { Logger.get().error("Could not open form. Please visit portal.example to sign up"); }
		});

		bRecordings.addActionListener(e -> Connection.send("FetchFile", "Output/"));

		bLogs.addActionListener(e -> Connection.send("FetchFile", "log/"));

		cbCaptor.addItemListener(e -> {
			if (table != null) table.showCaptor(e.getStateChange() == ItemEvent.SELECTED);
		});

		cbWidget.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (table != null)
				    if (e.getStateChange() == ItemEvent.SELECTED)
				    	table.showWidget();
				    else
				    	table.hideWidget();
			}
		});
		
		cbKeepOnTop.setSelected(view.keepOnTop());
		cbCaptor.setSelected(view.captorShowing());
		cbWidget.setSelected(view.widgetShowing());

		final String initialSource = "REMOTE";

		cbSource.setSelectedItem(initialSource);
		Connection.setSource(initialSource);

		try { signUpURL = Connection.hostProvider().fetch("SignUp"); }
		catch (Exception ex)
		{
			signUpURL = null;
		}

		bSignUp.setEnabled(signUpURL != null && !signUpURL.isEmpty());

		Login.login();

		if (loginCancelled)
		{
			cbSource.setSelectedItem("SELF");
			Connection.setSource("SELF");
		}

		add(spDisplay);

		final PrintStream displaySource = new PrintStream(new OutputStream() {
			public void write(int b)
			{
				display.append("" + (char)b);
				display.setCaretPosition(display.getDocument().getLength());
			}

			public void write(byte[] b, int off, int len)
			{
				display.append(new String(b, off, len));
				display.setCaretPosition(display.getDocument().getLength());
			}
		});

		Logger.get().register(displaySource);

		this.setMinimumSize(getPreferredSize());
		pack();
		setLocation(getCentre());

		built = true;

		setStatus(false);
	}

	public void onOK(ActionEvent e)
	{
		super.onOK(e);

		if (table == null)
			return;

		int bankroll = tfBankroll.intValue();
		int turnsToMiss = tfTurnsToMiss.intValue();

		if (this.bankroll != bankroll)
		{
			this.bankroll = bankroll;
			table.bankrollChanged(this.turnsToMiss == turnsToMiss);
		}

		if (this.turnsToMiss != turnsToMiss)
		{
			table.turnsToMissChanged(this.turnsToMiss = turnsToMiss);

			Dealer dealer = table.getDealer();

			if (dealer.clear())
			{
				dealer.sweep();
				FocusManager.reset();
			}
		}
	}

	public static void onLoginComplete(boolean success)
	{
		bRecordings.setEnabled(success);
		bLogs.setEnabled(success);

		if (table != null)
			table.setHints(false, false);
	}

	public static void onSourceChanged()
	{
		if (table != null)
			table.sourceChanged();

		onConnected(false);
	}

	public static void onConnected(boolean connected)
	{
		bLogin.setEnabled(Connection.available());

		bRecordings.setEnabled(connected);
		bLogs.setEnabled(connected);
	}

	public static void widgetHiding()
	{
		if (built)
		    cbWidget.setSelected(false);
	}

	@Override
	protected List<JComponent> getBaseComponents()
	{
		final JPanel pSource = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JPanel pBankroll = new JPanel();
		JPanel pAll = new JPanel();
		JPanel pTurns = new JPanel();

		JPanel pRight = new JPanel(new GridBagLayout());
		JPanel pLeft = new JPanel(new GridBagLayout());

		pSource.add(new JLabel("Source"));
		pSource.add(cbSource = new JComboBox<>());
		pBankroll.add(new JLabel("Bankroll"));
		pBankroll.add(tfBankroll = new NumericTextField(Integer.class, true, 1000));
		pTurns.add(new JLabel("Turns to miss"));
		pTurns.add(tfTurnsToMiss = new NumericTextField(Integer.class, true, -1));

		Box bCheckBoxes= new Box(BoxLayout.Y_AXIS);
		Box bHelp = new Box(BoxLayout.Y_AXIS);
		bCheckBoxes.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		bHelp.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		bCheckBoxes.add(cbKeepOnTop);
		bCheckBoxes.add(cbWidget);
		bCheckBoxes.add(cbCaptor);

		final GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;

		JLabel lAlways = new JLabel("0 : always bet", JLabel.RIGHT);
		JLabel lBlank = new JLabel("blank : never bet to stay in", JLabel.RIGHT);

		bHelp.add(lAlways);
		bHelp.add(lBlank);

		pLeft.setBorder(BorderFactory.createTitledBorder(""));
		c.anchor = GridBagConstraints.FIRST_LINE_END;
		c.gridy = 0;
		c.gridx = 0;
		c.gridwidth = 2;
		pLeft.add(pSource, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridy = 1;
		pLeft.add(bLogin, c);
		c.gridy = 2;
		pLeft.add(bSignUp, c);
		c.gridx = 1;
		c.gridy = 1;
		pLeft.add(bRecordings, c);
		c.gridy = 2;

		adminControls = new JComponent[]
		{
			bLogs
		};

		adminContainers = new Container[]
		{
			pLeft
		};

		adminConstraints = new GridBagConstraints[]
		{
		    (GridBagConstraints)c.clone()
		};

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.FIRST_LINE_END;
		c.gridy = 0;
		c.gridx = 0;
		pRight.add(pBankroll, c);
		c.gridwidth = 1;
		c.gridx = 1;
		pRight.add(pTurns, c);
		c.gridy = 1;
		pRight.add(bHelp, c);
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.gridx = 0;
		pRight.add(bCheckBoxes, c);
		c.anchor = GridBagConstraints.LAST_LINE_END;
		c.gridx = 1;
		c.gridheight = 1;
		c.gridy = 2;
		pRight.add(bOK, c);

		pAll.add(pLeft);
		pAll.add(pRight);

		return Arrays.asList(pAll);
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (Login.active())
			Login.queue();
		else
		{
			super.setVisible(visible);
			if (visible && table != null)
			    table.client.onConsoleShown();
		}
	}

	public static int getBankroll()
	{
		return built ? instance.tfBankroll.intValue() : 0;
	}

	public static int getTurnsToMiss()
	{
		return built ? instance.tfTurnsToMiss.intValue() : -1;
	}

	public static void onLoginCancelled()
	{
		if (built)
		{
		    instance.cbSource.setSelectedItem("SELF");
		    Connection.setSource("SELF");
			onLoginComplete(false);
		}
		else
			loginCancelled = true;
	}

	public static void setStatus(StatusResponse response)
	{
		boolean admin = false;

		if (response == null)
			SwingUtilities.invokeLater(() -> instance.setVisible(true));
		else
		{
			admin = response.status() >= 100;

			final Logger logger = Logger.get();

			if (admin)
				logger.info("Status : administrator");
			else if (response.status() == 0)
				logger.info("Subscription expired or account awaiting first payment");
			else
				logger.info("Subscription expires on " + dateFormat.format(new Date(response.expiry())));
		}

		setStatus(admin);
	}

	public static void setTable(Table table)
	{
		(Console.table = table).bankrollChanged(false);

		table.turnsToMissChanged(instance.tfTurnsToMiss.intValue());

		onSourceChanged();
		onLoginComplete(Connection.online());
	}

	public static Console get()
	{
		return instance == null ? instance = new Console() : instance;
	}

	private static void setStatus(boolean admin)
	{
		if (adminControls != null && !Boolean.valueOf(admin).equals(Console.admin))
		{
			for (int i = 0; i < adminControls.length; i++)
				if (admin)
					adminContainers[i].add(adminControls[i], adminConstraints[i]);
				else
					adminContainers[i].remove(adminControls[i]);

			if (instance != null)
			    instance.pack();

			Console.admin = admin;
		}
	}
}
