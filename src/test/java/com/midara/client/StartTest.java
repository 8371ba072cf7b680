/*
 * Checks the client as it starts and runs. The tests cover the sign-in shown at start, the main
 * window's controls and decision panel, the resource files and kept log files, loading a chosen
 * table's parameters, where log lines go, and what the Console's sign-up button does.
 */
package com.midara.client;

import static com.midara.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.midara.client.gui.LEDButton;
import com.midara.util.Logger;

import java.nio.file.Files;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	@Test
	void startsWithSignInThenMainWindowAndResourceFolder() throws Exception {
		assertTrue(loginShownAtStart);
		assertTrue(client.isShowing());
		assertNotNull(find(client.getContentPane(), Controls.class, c -> true));
		for (String button : new String[] {"Split", "Sweep", "Postilion", "Co<u>n</u>sole"}) {
			assertNotNull(find(client.getContentPane(), JButton.class, b -> b.getText().contains(button)), button);
		}
		assertTrue(client.decisionInfo.isShowing());
		for (String file : new String[] {"Params.csv", "ParamsKeys.csv", "Casinos.csv", "Tables.csv", "Providers.csv",
				"Hosts.csv", "View.csv"}) {
			assertTrue(Files.exists(root.resolve(file)), file);
		}
		try (Stream<java.nio.file.Path> logs = Files.list(root.resolve("log"))) {
			assertEquals(5, logs.count(), "the newest log files are kept");
		}
	}

	@Test
	void choosingATableLoadsItsParamsAndAsksToSweepCardsOut() {
		fresh("Blackjack 1");
		Controls controls = find(client.getContentPane(), Controls.class, c -> true);
		onEdt(() -> controls.getTable().setSelectedItem("Burn Seat 1"));
		assertEquals("Burn Seat 1", table.getTable());
		// Burn Seat 1 loads four seats, the last of them burning.
		assertEquals(4, table.players.size());
		assertTrue(player(3).burning());
		assertFalse(player(2).burning());

		// With a T on the table, choosing another table asks whether to sweep. The table is chosen
		// with invokeLater so answer can reply No, which keeps Burn Seat 1 and its card.
		press(java.awt.event.KeyEvent.VK_T);
		javax.swing.SwingUtilities.invokeLater(() -> controls.getTable().setSelectedItem("Suited 1"));
		answer("Sweep?", "No");
		until(() -> "Burn Seat 1".equals(onEdt(() -> (String) controls.getTable().getSelectedItem())));
		assertEquals("Burn Seat 1", table.getTable());
		assertEquals("T", cards(player(0), 0));
	}

	@Test
	void logLinesGoToTheFileAndConsoleAndLightTheButton() throws Exception {
		LEDButton led = find(client.getContentPane(), LEDButton.class, b -> true);
		// The button's text carries a colour code for the worst line logged: FFBB22 after a
		// warning and FF0000 after an error, which a later warning does not lower.
		Logger.get().warn("Test warning line");
		assertTrue(log().contains("WARNING: Test warning line"));
		assertTrue(led.getText().contains("FFBB22"));
		Logger.get().error("Test error line");
		assertTrue(led.getText().contains("FF0000"));
		Logger.get().warn("Another warning");
		assertTrue(led.getText().contains("FF0000"), "an error stays until the Console is seen");
		// Opening the Console shows the error in its text area, and once it closes the button
		// returns to 00DD00.
		pressLater(java.awt.event.KeyEvent.VK_N);
		Console console = waitForWindow(Console.class);
		assertTrue(find(console, javax.swing.JTextArea.class, t -> true).getText().contains("Test error line"));
		click(console, "OK");
		until(() -> !console.isShowing());
		until(() -> led.getText().contains("00DD00"));
	}

	@Test
	void signUpLogsWhereToSignUpWithoutABrowser() throws Exception {
		pressLater(java.awt.event.KeyEvent.VK_N);
		Console console = waitForWindow(Console.class);
		JButton signUp = find(console, JButton.class, b -> b.getText().contains("Sign&nbsp;up"));
		assertTrue(signUp.isEnabled());
		click(console, "Sign&nbsp;up");
		// The wait polls the log and treats a read failure as not yet logged.
		until(() -> {
			try {
				return log().contains("Please visit portal.example to sign up");
			} catch (Exception e) {
				return false;
			}
		});
		click(console, "OK");
		until(() -> !console.isShowing());
	}
}
