package com.midara.client;

import com.midara.analysis.CardGenerator;
import com.midara.analysis.CardsRemaining;
import com.midara.analysis.JointService;
import com.midara.connection.Connection;
import com.midara.shared.Card;
import com.midara.shared.PlayerBase;
import com.midara.shared.Stake;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the cards dealt and the cards remaining in the shoe, and passes the state of the
 * table to the JointService to obtain decision and staking hints.
 * For a detailed explanation see the set hints method.
 */
public class Strategy {
	private final Dealer dealer;
	private final DecisionInfo decisionInfo;
	private final EntryWidget widget;
	
	private CardsRemaining cardsRemaining;
	private CardsRemaining revertCards;
	private Stake[] revertStakes;
	private JointService service;
	
	private int pauseCount;
	private boolean shoeChangeScheduled;
	private boolean shoeChanging;
	
	/**
	 * Instantiate a new Strategy to work with the given Dealer, DecisionInfo and EntryWidget
	 * @param dealer a Dealer to calculate Dealer strategy for
	 * @param decisionInfo a DecisionInfo for recording Dealer strategy quantities
	 * @param widget EntryWidget for recording deals and getting hints
	 * @param params ParamsProvider for detecting deck type
	 **/
	public Strategy(Dealer dealer, DecisionInfo decisionInfo, EntryWidget widget, ParamsProvider params) {
		this.dealer = dealer;
		this.decisionInfo = decisionInfo;
		this.widget = widget;
		
		CardGenerator generator = CardGenerator.forName(params.deckType(), params.deckCount(), params.showSuits());
		ClientCard.setGenerator(generator);
		
		cardsRemaining = new CardsRemaining(generator, null);		
		service = new JointService(decisionInfo, widget, dealer, this);
	}
	
	/**
	 * Set various hints (such as BS decision weightings, whether to stake and, if so, how much)
	 * according to the current state of the cards on the table. This function should be called
	 * on every deal, as well any other time that stake hints could have changed.
	 * @param resume if true, undo one pauseHints call first
	 * @param force if true, hints are set even while paused. Otherwise, they are
	 * only set if not paused.
	 **/
	public synchronized void setHints(boolean resume, boolean force) {
		if (resume) {
			pauseCount--;
		}
		if (force || pauseCount <= 0) {
			// collect important variables
			List<PlayerBase> players = dealer.getPlayers();
			boolean complete = dealer.complete();
			
			// save stakes for revert if the hand is now complete
			if (complete && revertStakes == null) {
				revertStakes = new Stake[players.size()];
				for (int i=0; i<revertStakes.length; i++) {
					Stake stake = players.get(i).getStake();
					revertStakes[i] = stake.copy();
				}
				if (shoeChangeScheduled) {
					shoeChanging = true;
					revertCards = cardsRemaining.copy();
					cardsRemaining.reset(null);
				}
			}
			
			// if the hand is no longer complete, revert the saved stakes and cards
			else if (!complete && revertStakes != null) {
				service.revertStaking();
				for (int i=0; i<revertStakes.length; i++) {
					players.get(i).setStake(revertStakes[i]);
				}
				revertStakes = null;
				if (shoeChangeScheduled || shoeChanging) {
					cardsRemaining = revertCards;
					revertCards = null;
					shoeChanging = false;
				}
			}
			
			// update cardsRemaining
			CardsRemaining cardsRemainingForPlayer = revertCards == null? 
					cardsRemaining : revertCards;
			List<Card> cardsDealt = new ArrayList<Card>(), 
					cardsBurnt = new ArrayList<Card>();
			List<PlayerBase> active = new ArrayList<PlayerBase>();
			if (!complete || !shoeChanging) {
				unwind(cardsDealt, cardsBurnt, active);
				cardsRemainingForPlayer.setDealt(cardsDealt);
			}
			
			// if the dealer's second card is showing, the dealer is playing out the hand: record the dealer cards
			boolean playingOutDealer = dealer.size() > 1 && !dealer.getHand().get(1).isHole();
			if (playingOutDealer) {
				clearHints();
				service.recordDealerCards(dealer, cardsRemaining, cardsDealt, cardsBurnt);
			}
			
			PlayerBase last = null;
			int pLast = -1;
			if (active.size() > 0) {
				last = active.get(pLast = active.size()-1);
			}
			
			
			if (complete || dealer.clear()) {
				if (complete) {
					// reapply the resweep for every player who is not burning
					for (PlayerBase player : dealer.getPlayers()) {
						if (!player.burning()) {
							((Player) player).resweep();
						}
					}
					
				} 
				
				// record the dealer cards if every active hand is bust or a two-card 21
				if (active.size() > 0) {
					boolean allBustOrBJ = true;
					for (PlayerBase player : active) {
						int nHands = player.handCount();
						for (int h=0; h<nHands; h++) {
							int score = Card.score(player.getHand(h));
							if (score < 22 && (nHands > 1 || score < 21 || player.size(h) > 2)) {
								allBustOrBJ = false;
								break;
							}
						}
						if (!allBustOrBJ) {
							break;
						}
					}
					if (allBustOrBJ) {
						service.recordDealerCards(dealer, cardsRemaining, cardsDealt, cardsBurnt);
					}
				}
				
				// get hints
				service.getStakeHints(force || shoeChangeScheduled || shoeChanging, cardsRemaining, false);
				setRemaining();
				return;
			}
			
			// no player decisions while the dealer plays out the hand
			if (playingOutDealer) {
				setRemaining();
				return;
			}
			
			// undo the resweep for every player who is not burning
			for (PlayerBase player : players) {
				if (!player.burning()) {
					((Player) player).revertResweep();
				}
			}
			
			boolean notReconnecting = !service.reconnecting();
			
			// clear hints for recreating
			if (notReconnecting) {
				clearHints();
			}
			
			// if a player is still waiting for cards there are no decisions yet,
			// so only set the stake equity for that player
			for (PlayerBase player : active) {
				// check there's multiple hands
				if (player.handCount() > 1) {
					boolean oneCardEach = true;
					// check whether each split hand holds a single card
					for (int h=0; h < player.handCount(); h++) {
						if (player.size(h) != 1) {
							oneCardEach = false;
							break;
						}
					}
					if (!oneCardEach) {
						// a split hand has been dealt to, so look for decisions
						break;
					}
					service.setStakeEquity(active, player);
				} else {
					if (player.size() < 2) {
						service.setStakeEquity(active, player);
						setRemaining();
						return;
					}
					continue;
				}
				setRemaining();
				return;
			}
			
			// find the seats to hint and to output
			PlayerBase hintSeat = FocusManager.hintSeat(dealer, active);
			PlayerBase outputSeat = FocusManager.outputSeat(hintSeat, active);
			service.setStakeEquity(active, hintSeat);
			
			// get the player & hand indices for hints and output
			int pHint = players.indexOf(hintSeat), 
					pOutput = -1, pSeat, pHand, pOutputHand = -1; 
			if (outputSeat == null) {
				pSeat = players.indexOf(last);
				pHand = last == null? -1 : last.handCount()-1;
			} else {
				pHand = pOutputHand = outputSeat.handIndex();
				pSeat = pOutput = players.indexOf(outputSeat);
			}
			
			// clear decision info, meanwhile waiting for new info to be posted
			if (notReconnecting) {
				decisionInfo.clearDecisionInfo(false);
			}
			service.getAction(dealer, cardsRemaining, cardsDealt, cardsBurnt, 
					pHint, pSeat, pHand, pOutput, pOutputHand);
			
			setRemaining();
		} 
	}
	
