/*
 * Drives the Console dialog through the shared client fixture: each test opens it with the N key,
 * changes its numeric fields or check boxes, closes it with OK, and then checks what reached the
 * Console's getters, the seats and the main window.
 */
package com.midara.client;

import static com.midara.client.ClientFixture.*;
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import com.midara.client.gui.NumericTextField;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsoleTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	static Console open() {
		// The key is queued with pressLater so this thread stays free to wait for the Console
		// window it opens.
		pressLater(VK_N);
		return waitForWindow(Console.class);
	}

	static void close(Console console) {
		click(console, "OK");
		until(() -> !console.isShowing());
	}

	@Test
	void bankrollAndTurnsToMissReachTheSeats() {
		fresh("Blackjack 1");
		Console console = open();
		onEdt(() -> {
			// The two numeric fields carry no names, so they are told apart by preferred width:
			// 120 for the bankroll and 30 for the turns to miss.
			find(console, NumericTextField.class, f -> f.getPreferredSize().width == 120).setValue(500);
			find(console, NumericTextField.class, f -> f.getPreferredSize().width == 30).setValue(2);
		});
		close(console);
		assertEquals(500, Console.getBankroll());
		assertEquals(2, Console.getTurnsToMiss());
		assertEquals(2, player(0).countdown());
		assertEquals(2, player(2).countdown());

		Console again = open();
		onEdt(() -> find(again, NumericTextField.class, f -> f.getPreferredSize().width == 30).setValue(null));
		close(again);
		assertNull(player(0).countdown(), "a blank never bets to stay in");
	}

	@Test
	void keepOnTopAndShowWidgetFollowTheirBoxes() {
		Console console = open();
		assertFalse(onEdt(() -> find(console, JCheckBox.class, b -> b.getText().equals("Card Recognition")).isEnabled()));
		click(console, "Keep on top");
		click(console, "Show Widget");
		until(() -> table.widgetShowing());
		close(console);
		until(() -> client.isAlwaysOnTop());

		Console again = open();
		click(again, "Keep on top");
		click(again, "Show Widget");
		until(() -> !table.widgetShowing());
		close(again);
		assertFalse(client.isAlwaysOnTop());
	}
}
