/*
 * Enters cards by keyboard and mouse on a fresh table and checks the results: cards in each seat,
 * hints, the decision panel's scores and counts, focus and selection moves, splits, sweeps and
 * shoe changes. A deal gives one card to each of the three seats, one to the dealer, then a second
 * to each seat, after which the dealer shows a hole card.
 */
package com.midara.client;

import static com.midara.client.ClientFixture.*;
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import com.midara.analysis.CardsRemaining;
import com.midara.shared.Card;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntryTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	/** T, 5 and 9 to the three seats, 6 to the dealer, then 6, 5 and 9. */
	static void deal() {
		fresh("Blackjack 1");
		press(VK_T, VK_5, VK_9, VK_6, VK_6, VK_5, VK_9);
	}

	@Test
	void aDealShowsBasicStrategyHintsScoresAndCounts() {
		deal();
		assertEquals("T 6", cards(player(0), 0));
		assertEquals("5 5", cards(player(1), 0));
		assertEquals("9 9", cards(player(2), 0));
		assertEquals("6 ?", onEdt(() -> Card.toString(table.getDealer().getHand())), "the hole card follows the deal");
		assertEquals("STAND", hint(0, 0));
		assertEquals("DOUBLE", hint(1, 0));
		assertEquals("SPLIT", hint(2, 0));
		assertEquals("16 vs 6", decision("Card scores"));
		assertEquals("0.5115", decision("HiLo"));
		// Seven cards have been entered, and the dealer's hole card is not among them.
		assertEquals("7", decision("Seen This Shoe"));
	}

	@Test
	void anEmptyTableHintsMinimumStakesAndAnAceWarnsAgainstInsurance() {
		fresh("Blackjack 1");
		assertEquals("[MIN]", hint(0, 0));
		press(VK_T, VK_5, VK_9, VK_A, VK_6, VK_5, VK_9);
		assertEquals("DON'T TAKE INSURANCE", table.getDealer().getSideBetHint());
	}

	@Test
	void anUnreadableStrategyFileFallsBackToSimpleStrategy() throws Exception {
		Path file = root.resolve("BasicHole.csv");
		// A BasicHole.csv that cannot be a strategy table is put in the resource folder, and the
		// finally block deletes it afterwards.
		Files.writeString(file, "not,a,strategy");
		try {
			fresh("Blackjack 1");
			// Seat 0 gets T and 7, a hard 17, and seats 1 and 2 get pairs of fives and nines, so
			// the fallback must still stand, double and split.
			press(VK_T, VK_5, VK_9, VK_6, VK_7, VK_5, VK_9);
			assertEquals("STAND", hint(0, 0));
			assertEquals("DOUBLE", hint(1, 0));
			assertEquals("SPLIT", hint(2, 0));
		} finally {
			Files.delete(file);
		}
		fresh("Blackjack 1");
		// Seat 0 now holds 5 and 3, a hard 8 against the dealer's 5, which is a hit.
		press(VK_5, VK_T, VK_T, VK_5, VK_3, VK_T, VK_T);
		assertEquals("HIT", hint(0, 0), "a readable file is read whole again");

		Path home = Files.createTempDirectory("home");
		Files.writeString(home.resolve("BasicHole.csv"), "not,a,strategy");
		assertTrue(CloseTest.run(home, "deal").contains("hint=STAND"), "a file unread from the start falls back too");
	}

	@Test
	void keysEditCardsAndMoveAroundTheTable() {
		fresh("Suited 1");
		// On a suited table a card takes two keys, rank then suit, and a finished card moves focus
		// to the next seat.
		press(VK_K, VK_S);
		assertEquals("KS", cards(player(0), 0));
		assertSame(player(1), FocusManager.focusContainer);
		press(VK_2, VK_ESCAPE);
		assertEquals("", cards(player(1), 0), "Escape drops an unfinished card");
		press(VK_SPACE);
		assertSame(player(2), FocusManager.focusContainer, "Space stands");
		press(VK_HOME);
		assertSame(table.getDealer(), FocusManager.focusContainer);
		press(VK_6, VK_D);
		assertSame(player(0), FocusManager.focusContainer, "the dealer's up card leads back to the first seat");
		press(VK_END, VK_SLASH);
		assertEquals("6D ?", onEdt(() -> Card.toString(table.getDealer().getHand())));
		assertSame(player(0), FocusManager.focusContainer);
		press(VK_LEFT);
		assertSame(player(1), FocusManager.focusContainer);
		press(VK_RIGHT, VK_UP, VK_INSERT, VK_Q, VK_D);
		assertEquals("QD KS", cards(player(0), 0), "Insert adds a card before the focused one");
		press(VK_UP, VK_UP, VK_DELETE);
		assertEquals("KS", cards(player(0), 0), "Delete removes the focused card");
	}

	@Test
	void shiftWithArrowsSelectsSeveralCards() {
		deal();
		press(VK_UP, VK_UP);
		// Shift is held across the Down press by separate press and release calls, so the move
		// extends the selection to two cards.
		press(VK_SHIFT);
		press(VK_DOWN);
		release(VK_SHIFT);
		assertEquals(2, FocusManager.focused.size());
	}

	@Test
	void pSplitsAPair() {
		deal();
		press(VK_LEFT, VK_LEFT);
		assertSame(player(2), FocusManager.focusContainer);
		press(VK_P);
		assertEquals(2, player(2).handCount());
		assertEquals("9", cards(player(2), 0));
		assertEquals("9", cards(player(2), 1));
	}

	@Test
	void sweepMovesTheDealToTheSweepRowAndEditingItUpdatesTheCounts() {
		deal();
		// W is queued with pressLater because the sweep first asks about the unrevealed hole card,
		// and answer replies Yes to that dialog.
		pressLater(VK_W);
		answer("hole card not revealed", "Yes");
		until(() -> table.getDealer().clear());
		// The six seat cards, the dealer's 6 and the hole card make eight swept cards, while the
		// seen count stays at 7.
		assertEquals(8, table.sweep.getCards().size());
		assertEquals("7", decision("Seen This Shoe"));
		paint();
		ClientCard ten = (ClientCard) onEdt(() -> table.sweep.getCards().stream().filter(c -> c.toString().equals("T")).findFirst().get());
		click(ten);
		press(VK_2);
		assertEquals("2", ten.toString());
		assertEquals("0.8525", decision("HiLo"));
		// The strategy's private cardsRemaining is read by reflection to check that the counts by
		// rank and by card agree after the edit.
		CardsRemaining counts = (CardsRemaining) field(table.strategy, "cardsRemaining");
		assertEquals(counts.remainingByRank[2], counts.remainingByCard[0][2], "the counts by card follow the edit");
	}

	static void click(Card card) {
		Rectangle bounds = onEdt(() -> ((ClientCard) card).getBounds());
		mouse(table, MouseEvent.MOUSE_PRESSED, bounds.x + 4, bounds.y + 4);
		mouse(table, MouseEvent.MOUSE_RELEASED, bounds.x + 4, bounds.y + 4);
	}

	@Test
	void arrowsMoveAlongAndBetweenTheRowsOfAWrappedSweep() {
		fresh("Blackjack 1");
		List<Card> swept = table.sweep.getCards();
		until(() -> {
			// Cards cycling through codes 1 to 9 are added and the table painted until the sweep
			// wraps into three rows, which shows as two row breaks.
			onEdt(() -> swept.add(new ClientCard(swept.size() % 9 + 1, false)));
			paint();
			return ((int[]) field(table.sweep, "rowBreaks")).length == 2;
		});
		int[] breaks = (int[]) field(table.sweep, "rowBreaks");
		click(swept.get(breaks[1]));
		press(VK_LEFT);
		assertSame(swept.get(breaks[1]), FocusManager.focused.get(0), "the third row starts at its break");
		press(VK_UP);
		assertSame(swept.get(breaks[0]), FocusManager.focused.get(0));
		press(VK_DOWN);
		assertSame(swept.get(breaks[1]), FocusManager.focused.get(0));
		click(swept.get(swept.size() - 1));
		press(VK_RIGHT);
		assertSame(swept.get(swept.size() - 1), FocusManager.focused.get(0), "the last card has none to its right");
	}

	@Test
	void aCompleteDealerHandSweepsByItself() {
		deal();
		press(VK_SPACE, VK_SPACE, VK_SPACE);
		assertSame(table.getDealer(), FocusManager.focusContainer);
		// T fills the hole card and 5 brings the dealer's 6, T and 5 to 21, so the sweep is
		// offered without W. The six seat cards and three dealer cards make nine.
		press(VK_T);
		pressLater(VK_5);
		answer("Sweep?", "Yes");
		until(() -> table.getDealer().clear());
		assertEquals(9, table.sweep.getCards().size());
	}

	@Test
	void postilionSchedulesAShoeChangeThatResetsTheCounts() {
		deal();
		// O schedules a shoe change that takes effect at the next sweep and empties the seen
		// count.
		press(VK_O);
		assertTrue(table.strategy.shoeChangeScheduled());
		pressLater(VK_W);
		answer("hole card not revealed", "Yes");
		until(() -> table.getDealer().clear());
		assertTrue(table.strategy.shoeChanging());
		assertEquals("0", decision("Seen This Shoe"));
	}
}
