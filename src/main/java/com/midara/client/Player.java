/*
 * Keeps one seat's cards at a card table scored against 21, as one or more hands in the inherited
 * `cards` list, with `handIndex` marking the hand in play and `cardOrder` logging every card in
 * the order it arrived. Cards come either from a feed through add(int, int, Card), which checks
 * them for repeats and gaps, or from the user typing into empty ClientCard placeholders while this
 * seat holds focus. While focused, getHand and getCardOrder hide cards that fail valid(false).
 * Split, stand and next() move play between hands and call dealer.nextHand once no hand is left.
 * Focus state is the static FocusManager.focusContainer and FocusManager.focused, locked through
 * `focused`, while each hand list is locked on itself during edits. Hand 0 is drawn in the
 * rightmost 40-pixel column.
 */
package com.midara.client;

import com.midara.shared.Card;
import com.midara.shared.PlayerBase;
import com.midara.shared.Stake;
import com.midara.util.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Player extends PlayerBase implements FocusManager.FocusContainer {

	/**
	 * Set only by the graphical constructor; accepts() refuses any card this sweep accepts.
	 */
	private Sweep sweep;
	/**
	 * Every card added to any hand, placeholders included, in arrival order; emptied by clear().
	 */
	private final List<Card> cardOrder = new ArrayList<Card>();
	private final int seatIndex;
	private Table table;
	/**
	 * One hint slot per possible hand; its length is also the cap on the number of hands that
	 * canSplit allows.
	 */
	private final String[] hints;
	/**
	 * graphical is set only by the first constructor and enables the feed checks and focus
	 * handling in add; reswept makes resweep act once until clear() or revertResweep.
	 */
	private boolean graphical, localHint, reswept;
	/**
	 * Value countdown is reset to; null means no countdown.
	 */
	private Integer limit;
	/**
	 * Countdown captured by clear(), restored by revertResweep.
	 */
	private Integer prevCountdown;
	private final ParamsProvider params = ParamsProvider.get();

	public Player(final List<PlayerBase> players, final Sweep sweep, final int seatIndex, final Dealer dealer, final Table table, final int maxHands) {
		this(players, seatIndex, dealer, maxHands);
		this.sweep = sweep;
		this.table = table;
		graphical = true;
		FocusManager.add(this);
	}

	/**
	 * Starts with one empty hand, so hand 0 always exists; maxHands sizes hints and so caps
	 * splitting.
	 */
	public Player(final List<PlayerBase> players, final int seatIndex, final Dealer dealer, final int maxHands) {
		super(new Stake());
		this.players = players;
		this.seatIndex = seatIndex;
		this.dealer = dealer;
		hints = new String[maxHands];
		cards.add(new ArrayList<Card>());
	}

	public void setNilBetLimit(int limit) {
		// A negative limit turns the countdown off: -1 sets both to null, while 5 sets both to 5.
		if (limit < 0) this.limit = countdown = null;
		else this.limit = countdown = limit;
	}

	public int getSeatIndex() {
		return seatIndex;
	}
	
	@Override
    public int size(int handIndex) {
    	return getHand(handIndex).size();
    }

    @Override
    public int size() {
    	int result = 0;
    	for (int i = 0; i < cards.size(); ++i) {
    		int size = getHand(i).size();
    		if (size > result) result = size;
    	}
    	return result;
    }
    
	@Override
	public Integer countdown() {
		return countdown;
	}

	/**
	 * cardIndex is the feed's position for the card and only drives the checks; the card itself is
	 * always appended to the end of the hand, and a negative cardIndex skips the checks.
	 */
	public void add(int handIndex, int cardIndex, final Card card) {
		cardOrder.add(card);
		if (cardIndex >= 0) {
			final int size = size(handIndex);
			boolean again = graphical;
			final Logger logger = Logger.get();
			// The feed is naming a position the hand already fills.
			if (cardIndex < size) {
				// With one hand, an occupied position is first read as a split: for hand [8, 8]
				// and cardIndex 1, split(false) leaves one card in the hand at handIndex, so the
				// recheck below sees 1 < 1 as false and the card is appended as that hand's
				// second.
				if (cards.size() == 1) {
					if (canSplit(handIndex, false, true)) {
						this.handIndex = handIndex;
						split(false);
					}
				}
				if (graphical && cardIndex < size(handIndex)) {
					again = false;
					// Same card text at an occupied position counts as a repeat and is dropped
					// after the warning.
					if (cards.get(handIndex).get(cardIndex).toString().equals(card.toString())) {
						StringBuilder msg = new StringBuilder("Player ");
						msg.append(seatIndex + 1);
						if (cards.size() > 1) msg.append(" Hand ").append(handIndex + 1);
						msg.append(" received duplicate ").append(card).append(" from feed");
						logger.warn(msg.toString());
						return;
					}
					// A different card is still appended below; again is false, so no missing-card
					// check follows.
					StringBuilder msg = new StringBuilder("Player ");
					msg.append(seatIndex + 1);
					if (cards.size() > 1) msg.append(" Hand ").append(handIndex + 1);
					msg.append(" received unexpected extra ").append(card).append(" from feed at position ").append(cardIndex + 1);
					logger.warn(msg.toString());
				}
			}
			// The feed skipped a position, for example cardIndex 3 on a two-card hand.
			if (again && cardIndex > size) {
				StringBuilder msg = new StringBuilder();
				msg.append("Missing card detected for Player ");
				msg.append(seatIndex + 1);
				if (cards.size() > 1) msg.append(" Hand ").append(handIndex + 1);
				logger.warn(msg.toString());
				// Focus is taken only if no container holds it; handIndex is set first because
				// add() places the placeholder in the current hand, where the user can type the
				// missing card.
				if (FocusManager.focusContainer == null) {
					this.handIndex = handIndex;
					FocusManager.focusContainer = this;
					synchronized (FocusManager.focused) {
						FocusManager.focused.clear();
						FocusManager.focused.add(add());
					}
				}
			}
		}
		final List<Card> cards = this.cards.get(handIndex);
		synchronized (cards) {
			cards.add(card);
		}
		// Clears round info when this is the round's first card.
		if (graphical) clearAtStart();
		// While focused, the feed does not move the hand the user is editing.
		if (graphical && FocusManager.focusContainer != this) this.handIndex = handIndex;
	}

	public List<Card> getCardOrder() {
		// While focused, returns a filtered copy without placeholders; otherwise the live list.
		if (FocusManager.focusContainer == this) {
			final List<Card> result = new ArrayList<Card>();
			for (final Card card : cardOrder) if (card.valid(false)) result.add(card);
			return result;
		}
		return cardOrder;
	}

	@Override
	public List<Card> getHand(int handIndex) {
		// Copies under the hand's lock; an index error during the copy is logged and that card
		// skipped.
		if (FocusManager.focusContainer == this) {
			final List<Card> cards = this.cards.get(handIndex);
			final List<Card> result = new ArrayList<Card>();
			synchronized (cards) {
				for (int i = 0; i < cards.size(); i++) {
					try {
						if (cards.get(i).valid(false)) result.add(cards.get(i));
					} catch (IndexOutOfBoundsException e) {
						Logger.get().warn(e);
					}
				}
			}
			return result;
		}
		return this.cards.get(handIndex);
	}

	public FocusManager.Focusable insert(final FocusManager.Focusable index) {
		// An empty-text target yields null, so placeholders do not stack; the new placeholder
		// takes the target's position and pushes it down.
		if (index.toString().isEmpty()) return null;
		ClientCard result = new ClientCard(params.showSuits());
		cardOrder.add(result);
		final List<Card> cards = this.cards.get(handIndex);
		synchronized (cards) {
			cards.add(cards.indexOf(index), result);
		}
		return result;
	}

	/**
	 * Forced when the score is 21 or more, the hand reaches charlie() cards, one of two hands
	 * starting with rank 1 already has two cards while hitSplitAces is off, or the hand is
	 * doubled; && binds before ||.
	 */
	public boolean forcedStand(final int handIndex) {
        final List<Card> hand = getHand(handIndex);
        synchronized (hand) {
            if (Card.score(hand) < 21) {
                int size = hand.size();
                return size == params.charlie() || cards.size() == 2 && size > 1 && !params.hitSplitAces() && Card.rank(hand.get(0).getCode()) == 1 || stake.doubled(handIndex);
            }
            return true;
        }
    }

	/**
	 * Undoes a resweep by restoring the countdown captured at clear().
	 */
	public void revertResweep() {
		if (reswept && countdown != null) {
			countdown = prevCountdown;
		}
		reswept = false;
	}

	/**
	 * Runs once per round: a countdown at 0, or any stake, resets it to limit, else it drops by
	 * one; limit 3 with no stake goes 3, 2, 1, 0, then back to 3.
	 */
	public void resweep() {
		if (!reswept) {
			if (countdown != null) {
				if (countdown == 0 || stake.getStake() > 0) {
					countdown = limit;
				} else {
					--countdown;
				}
			}
		}
		reswept = true;
	}

	/**
	 * Captures the countdown so a later resweep can be undone, and keeps exactly one emptied hand
	 * list, the last one in the list.
	 */
	public void clear() {
		reswept = false;
		prevCountdown = countdown;
		while (cards.size() > 1) cards.remove(0);
		cards.get(0).clear();
		handIndex = 0;
		cardOrder.clear();
	}

	/**
	 * Needs exactly two valid cards, room for another hand and, when withDealtCheck is set, a
	 * dealt dealer; cards match by first text character when withRules and splitLikeTens are both
	 * set, else by equal score().
	 */
	public boolean canSplit(final int handIndex, final boolean withRules, final boolean withDealtCheck) {
    	if (burning()) return false;
	    if (cards.size() != hints.length) {
	        final List<Card> hand = getHand(handIndex);
	        synchronized(hand) {
	            final int size =  hand.size();
	            return (dealer.dealt(false) || !withDealtCheck) && cards.size() < hints.length && size == 2 && hand.get(0).valid(false) && hand.get(1).valid(false) && (withRules && params.splitLikeTens() ? hand.get(0).toString().charAt(0) == hand.get(1).toString().charAt(0) : hand.get(0).score() == hand.get(1).score());
	        }
	    }
	    return false;
	}

	public void split() {
		split(true);
	}

	/**
	 * manual marks a user split: it is rule-checked, spreads extra cards and adds a focused
	 * placeholder; the feed path passes false.
	 */
	public void split(boolean manual) {
	    if (canSplit(handIndex, manual, false)) {
	    	// Focus is dropped before the hand lists are reshaped; blurring the container also
	    	// removes placeholders.
	    	synchronized (FocusManager.focused) {
	        	if (table != null && FocusManager.focused.size() > 0) {
	        		FocusManager.focused.get(0).blur();
	        		FocusManager.focusContainer.blur();
	        	}
	    	}
	    	if (table != null) table.client.decisionInfo.clearDecisionInfo(false);
	    	final ParamsProvider params = ParamsProvider.get();
	    	final boolean splitLeft = params.splitLeft();
	    	final boolean playLeft = params.splitPlayLeft();
	    	final boolean dealFirst = params.splitDealFirst();
	    	final int count = cards.get(handIndex).size();
	    	// For handIndex 0 with splitLeft false, the new list is inserted at 0, the original
	    	// moves to 1, and the new hand takes the original's second card.
	    	final int splitFrom = handIndex + (splitLeft ? 0 : 1);
	    	final int splitTo = handIndex + (splitLeft ? 1 : 0);
	        cards.add(splitTo, new ArrayList<Card>());
	        cards.get(splitTo).add(cards.get(splitFrom).get(1));
	        synchronized (cards.get(splitFrom)) {
		        cards.get(splitFrom).remove(1);
	        }
	        if (manual && count > 2) { // share out the cards beyond the split pair between the two hands
		        final List<Card> hand1 = new ArrayList<Card>();
		        final List<Card> hand2 = new ArrayList<Card>();
	        	int i = 0;
		        while (cards.get(splitFrom).size() > 1) {
			        // With dealFirst, the second extra card goes to hand2 and the rest to hand1;
			        // extras x, y, z give hand1 [x, z] and hand2 [y], and without dealFirst all go
			        // to hand1.
			        final List<Card> target = dealFirst && i == 1 ? hand2 : hand1;
		    		target.add(cards.get(splitFrom).get(1));
	                synchronized (cards.get(splitFrom)) {
			            cards.get(splitFrom).remove(1);
	                    i++;
	                }
		        }
		        if (hand1.size() > 0) {
		        	// hand1's first card goes to the hand played first, then hand2's card to the
		        	// other, then hand1's remaining cards.
		        	int target = playLeft ? handIndex + 1 : handIndex;
	                synchronized(cards.get(target)) {
			            cards.get(target).add(hand1.get(0));
	                }
	                hand1.remove(0);
		        }
		        if (hand2.size() > 0) {
	                if (table != null) table.setHints(false, true);
		        	int target = playLeft ? handIndex : handIndex + 1;
	                synchronized(cards.get(target)) {
			            cards.get(target).add(hand2.get(0));
	                }
	                hand2.remove(0);
	                if (hand2.size() > 0) {
			        	Logger.get().error("Error splitting : " + " hand 1 was " + Arrays.toString(hand1.toArray()) + "  hand 2 was " + Arrays.toString(hand2.toArray()));
	                }
		        }
		        while (hand1.size() > 0) {
	                if (table != null) table.setHints(false, true);
		        	int target = playLeft ? handIndex + 1 : handIndex;		        	
	                synchronized(cards.get(target)) {
			            cards.get(target).add(hand1.get(0));
	                }
	                hand1.remove(0);
		        }
	        }
	        // If a manual split leaves every hand above 20, nothing is left to play here, so the
	        // dealer moves to the next seat.
	        final int[] scores = new int[cards.size()];
        	int minScore = scores[0] = ClientCard.score(cards.get(0));
	        for (int i = 1; i < scores.length; i++) {
	        	scores[i] = ClientCard.score(cards.get(i));
	        	if (scores[i] < minScore) minScore = scores[i];
	        }
	        if (manual && minScore > 20) {
	        	dealer.nextHand(seatIndex);
	        	table.setHints(false, true);
	        } else {
		        // With playLeft the post-increment makes other the old index and play moves to
		        // handIndex + 1; otherwise other is the hand to the right in the list.
		        final int other = playLeft ? handIndex++ : handIndex + 1;
		        // Play switches to other when, under dealFirst, the current hand already has a
		        // second card and other has only one, or when the current hand is above 20.
		        if (dealFirst && cards.get(handIndex).size() > 1 && cards.get(other).size() == 1 || scores[handIndex] > 20) handIndex = other;
		        if (manual) {
		            // The placeholder goes into the hand now in play and takes focus, so its next
		            // card can be typed.
		            final ClientCard card = new ClientCard(params.showSuits());
	                synchronized(cards.get(handIndex)) {
			            cards.get(handIndex).add(card);
	                }
	        		synchronized (FocusManager.focused) {
				        FocusManager.focused.clear();
				        FocusManager.focused.add(card);
	        		}
		        	cardOrder.add(card);
		        }
		        if (table != null) table.setHints(false, true);
	        }
	    }
	}

	public void surrender() {
		stake.surrender();
	}

	public void setHint(final int handIndex, final String hint, boolean local) {
		hints[handIndex] = hint;
		localHint = local;
	}

	/**
	 * Clears all hints, then sets slot 0 to "[25]" for a positive stake of 25, or "[MIN]" with
	 * setMin; a bet indicator or a stake of 0 shows the bare number.
	 */
	public void setStakeHint(final int hint, final boolean betIndicator, final boolean local, boolean setMin) {
		Arrays.fill(hints, null);
		if (hint > 0 && !betIndicator) hints[0] = setMin ? "[MIN]" : "[" + hint + "]";
		else hints[0] = "" + hint;
		stake.setStake(hint, betIndicator);
		localHint = local;
	}

	public void clearHints() {
		Arrays.fill(hints, null);
	}

	/**
	 * Layout constants: card text rows are 17 pixels apart and the hint, insurance and
	 * notification rows stack upward from top.
	 */
	static int innerGap = 8;

	static int hintTextLevel = top - innerGap;
	static int insuranceTextLevel = hintTextLevel - 17;
	static int notificationTextLevel = hintTextLevel - 34;

	private final List<PlayerBase> players;
	private final Dealer dealer;

	/**
	 * Gives every card of the hand holding model, or of all hands when model is null; extend is
	 * not used.
	 */
	public List<FocusManager.Focusable> getFocusables(final FocusManager.Focusable model, final boolean extend) {
		List<FocusManager.Focusable> result = new ArrayList<FocusManager.Focusable>();
		for (List<Card> hand : cards) {
			if (model == null || hand.contains(model)) {
				synchronized (hand) {
					for (Card card : hand) {
						result.add((ClientCard)card);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Arrow-key moves: LEFT raises handIndex because hand 0 is drawn rightmost, and at the last
	 * hand the index is put back and null returned to leave this seat; shift always leaves.
	 */
	public FocusManager.Focusable next(FocusManager.Focusable source, final int keyCode, final boolean shift) {
		try {
			int cardIndex = cards.get(handIndex).indexOf(source);
			switch (keyCode) {
				case KeyEvent.VK_DOWN:
					// Example: hand [K, 7] with focus on 7 and DOWN without shift gives cardIndex
					// 2, equal to the size, so a placeholder is appended below and returned.
					boolean valid = cards.get(handIndex).get(cardIndex).valid(false); //can move down if it is valid card or on the invalid hole
					if (cardIndex + 1 == cards.get(handIndex).size() && (shift || !valid)) return null;
					else if (valid) ++cardIndex;
					break;
				case KeyEvent.VK_UP:
					if (--cardIndex < 0) return null;
					break;
				case KeyEvent.VK_LEFT:
					if (shift || ++handIndex == cards.size()) {
						if (!shift) handIndex--;
						return null;
					}
					break;
				case KeyEvent.VK_RIGHT:
					if (shift || --handIndex < 0)  {
						if (!shift) handIndex++;
						return null;
					}
					break;
			}
			// Placeholders are removed before a new one may be made, so at most one empty card
			// stays in play.
			blur();
			List<Card> cards = this.cards.get(handIndex);
			boolean showSuits = params.showSuits();
			int size = cards.size();
			if (cardIndex >= size) {
				cardIndex = size;
				Card card = new ClientCard(showSuits);
				cards.add(card);
				cardOrder.add(card);
			}
			return (ClientCard)cards.get(cardIndex);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Returns the first card, in hand order, that is in the focused set.
	 */
	public FocusManager.Focusable firstFocused() {
		for (List<Card> hand : cards) {
			synchronized (hand) {
				for (int j = 0; j < hand.size(); j++) {
			        ClientCard card;
					try {
						card = (ClientCard)hand.get(j);
					} catch (IndexOutOfBoundsException e) {
						Logger.get().warn(e);
						return null;
					}
					if (FocusManager.focused.contains(card)) {
						return card;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true to keep playing this seat and false once dealer.nextHand has been called.
	 */
	public boolean next() {
		if (burning()) return true;
        final List<Card> cards = this.cards.get(handIndex);
        int cardIndex;
    	synchronized (FocusManager.focused) {
            cardIndex = cards.indexOf(FocusManager.focused.get(0));
    	}
        blur();
        // With one hand, play always passes on during the initial deal; after it, play passes only
        // on a forced stand.
        if (!burning() && this.cards.size() == 1) {
        	// still in the initial deal unless another player already has a third card or a split hand
        	boolean dealing = false;
        	if (getHand(0).size() < 3) {
        		dealing = dealer.size() < 2;
        		if (dealing) {
        			for (final PlayerBase player : players) {
        				// Players are checked only up to the first one that is burning.
        				if (player.burning()) break;
        				if (player != this && (player.size() > 2 || player.handCount() > 1)) {
        					dealing = false;
        					break;
        				}
        			}
        		}
        	}
        	if (!dealing && !forcedStand(handIndex)) return true;
        	dealer.nextHand(seatIndex);
        	return false;
        }
        // Here cards is the current hand, so under dealFirst a hand holding a single card also
        // moves on.
        if (params.splitDealFirst() && cards.size() < 2 || forcedStand(handIndex)) {
        	final int start, end, inc;
        	// Other hands are scanned in play order, from the last index down with playLeft,
        	// skipping any hand with three or more cards or forced to stand.
        	if (params.splitPlayLeft()) {
        		start = this.cards.size() - 1;
        		inc = -1;
        		end = -1;
        	} else {
        		start = 0;
        		end = this.cards.size();
        		inc = 1;
        	}
        	int otherIndex = start;
        	while (otherIndex != end) {
        		if (otherIndex != handIndex) {
	                final List<Card> other = this.cards.get(otherIndex);
	            	if (other.size() >= 3 || forcedStand(otherIndex)) {
	            		otherIndex += inc;
	            		continue;
	            	}
            		((ClientCard)cards.get(cardIndex)).blur();
            		blur();
            		handIndex = otherIndex;
            		return true;
        		}
        		otherIndex += inc;
        	}
        	dealer.nextHand(seatIndex);
        	return false;
        }
        return true;
	}

	public void setHand(int handIndex) {
		this.handIndex = handIndex;
	}

	/**
	 * Hints pause first; the finally block restores them on every exit, the early return included.
	 */
	public void stand() {
		try {
			table.pauseHints();
			if (cards.size() > 1) {
            	final int start, end, inc;
            	if (params.splitPlayLeft()) {
            		start = cards.size() - 1;
            		inc = -1;
            		end = -1;
            	} else {
            		start = 0;
            		end = cards.size();
            		inc = 1;
            	}
            	int otherIndex = start;
            	while (otherIndex != end) {
            		if (otherIndex != handIndex) {
		            	// Moves to a hand not forced to stand that has under two cards or comes
		            	// later in play order: lower indexes with playLeft, higher ones without
		            	// it.
		            	if (!forcedStand(otherIndex) && (size(otherIndex) < 2 || ((handIndex > otherIndex) == params.splitPlayLeft()))) {
			        		synchronized (FocusManager.focused) {
				            	if (FocusManager.focused.size() == 1) FocusManager.focused.get(0).blur();
				            	blur();
				            	handIndex = otherIndex;
		    		            FocusManager.focused.clear();
		    		            FocusManager.focused.add(add());
		    		            return;
			        		}
		            	}
            		}
            		otherIndex += inc;
            	}
			}
            dealer.nextHand(seatIndex);
		} finally {
			table.setHints(true, false);
		}
	}

	public boolean blurrable(final FocusManager.Focusable f) {
		List<Card> cards = this.cards.get(handIndex);
		// Focus can leave any card except an empty last card of the current hand.
		return f != cards.get(cards.size() - 1) || !f.toString().isEmpty();
	}

    /**
     * Reuses the first empty card in the current hand; if the hand already scores 21 or more and
     * the seat is not burning, returns the last card instead of adding one.
     */
    public ClientCard add() {
        final List<Card> cards = this.cards.get(handIndex);
        synchronized (cards) {
	    	for (final Card disposable : cards) {
	    		if (disposable.toString().isEmpty()) return (ClientCard) disposable;
	    	}
        }
    	if (!burning() && Card.score(cards) >= 21) return (ClientCard) cards.get(cards.size() - 1);
	    clearAtStart();
	    table.onDealt();
        ClientCard result = new ClientCard(params.showSuits());
        synchronized (cards) {
            cards.add(result);
        }
	    cardOrder.add(result);
	    return result;
    }

	public void focus(int x) {
		this.handIndex = getHandIndex(x);
	}

	/**
	 * Compares by identity, not equals; an index error while scanning counts as not found.
	 */
	public boolean contains(final FocusManager.Focusable f) {
		try {
			for (List<Card> c : cards) {
				synchronized (c) {
					for (int i = 0; i < c.size(); i++) {
						if (c.get(i) == f) {
							return true;
						}
					}
				}
			}
			return false;
		} catch (IndexOutOfBoundsException e) {
			Logger.get().warn(e);
			return false;
		}
	}

	public boolean accepts(final FocusManager.Focusable f) {
		if (f instanceof ClientCard) {
			if (((ClientCard)f).isHole()) return false;
			return !sweep.accepts(f);
		}
		return false;
	}

	/**
	 * The drop index encodes hand * 16 + position, so 35 means hand 2, position 3; the cards are
	 * inserted in a row and each joins cardOrder once.
	 */
	public void insert(final List<FocusManager.Focusable> f, final int x, final int y) {
		int index = getDropIndex(x, y);
		int cardIndex = index % 16;
		handIndex = index / 16;
        for (int i = 0; i < f.size(); i++) {
            ClientCard next = (ClientCard)f.get(i);
            synchronized (cards.get(handIndex)) {
        		cards.get(handIndex).add(cardIndex + i, next);
            }
            if (!cardOrder.contains(next)) cardOrder.add(next);
    	}
	}

	/**
	 * After removal, reduce drops any hands left empty but keeps at least one.
	 */
	public void remove(final List<FocusManager.Focusable> f) {
		for (final List<Card> hand : cards) {
            synchronized (hand) {
                hand.removeAll(f);
            }
        	cardOrder.removeAll(f);
		}
		reduce();
	}

	/**
	 * Only the first hand holding the first dragged card is changed.
	 */
	public void move(final List<FocusManager.Focusable> f) {
	    int dropPoint = getDropIndex(f.get(0).centreX(), f.get(0).centreY());
	    int cardIndex = dropPoint % 16;
		handIndex = dropPoint / 16;
		FocusManager.Focusable key = f.get(0);
    	for (int i = 0; i < cards.size(); i++) {
    		List<Card> cards = this.cards.get(i);
	        if (cards.contains(key)) {
	        	int index = cards.indexOf(key);
	        	if (i == handIndex) {
	        		synchronized (cards) {
	        			if (cardIndex < index) {
				            for (int j = 0; j < f.size(); j++) {
				            	cards.remove(index + j);
				            	cards.add(cardIndex + j, (ClientCard)f.get(j));
				            }
				        } else if (cardIndex >= index + f.size()) {
				            for (int j = 0; j < f.size(); j++) {
				            	cards.remove(index);
				            	cards.add(cardIndex - 1, (ClientCard)f.get(j));
				            }
				        }
	        		}
	        	} else {
	        		synchronized (cards) {
	        			cards.removeAll(f);
	        		}
					// Across hands the cards are inserted at the drop point, then emptied hands
					// are dropped and hints refreshed.
					cards = this.cards.get(handIndex);
	        		synchronized (cards) {
			            for (int j = 0; j < f.size(); j++) {
			            	cards.add(cardIndex + j, (ClientCard)f.get(j));
			            }
	        		}
					reduce();
	        		table.setHints(false, false);
	        	}
	        	break;
	        }
    	}
	}

	public Rectangle getBounds() {
		return new Rectangle(getLeft(table.getWidth()) + table.getOffsetX(), top + table.getOffsetY(), 40 * cards.size(), getHeight());
	}

	/**
	 * Hand 0 is rightmost, so the column moves right by 40 per hand after f's: with three hands
	 * and f in hand 0 it is left + 80; the loop starts at 1 because 0 is the default.
	 */
	public Rectangle getBounds(FocusManager.Focusable f) {
		int left = getLeft(table.getWidth()) + table.getOffsetX();
		int height = 17;
		int top = f.getBaseBounds().y;
		int  handIndex = 0;
		if (cards.size() > 1) {
			for (int i = 1; i < cards.size(); i++) {
				if (cards.get(i).contains(f)) handIndex = i;
			}
			left += 40 * (cards.size() - handIndex - 1);
		}
		List<Card> cards = this.cards.get(handIndex);
		if (f == cards.get(0)) {
			// The first card's box stretches up to the seat top, and an invalid last card's box
			// down to the bottom, so clicks there reach those cards.
			height += top - Player.top;
			top = Player.top;
		}
		if (f == cards.get(cards.size() - 1) && !((ClientCard)f).valid(false)) { // last card if invalid spreads to the bottom of the hand
			height = Player.top + getHeight() - top;
		}
		return new Rectangle(left, top, 40, height);
	}

	/**
	 * Walks right from the leftmost column, which shows the last hand, to find the column holding
	 * x; the box covers the space below the last card, or the whole column when the hand is empty.
	 */
	public Rectangle addBounds(int x) {
		int left = getLeft(table.getWidth()) + table.getOffsetX();
		int handIndex = cards.size() - 1;
		while (left + 40 < x) {
			left += 40;
			handIndex--;
		}
		List<Card> cards = this.cards.get(handIndex);
		int size = cards.size();
		int top;
		if (size == 0) {
			top = Player.top;
		} else {
			top = textLevel + 17 * (size - 1) + 6 + table.getOffsetY();
			Card last = cards.get(size - 1);
			// An invalid last card already waits for input, so an empty box far off-screen is
			// returned.
			if (!last.valid(false)) return new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0);
		}
		return new Rectangle(left, top, 40, Player.top + getHeight() - top);
	}

	public void paint(final Graphics g, final int offsetX, final int offsetY) {
		int left = getLeft(table.getWidth()) + offsetX;	
		final int hLevel = hintTextLevel + offsetY;
		final Color hintColor = localHint ? Color.LIGHT_GRAY : Color.MAGENTA;
		if (burning()) {
			g.setColor(Color.BLACK);
			g.drawString("Burn", left + 20 - 16, hLevel);
		} else {
			String hint = hints[0] == null ? "" : hints[0];
            if (hint.length() > 0 || cards.size() > 1) {
            	g.setColor(hintColor);
            	// Hand 0's hint is centred on the rightmost column plus an eighth of its offset,
            	// with each later hint 50 pixels further left and text width estimated at 8 pixels
            	// a character; two hands give left + 65 and left + 15.
            	int centre = left + 20 + (40 * (cards.size() - 1)) + (40 * (cards.size() - 1)) / 8;
				if (hint.length() > 0) {
					g.drawString(hint, centre - 8 * hint.length() / 2, hLevel);
				}
				for (int i = 1; i < cards.size(); i++) {
					hint = hints[i] == null ? "" : hints[i];
					centre -= 40 + 10;
					if (hint.length() > 0) {
						g.drawString(hint, centre - 8 * hint.length() / 2, hLevel);
					}
				}
			}
		}
		g.setColor(Color.WHITE);
		g.fillRect(left, top + offsetY, getFullWidth(), getHeight());
	}

	public void paintCards(final Graphics g, final int offsetX, final int offsetY, final boolean showCaret) {
		final int top = Player.top + offsetY;
		int left = getLeft(table.getWidth()) + offsetX;
		final int base = top + getHeight();
		final boolean focused = FocusManager.focusContainer == this;
		for (int i = 0; i < cards.size(); ++i) {
			// Column i, counted from the left, shows hand p; the hand in play is outlined red
			// while this seat holds focus.
			int p = cards.size() - i - 1;
			int size = cards.get(p).size();
			int sLeft = left + 40 * i;
			int right = sLeft + 40;
			g.setColor(focused && handIndex == p ? Color.RED : Color.BLACK);
			if (handIndex >= p || (!focused && p == 0)) g.drawLine(right, top, right, base);
			if (handIndex <= p) {
				g.drawLine(sLeft, top, sLeft, base);
			}
			g.drawLine(sLeft, top, right, top);
			g.drawLine(sLeft, base, right, base);
			int dropPoint = FocusManager.getDropIndex(this);
			if (dropPoint >= 0) {
				int lineLeft = sLeft + innerGap - 3;
				// The drop marker is a thick gray line above card j, or below the last card when
				// the drop is at the end of the hand.
				if (dropPoint / 16 != p || dropPoint % 16 != size) {
					for (int j = 0; j < size; ++j)
						if (dropPoint / 16 == p && dropPoint % 16 == j) {
							g.setColor(Color.GRAY);
							((Graphics2D) g).setStroke(ClientCard.thickStroke);
							int lineLevel = textLevel + j * 17 - 17 + 6 + offsetY;
							g.drawLine(lineLeft, lineLevel, lineLeft + ClientCard.getWidth() - 2, lineLevel);
							((Graphics2D) g).setStroke(ClientCard.basicStroke);
							break;
						}
				} else {
					g.setColor(Color.GRAY);
					((Graphics2D) g).setStroke(ClientCard.thickStroke);
					int lineLevel = textLevel + size * 17 - 17 + 6 + offsetY;
					g.drawLine(lineLeft, lineLevel, lineLeft + ClientCard.getWidth() - 2, lineLevel);
					((Graphics2D) g).setStroke(ClientCard.basicStroke);
				}
			}
			// Each card is positioned before painting, so later bounds lookups use this frame's
			// layout.
			for (int j = 0; j < size; ++j) {
				((ClientCard)cards.get(p).get(j)).setPosition(sLeft + Player.innerGap, Player.textLevel + j * 17 + 2 + offsetY);
				((ClientCard)cards.get(p).get(j)).paint(g, showCaret);
			}
		}
	}

	/**
	 * Returns the first card whose bottom lies below y, or the end of the hand, as hand * 16 +
	 * position; decoding holds only while positions stay below 16.
	 */
	public int getDropIndex(int x, int y) {
		int handIndex = getHandIndex(x);
		List<Card> cards = this.cards.get(handIndex);
		for (int i = 0; i < cards.size(); i++) {
			Rectangle r = ((ClientCard)cards.get(i)).getBaseBounds();
			if (y < r.y + r.height) return i + handIndex * 16;
		}
		return cards.size() + handIndex * 16;
	}

	/**
	 * Goes backwards so removals do not skip cards; invalid cards also leave the focus set and
	 * cardOrder, then hands left empty are dropped.
	 */
	public void blur() {
		for (int i = 0; i < cards.size(); ++i) {
			final List<Card> hand = cards.get(i);
	        synchronized (hand) {
				for (int j = hand.size() - 1; j >= 0; --j) {
					Card card = hand.get(j);
					if (!card.valid(false)) {
						FocusManager.focused.remove(card);
						hand.remove(j);
						cardOrder.remove(card);
					}
				}
	    	}
		}
		reduce();
	}

	/**
	 * When the card reports a delete and was not the last one, sweeping stops, placeholders are
	 * cleared, and the card now at that position takes focus.
	 */
	public void delete(final ClientCard card, boolean back) {
		List<Card> cards = this.cards.get(handIndex);
		int index = cards.indexOf(card);
		if (card.delete(back)) {
			if (index + 1 < cards.size()) {
				dealer.setSweeping(false);
				blur();
				FocusManager.focused.add((ClientCard)cards.get(index));
			}
		}
	}

	private int getHandIndex(int x) {
		if (cards.size() == 1) return 0;
		int left = getLeft(table.getWidth()) + table.getOffsetX();
		int diff = x - left;
		// x up to 40 pixels past left gives the last hand; with three hands, diff 50 gives (49) /
		// 40 = 1, so hand 1.
		return  cards.size() - 1 - (diff == 0 ? 0 : (diff - 1) / 40);
	}

	/**
	 * Centres all seats and the dealer in baseWidth, laying seats out from the last player on the
	 * left, plus 16; base 800, dealer 100 and two seats of 72 put players[1] at 394 and players[0]
	 * at 466.
	 */
	protected int getLeft(int baseWidth) {
		int width = 0;
		for (final PlayerBase player : players) width += ((Player)player).getFullWidth();
		final int dealerWidth = dealer.getWidthRequired();
		width += dealerWidth;
		int result = dealerWidth + (baseWidth - width) / 2;
		for (int i = players.size() - 1; i >= 0; --i) {
			if (players.get(i) == this) return result + 16;
			result += ((Player)players.get(i)).getFullWidth();
		}
		throw new IllegalStateException("Player hand not in players array");
	}

    public int getWidthRequired() {
		return 96;
	}

	public int getWidth() {
		return 40 * cards.size();
	}

	/**
	 * The extra 32 is a 16-pixel margin on each side, matching the 16 added in getLeft.
	 */
	public int getFullWidth() {
		return getWidth() + 32;
	}

	/**
	 * Clears side-bet and decision info only when the dealer has no cards and exactly one card is
	 * held across all seats, stopping as soon as the count passes one.
	 */
	private void clearAtStart() {
		if (dealer.size() == 0) {
			int count = 0;
			for (final PlayerBase player : players) {
				count += player.size();
				if (count > 1) return;
			}
			if (count == 1) {
				final DecisionInfo decisionInfo = table.client.decisionInfo;
				decisionInfo.setSideBetInfo(null, null);
				decisionInfo.clearDecisionInfo(false);
			}
		}
	}
	
	/**
	 * Drops empty hands from the end down but always keeps one, shifting handIndex so it stays on
	 * the same hand: with hands [A], [], [B] and handIndex 2, the empty hand goes and handIndex
	 * becomes 1.
	 */
	private void reduce() {
		for (int i = cards.size() - 1; i >= 0 && cards.size() > 1; --i) {
			if (cards.get(i).isEmpty()) {
				cards.remove(i);
				if (handIndex >= i && handIndex > 0) handIndex--;
			}
		}
	}
	
	@Override
	public String toString() {
		return "Player " + (seatIndex + 1);
	}
}
