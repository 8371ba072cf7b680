/*
 * Answers requests without a server: basic-strategy playing hints, flat one-unit stakes and advice
 * to decline insurance. Dealer-card records, sweeps, reverts, lightning and close requests do
 * nothing here. JointService uses it when offline and as the fallback after a remote timeout, so
 * getStakeHints expects that JointService as its sender.
 */
package com.midara.analysis;

import com.midara.client.Dealer;
import com.midara.client.DecisionInfo;
import com.midara.client.Player;
import com.midara.connection.ActionParams;
import com.midara.connection.CommonParams;
import com.midara.connection.LightningParams;
import com.midara.connection.ResweepParams;
import com.midara.connection.Sender;
import com.midara.shared.Card;
import com.midara.shared.DealerBase;
import com.midara.shared.PlayerBase;

import java.util.List;

public class LocalService extends Service {
	private DecisionInfo decisionInfo;

	public LocalService(DecisionInfo decisionInfo) {
		this.decisionInfo = decisionInfo;
	}

	@Override
	public void recordAndGet(CommonParams commonParams, ActionParams actionParams, Sender sender) {
		DealerBase dealer = commonParams.dealer();
		int seat = actionParams.seat();
		int hand = actionParams.hand();
		// When insurance is offered, the local advice is to decline.
		if(dealer.canInsure() && decisionInfo != null)
			((Dealer)dealer).setSideBetHint("DON'T TAKE INSURANCE", false);
		List<PlayerBase> players = dealer.getPlayers();
		PlayerBase player = players.get(seat);
		Card dealerCard = dealer.size() == 0 ? null : dealer.getHand().get(0);
		List<Card> cards = player.getHand(hand);
		// The decision panel changes only for the hand chosen for output, and is cleared when
		// there is no dealer up card or fewer than two player cards.
		if(actionParams.outputSeat() == seat && actionParams.outputHand() == hand) {
			if(dealerCard != null && cards.size() > 1)
				decisionInfo.setDecisionInfo(seat + 1, player.handCount() == 1 ? 0 : hand + 1,
					cards, dealerCard);
			else
				decisionInfo.clearDecisionInfo(false);
		}
		// Hints are given only from hintSeat onward, for hands not forced to stand, with a valid
		// dealer up card and at least two cards.
		if(seat >= actionParams.hintSeat() && !player.forcedStand(hand)) {
			if(dealer.size() > 0 && dealerCard.valid(false)) {
				if(player.size(hand) > 1) {
					int[] codes = toCardCodes(player.getHand(hand));
					boolean canSplit = false;
					boolean canDouble = false;
					int handCount = player.handCount();
					// Doubling is allowed on two cards, or on more when late doubles are on, and
					// after a split only if double-after-split is allowed.
					if(commonParams.lateDoubles() || codes.length == 2)
						canDouble = commonParams.doubleAfterSplit() || handCount == 1;
					// Splitting needs a pair by rank when splitLikeTens is set, or by low value
					// otherwise, and room under the hand limit.
					if(codes.length == 2)
						canSplit = handCount < commonParams.maxHands() &&
							(commonParams.splitLikeTens() ? Card.rank(codes[0]) == Card.rank(codes[1]) :
								Card.lowValue(codes[0]) == Card.lowValue(codes[1]));
					// A splittable pair is looked up by its card value, and other hands by their
					// score.
					int score = canSplit ? Card.lowValue(codes[0]) : Card.score(cards);
					// The hint is skipped if the thread was interrupted; isInterrupted leaves the
					// flag set.
					if(!Thread.currentThread().isInterrupted())
						((Player)player).setHint(hand,
							BasicStrategy.get(score, Card.lowValue(dealerCard.getCode()), Card.soft(), canSplit, canDouble,
								commonParams.surrender()), true);
				}
			}
		}
	}

	@Override
	public void recordDealerCards(CommonParams commonParams, Sender sender) {
	}

	@Override
	public void getStakeHints(CommonParams params, Sender sender) {
		decisionInfo.setSideBetInfo(null, null);
		DealerBase dealer = params.dealer();
		((Dealer)dealer).setSideBetHint(null, false);
		((JointService)sender).clearStakes(dealer.getPlayers());
		if(dealer.canInsure() && decisionInfo != null)
			((Dealer)dealer).setSideBetHint("DON'T TAKE INSURANCE", false);
	}

	@Override
	public void revertStaking() {
	}

	@Override
	public void sweep(CommonParams params, Sender sender) {
	}

	@Override
	public void resweep(ResweepParams params) {
	}

	@Override
	public void setLightning(LightningParams params) {
	}

	@Override
	public void getMultipliers(Sender sender) {
	}

	@Override
	public void onClose() {
	}
}