	/**
	 * Set the data in all relevant summaries when the bankroll becomes known.
	 **/
	public void bankrollChanged() {
		service.bankrollChanged();
	}
	
	/**
	 * Get stake hints again for the current cards remaining
	 * @param force if true, hints should be recalculated
	 **/
	public void restake(boolean force) {
		service.getStakeHints(force, cardsRemaining, true);
	}
	
	/**
	 * @return every card dealt so far, in deal order
	 **/
	public List<Card> getDealt() {
		List<Card> result = new ArrayList<Card>();
		unwind(result, null, null);
		return result;
	}
	
	/**
	 * @return true if the dealer is in the middle of a shoe change
	 **/
	public boolean shoeChanging() {
		return shoeChanging;
	}
	
	/**
	 * @return true if a shoe change is scheduled
	 **/
	public boolean shoeChangeScheduled() {
		return shoeChangeScheduled;
	}
	
	/**
	 * Switch whether a shoe change is scheduled or currently in progress
	 **/
	public synchronized void switchShoeChange() {
		boolean complete = dealer.complete();
		if (shoeChangeScheduled) {
			if (revertCards != null) {
				cardsRemaining = revertCards;
				revertCards = null;
			}
		} else if (complete) {
			revertCards = cardsRemaining.copy();
			cardsRemaining.reset(null);
		}
		shoeChangeScheduled = !shoeChangeScheduled;
		if (complete) {
			shoeChanging = shoeChangeScheduled;
			setHints(false, true);
		}
	}
	
