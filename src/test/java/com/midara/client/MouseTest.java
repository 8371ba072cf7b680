/*
 * Sends synthetic press, drag and release events to the table at positions read from its laid-out
 * seats and cards. The tests check that a click focuses a seat, a dragged card changes seats, a
 * dragged box selects cards, a drag pans a table too wide for its window, and clicks on the entry
 * widget's picture enter cards. Positions are read after a paint.
 */
package com.midara.client;

import static com.midara.client.ClientFixture.*;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import com.midara.client.gui.ImagePanel;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MouseTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	private static void drag(int fromX, int fromY, int toX, int toY) {
		// The midpoint step gives the gesture two drag moves before the release.
		mouse(table, MOUSE_PRESSED, fromX, fromY);
		mouse(table, MOUSE_DRAGGED, (fromX + toX) / 2, (fromY + toY) / 2);
		mouse(table, MOUSE_DRAGGED, toX, toY);
		mouse(table, MOUSE_RELEASED, toX, toY);
	}

	private static Rectangle cardBounds(Player player, int index) {
		return onEdt(() -> ((ClientCard) player.getHand(0).get(index)).getBounds());
	}

	@Test
	void aClickFocusesASeat() {
		fresh("Blackjack 1");
		paint();
		Rectangle seat = onEdt(() -> player(2).getBounds());
		mouse(table, MOUSE_PRESSED, seat.x + 10, seat.y + 10);
		mouse(table, MOUSE_RELEASED, seat.x + 10, seat.y + 10);
		assertSame(player(2), FocusManager.focusContainer);
	}

	@Test
	void aCardDraggedToAnotherSeatMovesThere() {
		EntryTest.deal();
		paint();
		Rectangle ten = cardBounds(player(0), 0);
		Rectangle seat = onEdt(() -> player(1).getBounds());
		// The drop point lies 12 pixels inside seat 1's lower-left corner, so the ten leaves 6 in
		// seat 0 and lands after 5 5.
		drag(ten.x + 4, ten.y + 4, seat.x + 12, seat.y + seat.height - 12);
		assertEquals("6", cards(player(0), 0));
		assertEquals("5 5 T", cards(player(1), 0));

		EntryTest.deal();
		press(VK_LEFT, VK_LEFT, VK_P);
		assertEquals(2, player(2).handCount());
		paint();
		Rectangle nine = cardBounds(player(2), 0);
		// Dragging one split nine to seat 1 empties one of seat 2's two hands.
		drag(nine.x + 4, nine.y + 4, seat.x + 12, seat.y + seat.height - 12);
		assertEquals(1, player(2).handCount());
		assertEquals(0, player(2).handIndex(), "the hand left is the one in play");
	}

	@Test
	void dragAcrossCardsSelectsThem() {
		EntryTest.deal();
		until(() -> {
			paint();
			return !table.outsize();
		});
		Rectangle seat = onEdt(() -> player(0).getBounds());
		// The box runs from above and to the left of seat 0 to below its middle, covering both of
		// its cards, and blank selection entries are filtered out before comparing.
		drag(seat.x - 10, seat.y - 5, seat.x + seat.width / 2, seat.y + seat.height + 5);
		assertEquals("[T, 6]", FocusManager.focused.stream().filter(c -> !c.toString().isEmpty()).toList().toString());
	}

	@Test
	void dragPansAnOutsizedTable() {
		EntryTest.deal();
		java.awt.Dimension size = client.getSize();
		onEdt(() -> {
			// A window 500 pixels wide makes the table outsized, and the finally block restores
			// the old size for later tests.
			client.setSize(500, size.height);
			client.validate();
		});
		try {
			until(() -> {
				paint();
				return table.outsize();
			});
			int offset = table.getOffsetX();
			// A 40-pixel drag to the right along the bottom edge raises the horizontal offset by
			// 40.
			drag(5, table.getHeight() - 5, 45, table.getHeight() - 5);
			assertEquals(offset + 40, table.getOffsetX());
			BufferedImage image = new BufferedImage(table.getWidth(), table.getHeight(), BufferedImage.TYPE_INT_RGB);
			Rectangle seat = onEdt(() -> {
				// A seat whose left edge lies inside the visible width is painted with the table's
				// offsets into an off-screen image, and the pixel just inside the seat's corner
				// must be white.
				Player shown = (Player) table.players.stream().filter(p -> p.getBounds().x > 0 && p.getBounds().x < table.getWidth() - 1).findFirst().get();
				shown.paint(image.getGraphics(), table.getOffsetX(), table.getOffsetY());
				return shown.getBounds();
			});
			assertEquals(0xFFFFFF, image.getRGB(seat.x + 1, seat.y + 1) & 0xFFFFFF, "the seat's box is painted where the seat is");
		} finally {
			onEdt(() -> {
				client.setSize(size);
				client.validate();
			});
		}
	}

	@Test
	void clicksOnTheEntryWidgetEnterCardsAndStand() {
		fresh("Blackjack 1");
		onEdt(() -> table.showWidget());
		ImagePanel picture = widgetPicture();
		// On a plain table the point (180, 20) enters a 9 and moves focus to seat 1.
		mouse(picture, MOUSE_PRESSED, 180, 20);
		assertEquals("9", cards(player(0), 0));
		assertSame(player(1), FocusManager.focusContainer);
		mouse(picture, MOUSE_PRESSED, 50, 70);
		assertSame(player(2), FocusManager.focusContainer, "the left of the bottom strip stands");
		mouse(picture, MOUSE_PRESSED, 300, 70);
		assertSame(table.getDealer(), FocusManager.focusContainer, "its right goes to the dealer");

		fresh("Suited 1");
		mouse(widgetPicture(), MOUSE_PRESSED, 80, 20);
		assertEquals("KS", cards(player(0), 0), "on suited tables a click gives rank and suit");
		onEdt(() -> table.hideWidget());
	}

	static ImagePanel widgetPicture() {
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().equals("Diable Entry Widget") && frame.isShowing()) {
				return find(frame, ImagePanel.class, p -> true);
			}
		}
		throw new AssertionError("The entry widget is not showing");
	}
}
