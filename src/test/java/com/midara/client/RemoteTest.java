/*
 * Tests the client's remote mode against the fixture's AnalysisServer, and in one test against a
 * bare loopback socket that reads the client's lines itself. The source is chosen in the Console,
 * and choosing REMOTE opens a sign-in dialog. AnalysisServer.paid decides whether the server
 * answers analysis requests, so it is set before signing in. After each test backToSelf resets the
 * source, the switch and the table. Results are read from the log, the decision panel, the hints
 * and private fields.
 */
package com.midara.client;

import static com.midara.client.ClientFixture.*;
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import com.midara.client.gui.FlatFileChooser;
import com.midara.client.gui.NumericTextField;
import com.midara.connection.Connection;

import com.midara.shared.Card;

import com.midara.util.Logger;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AnalysisServer;

class RemoteTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	@AfterEach
	void backToSelf() {
		source("SELF");
		AnalysisServer.paid = false;
		fresh("Blackjack 1");
	}

	/** Chooses a source in the Console, leaving the sign-in dialog open when one comes. */
	static void source(String name) {
		Console console = ConsoleTest.open();
		JComboBox<?> sources = find(console, JComboBox.class, c -> true);
		// invokeLater keeps this thread free to wait for the sign-in dialog that REMOTE opens, and
		// the Console is closed here only for SELF.
		SwingUtilities.invokeLater(() -> sources.setSelectedItem(name));
		if (name.equals("SELF")) {
			ConsoleTest.close(console);
		}
	}

	static void fill(Login login, String email, String password) {
		onEdt(() -> {
			find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(email);
			find(login, JPasswordField.class, f -> true).setText(password);
		});
		click(login, "OK");
	}

	static void signIn(boolean paid) {
		AnalysisServer.paid = paid;
		source("REMOTE");
		fill(waitForWindow(Login.class), "player@example.com", "secret");
		until(() -> Connection.online());
		ConsoleTest.close(waitForWindow(Console.class));
	}

	static boolean logged(String text) {
		return count(text) > 0;
	}

	static int count(String text) {
		try {
			// With limit -1 trailing empty pieces are kept, so the piece count minus one counts
			// every occurrence, including one at the very end. A log that cannot be read counts as
			// zero.
			return log().split(text, -1).length - 1;
		} catch (Exception e) {
			return 0;
		}
	}

	@Test
	void signInRefusesMissingCredentialsThenLogsTheSubscription() throws Exception {
		source("REMOTE");
		Login login = waitForWindow(Login.class);
		fill(login, "", "secret");
		until(() -> logged("ERROR: Empty or invalid email"));
		fill(login, "player@example.com", "");
		until(() -> logged("ERROR: No password supplied"));
		assertTrue(login.isShowing());
		// The unpaid notice is counted before the good sign-in, so only a new notice ends the
		// wait.
		int unpaid = count("Subscription expired or account awaiting first payment");
		fill(login, "player@example.com", "secret");
		until(() -> count("Subscription expired or account awaiting first payment") > unpaid);
		assertTrue(Connection.online());
		Console console = waitForWindow(Console.class);
		assertTrue(onEdt(() -> find(console, JButton.class, b -> b.getText().contains("Play&nbsp;history")).isEnabled()));
		ConsoleTest.close(console);
	}

	@Test
	void signingInWithNoServerShowsTheConsole() throws Exception {
		// With the shared server closed, sign-in finds no peer. The finally block starts a new
		// server on port 17171 with the same folder for later tests.
		server.close();
		try {
			onEdt(() -> Connection.setSource("REMOTE"));
			pressLater(VK_L);
			fill(waitForWindow(Login.class), "player@example.com", "secret");
			ConsoleTest.close(waitForWindow(Console.class));
			assertFalse(Connection.online());
		} finally {
			server = new AnalysisServer(17171, served);
		}
	}

	@Test
	void anUnpaidAccountFallsBackToLocalHints() {
		signIn(false);
		int disconnects = count("WARNING: Disconnected. Using Basic strategy, flat bets.");
		EntryTest.deal();
		until(() -> count("WARNING: Disconnected. Using Basic strategy, flat bets.") > disconnects);
		until(() -> "STAND".equals(hint(0, 0)));
		assertTrue((Boolean) field(player(0), "localHint"));
		pressLater(VK_W);
		answer("hole card not revealed", "Yes");
		until(() -> table.getDealer().clear());
		press(VK_T);
		assertEquals("8", decision("Seen This Shoe"), "the shoe's counts follow the sweep");
	}

	@Test
	void aPaidAccountGetsTheServersHintsStakesInsuranceSideBetsAndReturns() {
		signIn(true);
		int disconnects = count("Disconnected");
		fresh("Blackjack 1");
		// On a fresh shoe the true count is 0, so the server's stake equity is -0.005 + 0.005 × 0.
		until(() -> "-0.0050".equals(decision("Stake Equity")));
		EntryTest.deal();
		until(() -> !decision("Stand Equity").isEmpty());
		assertEquals("STAND", hint(0, 0));
		assertFalse((Boolean) field(player(0), "localHint"));

		Object service = field(table.strategy, "service");
		// All three seats stand, and T then 9 make the dealer 6, T, 9, a bust at 25. Each seat
		// wins a unit, so the service's cumulative total ends at the bankroll plus 3.
		press(VK_SPACE, VK_SPACE, VK_SPACE, VK_T);
		pressLater(VK_9);
		answer("Sweep?", "No");
		until(() -> (Double) field(service, "cumulative") == Console.getBankroll() + 3);

		fresh("Blackjack 1");
		// Against an ace the server rules on insurance. Tens are about 4 in 13 of a nearly full
		// shoe, under the third that is needed, so it says not to take it.
		press(VK_T, VK_5, VK_9, VK_A, VK_6, VK_5, VK_9);
		until(() -> "DON'T TAKE INSURANCE".equals(table.getDealer().getSideBetHint()));

		fresh("Blackjack 1");
		List<Card> lowCards = new ArrayList<>();
		// 192 cards, 24 for each code from 1 to 8, are marked seen and the stakes are asked for
		// again. The shoe then sent makes the server's pair side bet pay, so it offers PAIR with a
		// stake of 1.
		for (int i = 0; i < 24 * 8; i++) {
			lowCards.add(new ClientCard(1 + i % 8, false));
		}
		onEdt(() -> {
			table.strategy.update(null, lowCards);
			table.strategy.restake(true);
		});
		until(() -> "PAIR : 1".equals(table.getDealer().getSideBetHint()));
		assertEquals(disconnects, count("Disconnected"));
	}

	@Test
	void aPaidLightningTableShowsTheMultiplierPanel() {
		signIn(true);
		fresh("Lightning 1");
		EntryWidget widget = (EntryWidget) field(table, "widget");
		until(() -> widget.isLightning());
		assertTrue(widget.showing());
		fresh("Blackjack 1");
		assertFalse(widget.isLightning());
		onEdt(() -> table.hideWidget());
	}

	@Test
	void logLinesAndDealerCardsGoToTheServerWhileSignedIn() throws Exception {
		Path hosts = root.resolve("Hosts.csv");
		String shipped = Files.readString(hosts);
		// Hosts.csv is rewritten to point REMOTE at this loopback socket on a free port, and the
		// finally block restores it.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Files.writeString(hosts, "Source,Address,SignUp\nREMOTE,localhost:" + peer.getLocalPort() + ",\n");
			source("REMOTE");
			try (Socket socket = peer.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				// A read timeout makes a line that never comes fail the test rather than hang it.
				socket.setSoTimeout(10000);
				fill(waitForWindow(Login.class), "player@example.com", "secret");
				assertTrue(in.readLine().startsWith("{\"command\":\"Login\",\"args\":[\"player@example.com\""));
				// An unpaid Status with no expiry is enough to put the client online.
				out.println("{\"name\":\"Status\",\"message\":{\"status\":0,\"expiry\":0}}");
				until(() -> Connection.online());
				ConsoleTest.close(waitForWindow(Console.class));
				Logger.get().warn("A line for the server");
				String line;
				do {
					line = in.readLine();
				} while (!line.contains("A line for the server"));
				assertEquals("{\"command\":\"Log\",\"args\":[\"WARNING\",\"A line for the server\"]}", line);

				fresh("Lightning 1");
				EntryWidget widget = (EntryWidget) field(table, "widget");
				// The multiplier fields are private to the widget and set by reflection. The
				// dealer's 6 and T then send RecordDealerCards, which must carry both values.
				onEdt(() -> {
					((NumericTextField) field(widget, "tfLightningCurrent")).setValue(2);
					((NumericTextField) field(widget, "tfLightningNext")).setValue(3);
				});
				press(VK_HOME, VK_6, VK_END, VK_T);
				do {
					line = in.readLine();
				} while (!line.startsWith("{\"command\":\"RecordDealerCards\""));
				assertTrue(line.contains("\"lightningMultiplier\":2,") && line.contains("\"nextMultiplier\":3,"), line);
				onEdt(() -> table.hideWidget());
			}
		} finally {
			Files.writeString(hosts, shipped);
		}
	}

	@Test
	void playHistoryListsTheServersFilesAndSavesTheChosenOnes() throws Exception {
		// Files go in the served folder's Output. The server answers FetchFile for any signed-in
		// account, so an unpaid sign-in is enough.
		Files.createDirectories(served.resolve("Output"));
		Files.writeString(served.resolve("Output/deals1.csv"), "deal,cards\n1,T 6\n");
		Files.writeString(served.resolve("Output/deals2.csv"), "deal,cards\n2,9 9\n");
		signIn(false);
		Console console = ConsoleTest.open();
		click(console, "Play&nbsp;history");
		// The first chooser ticks row 0 and is closed by a window-closing event, which must save
		// nothing.
		FlatFileChooser closed = tick(0);
		SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		until(() -> !closed.isShowing());
		click(console, "Play&nbsp;history");
		click(tick(1), "OK");
		until(() -> Files.exists(root.resolve("Output/deals2.csv")));
		ConsoleTest.close(console);
		assertEquals("deal,cards\n2,9 9\n", Files.readString(root.resolve("Output/deals2.csv")));
		assertFalse(Files.exists(root.resolve("Output/deals1.csv")), "closing the chooser cancels it");
	}

	/** Waits for the file chooser, which lists the served files, and ticks the given row. */
	private static FlatFileChooser tick(int row) {
		FlatFileChooser chooser = waitForWindow(FlatFileChooser.class);
		onEdt(() -> {
			JTable files = find(chooser, JTable.class, t -> true);
			// The server sorts the names it lists, so deals1.csv comes first, and column 0 holds
			// the tick boxes.
			assertEquals("deals1.csv", files.getValueAt(0, 1));
			files.setValueAt(true, row, 0);
		});
		return chooser;
	}
}
