package com.midara.client;

import com.midara.client.gui.LEDButton;
import com.midara.client.gui.ShortcutButton;
import com.midara.connection.Connection;
import com.midara.util.Logger;
import com.midara.util.LoggerImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import res.Resources;

/**
 * User Interface for Diable Companion. Creates a {@link Table} to show and analyse the game table from.
 * Handles the dialog state ({@link #setDialogReady}), the {@link Console} ({@link #showConsole})
 * and the always on top setting ({@link #setKeepOnTop}).
 */
public class Client extends JFrame {
	Table table;
	final DecisionInfo decisionInfo = new DecisionInfo();
	public static final String VERSION = "0.60";
	private boolean keepOnTop;
	private boolean focused = true;
	private int dialogReady;
	private int x, y, width, height;
	private final JButton bPostilion = new ShortcutButton("Postilion", "O");
	private final LEDButton bConsole = new LEDButton("Co<u>n</u>sole");

	Client() {
		super("Diable Companion " + VERSION);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);		// closing is confirmed by the user
		setFocusable(true);
		setIconImages(Resources.icons);

		/** save view state on closing */
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				boolean exit = false;
				Client.this.setDialogReady(true);
				if (JOptionPane.showConfirmDialog(null, "Close Diable Companion?", "Diable Companion",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
					exit = true;
					if (table != null && Connection.online()) {
						table.onClose();
					}
					Rectangle captorBounds = table.captorBounds();
					ViewProvider view = ViewProvider.get();
					view.save(keepOnTop, table.widgetShowing(), table.getWidgetX(), table.getWidgetY(), x, y, width, height,
							getExtendedState() == JFrame.MAXIMIZED_BOTH, table.getOffsetX(), table.getOffsetY(),
							table.captorShowing(), captorBounds.x, captorBounds.y, captorBounds.width, captorBounds.height,
							table.getCasino(), table.getTable(), Login.getEmail(),
							Console.getBankroll(), Console.getTurnsToMiss());
				}
				Client.this.setDialogReady(false);
				if (exit) {
					System.exit(0);
				}
			}
		});
		addWindowFocusListener(new DiableFocusListener());
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
        		if (getExtendedState() != JFrame.MAXIMIZED_BOTH) {
	    			height = getHeight();
	    			width = getWidth();
        		}
    		}
			public void componentMoved(ComponentEvent e) {
        		if (getExtendedState() != JFrame.MAXIMIZED_BOTH) {
	    			x = getX();
	    			y = getY();
        		}
    		}
		});
		
		LoggerImpl logger = (LoggerImpl) Logger.get();
		bConsole.addActionListener(e -> showConsole());
		Resources.fetchLocal();
		logger.register(bConsole);
		Resources.fetchIf();
		table = new Table(this);
		bPostilion.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.switchShoeChange();
			}
		});
		boolean maximised = false;
		try {
			ViewProvider view = ViewProvider.get();
			setKeepOnTop(view.keepOnTop());
			x = view.clientX();
			y = view.clientY();
			width = view.clientWidth();
			height = view.clientHeight();
			maximised = view.maximised();
			String casino = view.casino();
			String table = view.table();
			this.table.setTable(casino, table);
			Console.setTable(this.table);
		}
		catch (Exception e) {
			logger.warn("Could not load view params");
		}
		if (height == 0) {				// no stored view
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			width = getWidthRequired();
			height = getHeightRequired();
			// default to bottom-right corner
			x = 220 + screen.width - width;
			y = screen.height - height - 60;
			if (x + width > screen.width - 20) {
				x = screen.width - width - 20;
			}
			if (x < 20) {
				x = 20;
			}
		}
		add(decisionInfo, BorderLayout.EAST);
		setLocation(x, y);
		setSize(width, height);
		setVisible(true);
		if (maximised) {
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
	}

	/**
	 * Informs that a dialog is either opening ({@code on=true}) or closing ({@code on=false}). If
	 * 'keep on top' is switched on, frame is always on top unless a dialog is ready.
	 * @param on open/close flag
	 */
	public void setDialogReady(boolean on) {
		dialogReady += on ? 1 : -1;
		if (keepOnTop && dialogReady == 0) {
			setAlwaysOnTop(true);
			table.setKeepOnTop(true);
		}
		else if (isAlwaysOnTop()) {
			setAlwaysOnTop(false);
			table.setKeepOnTop(false);
		}
	}

	/**
	 * Called when the table changes. Switches off the Postilion button for continuous shuffle.
	 * @param continuousShuffle whether the new table uses continuous shuffle
	 */
	public void onTableChanged(boolean continuousShuffle) {
		bPostilion.setEnabled(!continuousShuffle);
	}

	/**
	 * Displays the console, prevents Always On Top from obscuring it.
	 */
	public void showConsole() {
		try {
			setDialogReady(true);
			Console.get().setVisible(true);
		}
		catch (Exception ex) {
			Logger.get().error(ex);
		}
		finally {
			setDialogReady(false);
		}
	}

	/**
	 * Called when the Console has been shown. Clears {@link #bConsole}.
	 */
	public void onConsoleShown() {
		bConsole.clear();
	}

	/**
	 * Returns the selector buttons.
	 * @return Postilion and Console buttons
	 */
	public Component[] selectorControls() {
		return new Component[] {bPostilion, bConsole};
	}

	/**
	 * Switches always on top on or off.
	 * @param on switch the setting on?
	 */
	public void setKeepOnTop(boolean on) {
		keepOnTop = on;
		setAlwaysOnTop(on);
		table.setKeepOnTop(on);
	}

	/**
	 * Return whether this frame is in focus.
	 * @return focus status
	 */
	public boolean focused() {
		return focused;
	}
	
	public static void main(String[] args) {
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
		    if ("Nimbus".equals(info.getName())) {
		        try {
					UIManager.setLookAndFeel(info.getClassName());
				} catch (Exception e1) {
					// keep the default look and feel
				}
		    }
		}
		SwingUtilities.invokeLater( () -> new Client());
	}

	/** Updates {@link #focused} accordingly and informs {@link FocusManager}. */
	private class DiableFocusListener implements WindowFocusListener {
		public void windowGainedFocus(WindowEvent e) {
			focused = true;
		}
		public void windowLostFocus(WindowEvent e) {
			focused = false;
			FocusManager.lostFocus();
		}
	}

	private int getWidthRequired() {
		return table.getWidthRequired() + decisionInfo.getPreferredSize().width;
	}
	
	private int getHeightRequired() {
		int tHeight = table.getHeightRequired();
		int cHeight = decisionInfo.getMinimumSize().height;
		return 35 + (tHeight > cHeight ? tHeight : cHeight);
	}
}
