/*
 * Shares one running client across the client tests. start wipes the resource folder under the
 * user's home and seeds old log files. It then starts an AnalysisServer on port 17171 over a
 * temporary served folder and launches the client with the sign-in cancelled. The static fields
 * then hold the client, its table and those paths for later tests. Input goes straight to the
 * table's own key and mouse listeners on the event thread. The wait helpers poll every 50 ms for
 * up to 10 seconds before failing the test.
 */
package com.midara.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.midara.shared.PlayerBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import standin.AnalysisServer;

/**
 * Starts the client once for all tests, as Client.main does, with the stand-in server on the port
 * that the shipped Hosts.csv names, and drives it through its own listeners.
 */
final class ClientFixture {
	/**
	 * Casino name that fresh passes to setTable and setFeed.
	 */
	static final String CASINO = "Casino One";
	static Client client;
	static Table table;
	static Path root;
	static Path served;
	static AnalysisServer server;
	/**
	 * Set to true once launch in start has found the sign-in window showing.
	 */
	static boolean loginShownAtStart;

	private ClientFixture() {
	}

	/**
	 * Synchronized and guarded by client, so repeated calls from several test classes launch one
	 * client only.
	 */
	static synchronized void start() throws Exception {
		if (client != null) {
			return;
		}
		root = Paths.get(System.getProperty("user.home"), ".DiableCompanion");
		deleteTree(root);
		Files.createDirectories(root.resolve("log"));
		// Seeds six old log files before launch, so tests can see what the client does with logs
		// already present.
		for (int i = 0; i < 6; i++) {
			Files.writeString(root.resolve("log/log20010" + i + "-000000.txt"), "old");
		}
		served = Files.createTempDirectory("served");
		// The server hands out files from the temporary served folder.
		server = new AnalysisServer(17171, served);
		launch(null, null);
		loginShownAtStart = true;
	}