	/**
	 * Sweep the cards of the current deal and start a new deal
	 **/
	public synchronized void sweep() {
		switch (Connection.getSource()) {
		case "SELF":
			cardsRemaining.sweep();
			break;
		default:
			List<Card> dealt = new ArrayList<Card>(), 
					burnt = new ArrayList<Card>();
			unwind(dealt, burnt, null);
			service.sweep(dealer, cardsRemaining, dealt, burnt);
		}
		service.newDeal( shoeChangeScheduled);
		setRemaining();
		
		// reset the scheduled shoe change and revert state for this deal
		shoeChangeScheduled = false;
		revertStakes = null;
		revertCards = null;
	}
	
	/**
	 * Update the cards remaining for the given cards
	 * 
	 * @param removed cards that have been removed from the calculations
	 * @param added cards that have been added to the calculations
	 **/
	public synchronized void update(List<Card> removed, List<Card> added) {
		cardsRemaining.update(removed, added);
	}
	
	/**
	 * Sweep the dealer's current hand in again
	 **/
	public synchronized void resweep() {
		if (shoeChanging) {
			shoeChanging = false;
			setHints(false, false);
		}
		service.resweep();
		
		if (ParamsProvider.get().continuousShuffle()) {
			shoeChangeScheduled = true;
		}
	}
	
	/**
	 * Close the service
	 **/
	public void onClose() {
		service.onClose();
	}
	
	/**
	 * Pause hints at the next setHints call
	 **/
	public synchronized void pauseHints() {
		pauseCount++;
	}
	
	/**
	 * Resume hints at the next setHints call
	 **/
	public synchronized void resumeHints() {
		pauseCount--;
	}
	
	/**
	 * Request the lightning multipliers from the service
	 **/
	public void getMultipliers() {
		service.getMultipliers();
	}
	
	/**
	 * Pass the lightning multipliers to the service
	 * 
	 * @param multiplier the current multiplier
	 * @param earnedStake the earned stake
	 * @param nextMultiplier the next multiplier
	 **/
	public void setLightning(int multiplier, int earnedStake, int nextMultiplier) {
		switch (Connection.getSource()) {
		case "SELF":
			// nothing left to do
			break;
		default:
			service.setLightning(multiplier, earnedStake, nextMultiplier); 
		}	
	}
	
	private void clearHints() {
		dealer.setSideBetHint(null, false);
		decisionInfo.setSideBetInfo(null, null);
		decisionInfo.clearDecisionInfo(false);
		for (PlayerBase player: dealer.getPlayers()) {
			((Player)player).clearHints();
		}
	}
	
	// put all cards into a list in some order so we can tell what the next one should be
	private void unwind(List<Card> dealtCards, List<Card> burntCards, List<PlayerBase> active) {
		List<PlayerBase> players = dealer.getPlayers();
		List<List<Card>> activeHands = new ArrayList<List<Card>>();
		List<List<Card>> burningHands = new ArrayList<List<Card>>();
		List<Card> dealerHand = dealer.getHand();
		if (active == null) {
			active = new ArrayList<PlayerBase>();
		}
		
		// The order is as follows:
		// active player cards 1, dealer card 1, active player cards 2, remaining active player cards,
		// burning hands, remaining dealer cards
		
		// collect active and burning hands, adding the first card of each active hand
		for (PlayerBase player : players) {
			List<Card> cards = ((Player) player).getCardOrder();
			if (cards.size() > 0) {
				if (player.burning()) { 
					burningHands.add(cards);
				} else {
					active.add(player);
					activeHands.add(cards);
					if (cards.size() > 0) {
						dealtCards.add(cards.get(0));
					}
				}
			}
		}

		// add the face-up card of the dealer
		if (dealerHand.size() > 0 && dealerHand.get(0).valid(false)) {
			dealtCards.add(dealerHand.get(0));
		}
		
		// add the next round of cards in the deal order
		for (int i=0; i<active.size(); i++) {
			if (activeHands.get(i).size() > 1) {
				dealtCards.add(activeHands.get(i).get(1));
			}
		}
		
		// now add the all remaining player cards
		for (int i=0; i<active.size(); i++) {
			for (int j=2; j<activeHands.get(i).size(); j++) {
				dealtCards.add(activeHands.get(i).get(j));
			}
		}
		
		// add the full contents of each burning hand
		for (List<Card> hand : burningHands) {
			if (burntCards != null) {
				burntCards.addAll(hand);
			}
			dealtCards.addAll(hand);
		}
		
		// and the rest of the dealer's hand...
		for (int i=1; i<dealerHand.size(); i++) {
			Card next = dealerHand.get(i);
			if (next.valid(false)) {
				dealtCards.add(dealerHand.get(i));
			}
		}
	}
	
	private void setRemaining() {
		if (decisionInfo != null) {
			synchronized (this) {
				decisionInfo.setStakeInfo(
						cardsRemaining.getHiLoCount(), cardsRemaining.getTotalCardsSeen());
			}
		}
	}
}
