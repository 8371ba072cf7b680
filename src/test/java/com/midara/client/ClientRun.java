package com.midara.client;

import static com.midara.client.ClientFixture.*;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.midara.client.gui.NumericTextField;

/**
 * Runs the client in a JVM of its own, for the tests of starting and closing it: signs in when
 * asked to, prints what it restored, deals a hand and prints the first seat's hint when asked to,
 * changes it when asked to, lets a showing card-recognition frame finish, drags its right edge and
 * hides and shows it again, then closes the client as a user does, which ends the JVM.
 */
public final class ClientRun {

	public static void main(String[] args) {
		try {
			run(args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(2);
		}
	}

	private static void run(String[] args) throws Exception {
		String mode = args.length > 0 ? args[0] : "";
		boolean change = mode.equals("change");
		launch(change || mode.equals("signin") ? "player@example.com" : null, mode.equals("signin") ? "secret" : null);
		EntryWidget widget = (EntryWidget) field(table, "widget");
		System.out.println("view=" + client.getX() + "," + client.getY() + "," + table.getTable() + "," + Console.getBankroll()
				+ "," + Console.getTurnsToMiss() + "," + Login.getEmail() + "," + widget.showing() + "," + widget.getX() + "," + widget.getY());
		if (table.captorShowing()) {
			answer("Done", "OK");
			Captor captor = (Captor) field(table, "captor");
			Rectangle bounds = captor.getBounds();
			System.out.println("captor=" + bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
			int y = bounds.height / 2;
			captorMouse(captor, MouseEvent.MOUSE_ENTERED, bounds.width - 2, y, 0);
			captorMouse(captor, MouseEvent.MOUSE_PRESSED, bounds.width - 2, y, 0);
			captorMouse(captor, MouseEvent.MOUSE_DRAGGED, bounds.width - 2, y, 40);
			captorMouse(captor, MouseEvent.MOUSE_RELEASED, bounds.width - 2, y, 40);
			onEdt(() -> table.showCaptor(false));
			SwingUtilities.invokeLater(() -> table.showCaptor(true));
			answer("Done", "OK");
		}
		if (mode.equals("deal")) {
			fresh("Blackjack 1");
			press(KeyEvent.VK_T, KeyEvent.VK_5, KeyEvent.VK_9, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_5, KeyEvent.VK_9);
			System.out.println("hint=" + hint(0, 0));
		}
		if (change) {
			onEdt(() -> {
				client.setLocation(100, 120);
				table.setTable(CASINO, "Suited 1");
				table.showWidget();
				((JFrame) field(widget, "frame")).setLocation(30, 40);
			});
			Console console = ConsoleTest.open();
			onEdt(() -> {
				find(console, NumericTextField.class, f -> f.getPreferredSize().width == 120).setValue(500);
				find(console, NumericTextField.class, f -> f.getPreferredSize().width == 30).setValue(2);
			});
			ConsoleTest.close(console);
		}
		SwingUtilities.invokeLater(() -> client.dispatchEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING)));
		answer("Close Diable Companion?", "OK");
		Thread.sleep(10000);
		System.exit(1);
	}

	private static void captorMouse(Captor captor, int id, int x, int y, int moved) {
		onEdt(() -> captor.dispatchEvent(new MouseEvent(captor, id, System.currentTimeMillis(), 0, x + moved, y,
				captor.getX() + x + moved, captor.getY() + y, 1, false, MouseEvent.BUTTON1)));
	}
}