	/**
	 * Starts the client as Client.main does and answers the sign-in dialog: with the password, if
	 * one is given, it signs in, else it cancels, giving the email first if one is given.
	 */
	static void launch(String email, String password) {
		Client.main(new String[0]);
		Login login = waitForWindow(Login.class);
		if (email != null) {
			onEdt(() -> {
				find(login, javax.swing.JTextField.class, f -> true).setText(email);
				find(login, javax.swing.JPasswordField.class, f -> true).setText(password);
			});
		}
		// click only queues doClick on the event thread, so the next wait also covers the dialog
		// closing and the main frame appearing.
		click(login, password == null ? "Cancel" : "OK");
		client = waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof Client && frame.isShowing()) {
					return (Client) frame;
				}
			}
			return null;
		});
		table = client.table;
		// Tests may use the table only once its strategy has been set.
		until(() -> table.strategy != null);
	}

	/** Clears the table and loads the named table afresh, as its selection in Controls does. */
	static void fresh(String tableName) {
		onEdt(() -> {
			// Runs on the event thread in this order: strategy closed, dealer and sweep emptied,
			// then table and feed set again.
			table.strategy.onClose();
			table.getDealer().sweep();
			table.sweep.getCards().clear();
			table.setTable(CASINO, tableName);
			table.setFeed(CASINO, tableName);
		});
	}

	static void deleteTree(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> walk = Files.walk(path)) {
				// Reverse order visits children before their folders, since a folder must be empty
				// before it can be deleted.
				for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(p);
				}
			}
		}
	}

	static void onEdt(Runnable runnable) {
		try {
			// invokeAndWait blocks until the runnable ends; any failure, including one thrown
			// inside it, becomes an AssertionError that fails the test.
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static <T> T onEdt(Supplier<T> supplier) {
		// A list carries the value out of the lambda, since a local variable cannot be assigned
		// from inside it.
		List<T> result = new ArrayList<>();
		onEdt(() -> {
			result.add(supplier.get());
		});
		return result.get(0);
	}

	/** Presses keys on the table, through its key listener. */
	static void press(int... codes) {
		for (int code : codes) {
			// Each key gets its own invokeAndWait, so one press is fully handled before the next
			// starts.
			onEdt(() -> pressNow(code));
		}
	}

	/** Presses a key that opens a modal dialog, without waiting for it. */
	static void pressLater(int code) {
		// invokeLater is used because a modal dialog holds the event-thread call until the dialog
		// closes, which would also hold invokeAndWait.
		SwingUtilities.invokeLater(() -> pressNow(code));
	}

	private static void pressNow(int code) {
		// The event has no modifiers and no key char. It goes to the listeners directly instead of
		// through the event queue, so keyboard focus does not matter.
		KeyEvent event = new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : table.getKeyListeners()) {
			listener.keyPressed(event);
		}
	}

	static void release(int code) {
		onEdt(() -> {
			KeyEvent event = new KeyEvent(table, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener listener : table.getKeyListeners()) {
				listener.keyReleased(event);
			}
		});
	}

	static void mouse(Component target, int id, int x, int y) {
		// Only a drag carries the button-1 down mask; every event reports button 1 and a click
		// count of one.
		onEdt(() -> target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Paints the table off screen, which places its cards. */
	static void paint() {
		// The image is at least 1 by 1 because BufferedImage rejects a zero width or height, which
		// an unshown table has.
		onEdt(() -> table.paint(new BufferedImage(Math.max(table.getWidth(), 1), Math.max(table.getHeight(), 1),
				BufferedImage.TYPE_INT_RGB).getGraphics()));
	}

	static Player player(int seat) {
		return (Player) table.players.get(seat);
	}

	static String cards(PlayerBase player, int hand) {
		return onEdt(() -> com.midara.shared.Card.toString(player.getHand(hand)));
	}

	static String hint(int seat, int hand) {
		// Reads the player's private hints array by reflection; the array index is the hand index.
		return ((String[]) field(player(seat), "hints"))[hand];
	}

	static String decision(String row) {
		// Matches the first column ignoring case and returns the second column as text; a missing
		// row fails the test.
		return onEdt(() -> {
			JTable info = find(client.decisionInfo, JTable.class, t -> true);
			for (int i = 0; i < info.getRowCount(); i++) {
				if (row.equalsIgnoreCase(String.valueOf(info.getValueAt(i, 0)))) {
					return String.valueOf(info.getValueAt(i, 1));
				}
			}
			throw new AssertionError("No row " + row);
		});
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not at its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void until(BooleanSupplier condition) {
		// A false condition maps to null, so waitFor keeps polling.
		waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
	}

	static <T> T waitFor(Supplier<T> supplier) {
		// Polls every 50 ms for up to 10 s; an interrupt stops early and also fails. The return
		// after fail is never reached, because fail throws.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T result = supplier.get();
			if (result != null) {
				return result;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("Timed out waiting");
		return null;
	}

	static <T extends Window> T waitForWindow(Class<T> type) {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			return null;
		});
	}

	/** Waits for a message dialog that says the given text, and presses the given button on it. */
	static void answer(String message, String button) {
		JDialog dialog = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// A dialog matches when its option pane's message contains the text, so part
					// of the message is enough.
					JOptionPane pane = find((JDialog) window, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(message));
					if (pane != null) {
						return (JDialog) window;
					}
				}
			}
			return null;
		});
		click(dialog, button);
	}

	static void click(Container container, String text) {
		// Finds the first button, depth first, whose text contains the given text; the click is
		// queued, so this does not wait for any modal dialog it opens.
		AbstractButton button = onEdt(() -> find(container, AbstractButton.class, b -> b.getText() != null && b.getText().contains(text)));
		if (button == null) {
			fail("No button " + text);
		}
		SwingUtilities.invokeLater(button::doClick);
	}

	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component component : container.getComponents()) {
			// Depth first: a component is tested before its children, and the first match in
			// component order wins; returns null when nothing matches.
			if (type.isInstance(component) && test.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String log() throws IOException {
		try (Stream<Path> files = Files.list(root.resolve("log"))) {
			// Takes the greatest file name as the newest, which holds when log names sort by their
			// time stamp; an empty folder throws.
			Path newest = files.max(Comparator.naturalOrder()).orElseThrow();
			return Files.readString(newest);
		}
	}
}
