/*
 * Routes analysis requests (stake hints, actions, dealer cards, sweeps, lightning) to a remote
 * service when the connection is online or available, and to a local service otherwise. It applies
 * the responses to players, dealer, decision panel and lightning widget. Online requests for stake
 * hints, actions and dealer cards arm a two-second timer that, unless cleared first, reports a
 * disconnect and repeats the request locally. These timers sit in one map keyed by task kind and
 * are guarded by locking that map. After a disconnect a recurring task re-requests hints with the
 * reconnecting flag set, so those calls arm no fallbacks. resweep checkpoints bankroll, ruin,
 * side-bet and deal-number state that revertStaking restores.
 */
package com.midara.analysis;

import com.midara.client.Console;
import com.midara.client.Dealer;
import com.midara.client.DecisionInfo;
import com.midara.client.EntryWidget;
import com.midara.client.FocusManager;
import com.midara.client.ParamsProvider;
import com.midara.client.Player;
import com.midara.client.Strategy;
import com.midara.connection.ActionParams;
import com.midara.connection.ActionResponse;
import com.midara.connection.CommonParams;
import com.midara.connection.Connection;
import com.midara.connection.DecisionResponse;
import com.midara.connection.InsuranceResponse;
import com.midara.connection.LightningParams;
import com.midara.connection.LightningResponse;
import com.midara.connection.ResweepParams;
import com.midara.connection.ReturnsResponse;
import com.midara.connection.Sender;
import com.midara.connection.StakingResponse;
import com.midara.shared.Card;
import com.midara.shared.DealerBase;
import com.midara.shared.PlayerBase;
import com.midara.util.Logger;
import com.midara.util.LoggerImpl;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JointService extends Sender {
	private final Service local;
	private final Service remote;
	private final Strategy strategy;
	private final DecisionInfo decisionInfo;
	private final EntryWidget widget;
	private final Dealer dealer;
	/**
	 * Six worker threads run the fallback and reconnect tasks.
	 */
	private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(6);
	/**
	 * Holds at most one pending future per task kind, keyed by the TASK_ constants; every access
	 * locks this map.
	 */
	private final Map<Integer, ScheduledFuture<?>> tasks = new HashMap<>();
	private final ParamsProvider params = ParamsProvider.get();
	/**
	 * Shoe state for which the last stake-hint request was made; an equal shoe lets getStakeHints
	 * reuse the stored hints.
	 */
	private CardsRemaining stakeHintCardsRemaining;
	/**
	 * Per-seat stake hints from the last staking response that carried hints; null until one
	 * arrives or after clearStakes.
	 */
	private List<Integer> stakeHints;
	private List<Double> stakeEquities;
	private List<String> sideBetNames;
	private List<String> revertSideBetNames;
	private List<Integer> sideBetStakes;
	private List<Integer> revertSideBetStakes;
	/**
	 * Non-null only after a staking response with hints; getStakeHints nulls it when asking again,
	 * and setStakeHint applies no online hint while it is null.
	 */
	private boolean[] betIndicators;
	/**
	 * Deal number within the shoe, sent with every request; newDeal advances it and a shoe change
	 * resets it to 1.
	 */
	private int dealNo = 1;
	private int lastDealNo = 0;
	/**
	 * Running bankroll sent as the cumulative value; setReturns derives it from revertCumulative
	 * plus the latest profit.
	 */
	private double cumulative = Console.getBankroll();
	/**
	 * The revert fields hold the checkpoint taken by resweep, which revertStaking copies back.
	 */
	private double revertCumulative = cumulative;
	/**
	 * Makes the disconnect warning appear once per disconnection; onConnect resets it.
	 */
	private boolean disconnectNotified;
	/**
	 * True only while the recurring reconnect task runs; the request methods then skip arming
	 * fallback timers.
	 */
	private boolean reconnecting;
	private boolean ruined;
	private boolean revertRuined;
	/**
	 * Cards from the last online sweep, kept so that resweep can resend them.
	 */
	private List<Card> savedDealt = new ArrayList<>();
	private List<Card> savedBurnt = new ArrayList<>();
	/**
	 * Formats cash-out figures with up to two decimals, rounded up by the mode set in the
	 * constructor, so 1.1666 prints as 1.17.
	 */
	private static final NumberFormat format2 = new DecimalFormat("0.##");
	private static final int TASK_DISCONNECT = 0;
	private static final int TASK_STAKING = 1;
	private static final int TASK_ACTION = 2;
	private static final int TASK_DEALER = 3;
	/**
	 * Delay before a fallback fires, and also the initial delay and period of the reconnect task.
	 */
	private static final int TIMEOUT_SECONDS = 2;

	public JointService(DecisionInfo decisionInfo, EntryWidget widget, Dealer dealer, Strategy strategy) {
		Connection.setService(this);
		this.decisionInfo = decisionInfo;
		this.widget = widget;
		this.dealer = dealer;
		this.strategy = strategy;
		local = new LocalService(decisionInfo);
		remote = new RemoteService();
		// Drops cancelled futures from the executor queue at once instead of leaving them there
		// until their delay expires.
		timer.setRemoveOnCancelPolicy(true);
		format2.setRoundingMode(RoundingMode.CEILING);
	}

	/**
	 * Cancels every pending timer and empties the map; the request methods call it before arming a
	 * new fallback, so only one is pending.
	 */
	public void clearTimeoutTasks() {
		Logger.get().info("Clearing scheduled tasks");
		synchronized(tasks) {
			// Fallback timers may be interrupted mid-run, but the recurring reconnect task is
			// cancelled without interruption, so a run already in progress finishes.
			for(Map.Entry<Integer, ScheduledFuture<?>> task:tasks.entrySet())
				task.getValue().cancel(task.getKey() != TASK_DISCONNECT);
			tasks.clear();
		}
	}

	/**
	 * Applies a remote action hint to the given seat and hand; the seat's player must be a client
	 * Player for the cast.
	 */
	public void setAction(ActionResponse response) {
		int seat = response.seat();
		int hand = response.hand();
		Player player = (Player)dealer.getPlayers().get(seat);
		player.setHint(hand, response.action(), false);
	}

	/**
	 * Shows the remote equities for each option and labels the hand; when cash-out is enabled it
	 * also replaces the side-bet panel with a cash-out offer.
	 */
	public void setDecisionInfo(DecisionResponse response) {
		int seat = response.seat();
		int hand = response.hand();
		PlayerBase player = dealer.getPlayers().get(seat);
		Card dealerCard = null;
		if(dealer.size() > 0)
			dealerCard = dealer.getHand().get(0);
		decisionInfo.setDecisionInfo(response.stakeEquity(), response.standEquity(), response.hitEquity(),
				response.doubleEquity(), response.splitEquity());
		// Hands are numbered from 1 on the panel, or shown as 0 when the seat holds a single
		// unsplit hand.
		decisionInfo.setDecisionInfo(response.seat() + 1, player.handCount() == 1 ? 0 : hand + 1, player.getHand(hand),
				dealerCard);
		if(params.cashOut()) {
			// Needs stakeHints from an earlier staking response; a zero hint counts as one unit,
			// so the division below is defined.
			int stakeHint = stakeHints.get(response.seat());
			if(stakeHint == 0)
				stakeHint = 1;
			// Cash-out is the stake plus the best equity: a stake of 4 with best equity -1.2 gives
			// 2.8, or 0.7 per unit.
			double cashOut = stakeHint + response.bestEquity();
			double unitCashOut = cashOut / stakeHint;
			List<String> decisions = new ArrayList<>();
			StringBuilder header = new StringBuilder();
			header.append("CASH OUT");
			// The seat is named only when there are several seats.
			if(stakeHints.size() > 1) {
				header.append(" SEAT ");
				header.append(response.seat() + 1);
			}
			header.append(" AT");
			decisions.add(header.toString());
			decisions.add(format2.format(unitCashOut) + " PER UNIT STAKED");
			// The total line is added only for stakes above one unit, where it differs from the
			// per-unit figure.
			if(stakeHint > 1)
				decisions.add(format2.format(cashOut) + " AT STAKE " + stakeHint);
			decisionInfo.setSideBetInfo(decisions, null);
		}
	}

	/**
	 * New hints and bet indicators are applied to players only between deals, when the dealer is
	 * cleared or complete. Equities feed the focused seat's stake info, and side bets and the
	 * lightning state are refreshed.
	 */
	public void setStaking(StakingResponse response) {
		stakeEquities = response.equities();
		List<PlayerBase> players = dealer.getPlayers();
		// A response without hints keeps the previous hints and indicators.
		if(response.hints() != null) {
			stakeHints = response.hints();
			betIndicators = response.betIndicators();
			if(dealer.clear() || dealer.complete())
				for(int i = 0;i < players.size();++i)
					setStakeHint(players, i);
		}
		decisionInfo.setStakeInfo(stakeEquities.get(FocusManager.stakeSeat(dealer, players)));
		sideBetNames = response.sideBetNames();
		sideBetStakes = response.sideBetStakes();
		setSideBets(dealer.getPlayers());
		widget.setLightningCurrent(response.lightningMultiplier(), response.earnedStake());
	}

	public void setInsurance(InsuranceResponse response) {
		dealer.setSideBetHint(response.take() ? "TAKE INSURANCE" : "DON'T TAKE INSURANCE", false);
	}

	/**
	 * Profit is measured from the checkpoint, so repeated responses replace rather than
	 * accumulate: a checkpoint of 100 with profit -100 gives 0 and sets ruin, which this method
	 * never clears.
	 */
	public void setReturns(ReturnsResponse response) {
		cumulative = revertCumulative + response.profit();
		if(cumulative <= 0)
			ruined = true;
	}

	/**
	 * A new bankroll resets both the running value and the checkpoint and clears ruin.
	 */
	public void bankrollChanged() {
		cumulative = revertCumulative = Console.getBankroll();
		revertRuined = ruined = false;
	}

	public void setLightning(LightningResponse response) {
		widget.setup(response.multipliers(), response.nextMultipliers());
	}

	public void recordDealerCards(DealerBase dealer, CardsRemaining cardsRemaining, List<Card> cardsDealt, List<Card> cardsBurnt) {
		// The snapshot is built before a service is chosen, so the fallback repeats exactly the
		// same request; the complete-dealer-hand setting is sent as a single boolean.
		CommonParams commonParams = new CommonParams(dealer, dealNo, Console.getBankroll(), cardsRemaining, cardsDealt, cardsBurnt,
				params.doubleAfterSplit(), params.surrender(), params.hitSplitAces(), params.splitLikeTens(),
				params.splitDealFirst(), params.splitPlayLeft(), params.push22(), params.doubleTo(),
				params.freeDoubles(), params.freeSplits(), params.hardDoubles(), params.lateDoubles(), params.winTied21(),
				params.bonus21(), params.charlie(), params.playerStand17(), params.peek(), params.peek10(),
				params.hitSoft17(), params.holeCard(), params.completeDealerHand() == params.completeAlways(),
				params.maxHands(), params.resplitAces(), widget.getLightningCurrent(), widget.getLightningStake(),
				widget.getLightningNext(), cumulative, ruined, null);
		Service main;
		// Online requests go remote with a fallback armed; offline requests go remote only when
		// the connection reports itself available.
		if(Connection.online()) {
			main = remote;
			// No fallback is armed during a reconnect attempt, so the recurring task never stacks
			// timers.
			if(!reconnecting)
				synchronized(tasks) {
					clearTimeoutTasks();
					Logger.get().info("Scheduling local recordDealerCards");
					tasks.put(TASK_DEALER, timer.schedule(() -> {
							synchronized(tasks) {
								tasks.remove(TASK_DEALER);
							}
							// The fallback reports the disconnect before redoing the call on the
							// local service.
							Connection.notifyDisconnect();
							local.recordDealerCards(commonParams, null);
						}, TIMEOUT_SECONDS, TimeUnit.SECONDS));
				}
		} else
			main = Connection.available() ? remote : local;
		main.recordDealerCards(commonParams, null);
	}

	public void getAction(DealerBase dealer, CardsRemaining cardsRemaining, List<Card> cardsDealt, List<Card> cardsBurnt,
			int hintSeat, int seat, int hand, int outputSeat, int outputHand) {
		CommonParams commonParams = new CommonParams(dealer, dealNo, Console.getBankroll(), cardsRemaining, cardsDealt, cardsBurnt,
				params.doubleAfterSplit(), params.surrender(), params.hitSplitAces(), params.splitLikeTens(),
				params.splitDealFirst(), params.splitPlayLeft(), params.push22(), params.doubleTo(),
				params.freeDoubles(), params.freeSplits(), params.hardDoubles(), params.lateDoubles(), params.winTied21(),
				params.bonus21(), params.charlie(), params.playerStand17(), params.peek(), params.peek10(),
				params.hitSoft17(), params.holeCard(), params.completeDealerHand() == params.completeAlways(),
				params.maxHands(), params.resplitAces(), widget.getLightningCurrent(), widget.getLightningStake(),
				widget.getLightningNext(), cumulative, ruined, null);
		ActionParams actionParams = new ActionParams(hintSeat, seat, hand, outputSeat, outputHand, false, false);
		Service main;
		if(Connection.online()) {
			main = remote;
			if(!reconnecting)
				synchronized(tasks) {
					clearTimeoutTasks();
					tasks.put(TASK_ACTION, timer.schedule(() -> {
						Logger.get().info("Scheduling local getAction");
						synchronized(tasks) {
							tasks.remove(TASK_ACTION);
						}
						Connection.notifyDisconnect();
						local.getAction(commonParams, actionParams, null);
					}, TIMEOUT_SECONDS, TimeUnit.SECONDS));
				}
		} else
			main = Connection.available() ? remote : local;
		main.getAction(commonParams, actionParams, null);
	}

	/**
	 * Requests stake hints for the current shoe, or reuses the stored ones when nothing has
	 * changed.
	 */
	public void getStakeHints(boolean paramsChanged, CardsRemaining cardsRemaining, boolean restaking) {
		decisionInfo.clearDecisionInfo(false);
		List<PlayerBase> players = dealer.getPlayers();
		// Reuse needs an equal shoe state, unchanged rules and hints already received; the hints
		// are reapplied only between deals.
		if(cardsRemaining.equals(stakeHintCardsRemaining) && !paramsChanged && betIndicators != null) {
			clearTimeoutTasks();
			if(dealer.clear() || dealer.complete()) {
				setStakeHints(players);
				setSideBets(players);
			}
			return;
		}
		// Clearing the indicators blocks reuse until a response with hints arrives.
		betIndicators = null;
		stakeHintCardsRemaining = cardsRemaining.copy();
		CommonParams commonParams = new CommonParams(dealer, dealNo, Console.getBankroll(), cardsRemaining, null, null,
				params.doubleAfterSplit(), params.surrender(), params.hitSplitAces(), params.splitLikeTens(),
				params.splitDealFirst(), params.splitPlayLeft(), params.push22(), params.doubleTo(),
				params.freeDoubles(), params.freeSplits(), params.hardDoubles(), params.lateDoubles(), params.winTied21(),
				params.bonus21(), params.charlie(), params.playerStand17(), params.peek(), params.peek10(),
				params.hitSoft17(), params.holeCard(), params.completeDealerHand() == params.completeAlways(),
				params.maxHands(), params.resplitAces(), widget.getLightningCurrent(), widget.getLightningStake(),
				widget.getLightningNext(), cumulative, ruined, null);
		// Offline restaking always uses the local service, even when the connection is available.
		Service main;
		if(Connection.online()) {
			main = remote;
			if(!reconnecting)
				synchronized(tasks) {
					clearTimeoutTasks();
					Logger.get().info("Scheduling local getStakeHints");
					tasks.put(TASK_STAKING, timer.schedule(() -> {
							synchronized(tasks) {
								tasks.remove(TASK_STAKING);
							}
							Connection.notifyDisconnect();
							local.getStakeHints(commonParams, this);
						}, TIMEOUT_SECONDS, TimeUnit.SECONDS));
				}
		} else
			main = Connection.available() && !restaking ? remote : local;
		main.getStakeHints(commonParams, this);
	}

	/**
	 * Entries are indexed over the seats before the first burning one, counting only players
	 * holding a split or more than one card in their first hand. With seat A holding two cards,
	 * seat B empty and seat C the target, C reads index 1. A player that is not found gets 0, and
	 * a null player reads index 0.
	 */
	public void setStakeEquity(List<PlayerBase> players, PlayerBase player) {
		// Nothing is shown until a staking response has supplied equities.
		if(stakeEquities == null)
			return;
		double stakeEquity = 0;
		if(player != null)
			synchronized(this) {
				int seats = 0;
				while(seats < players.size() && !players.get(seats).burning())
					++seats;
				int i = 0;
				int p = 0;
				while(i < seats) {
					if(players.get(i) == player) {
						if(stakeEquities.size() > p)
							stakeEquity = stakeEquities.get(p);
						break;
					}
					if(players.get(i).handCount() > 1 || players.get(i).size(0) > 1)
						++p;
					++i;
				}
			}
		else
			synchronized(this) {
				if(stakeEquities.size() > 0)
					stakeEquity = stakeEquities.get(0);
			}
		decisionInfo.setStakeInfo(stakeEquity);
	}

	/**
	 * Online, sends the sweep and keeps its cards for resweep; the local shoe state is swept in
	 * either case.
	 */
	public void sweep(DealerBase dealer, CardsRemaining cardsRemaining, List<Card> cardsDealt, List<Card> cardsBurnt) {
		if(Connection.online()) {
			// An empty burnt list is stored as null.
			if(cardsBurnt != null && !cardsBurnt.isEmpty())
				savedBurnt = cardsBurnt;
			else
				savedBurnt = null;
			savedDealt = cardsDealt;
			CommonParams commonParams = new CommonParams(dealer, dealNo, Console.getBankroll(), cardsRemaining, cardsDealt, cardsBurnt,
					params.doubleAfterSplit(), params.surrender(), params.hitSplitAces(), params.splitLikeTens(),
					params.splitDealFirst(), params.splitPlayLeft(), params.push22(), params.doubleTo(),
					params.freeDoubles(), params.freeSplits(), params.hardDoubles(), params.lateDoubles(), params.winTied21(),
					params.bonus21(), params.charlie(), params.playerStand17(), params.peek(), params.peek10(),
					params.hitSoft17(), params.holeCard(), params.completeDealerHand() == params.completeAlways(),
					params.maxHands(), params.resplitAces(), widget.getLightningCurrent(), widget.getLightningStake(),
					widget.getLightningNext(), cumulative, ruined, null);
			remote.sweep(commonParams, null);
		}
		cardsRemaining.sweep();
	}

	/**
	 * Resends the saved sweep, then checkpoints bankroll, ruin, side bets and deal number for
	 * revertStaking and clears the current side bets.
	 */
	public void resweep() {
		if(Connection.online())
			remote.resweep(new ResweepParams(savedDealt, savedBurnt));
		revertCumulative = cumulative;
		revertRuined = ruined;
		revertSideBetNames = sideBetNames;
		revertSideBetStakes = sideBetStakes;
		lastDealNo = dealNo;
		sideBetNames = null;
		sideBetStakes = null;
	}

	/**
	 * Rolls back to the checkpoint of the last resweep, then tells the server to do the same.
	 */
	public void revertStaking() {
		dealNo = lastDealNo;
		cumulative = revertCumulative;
		ruined = revertRuined;
		sideBetNames = revertSideBetNames;
		sideBetStakes = revertSideBetStakes;
		if(Connection.online())
			remote.revertStaking();
	}

	/**
	 * Drops all hints and re-stamps each seat before the first burning one; Thread.interrupted
	 * also clears the interrupt flag when it stops the loop.
	 */
	public void clearStakes(List<PlayerBase> players) {
		stakeHints = null;
		betIndicators = null;
		for(int i = 0;i < players.size();++i) {
			if(players.get(i).burning() || Thread.interrupted())
				break;
			setStakeHint(players, i);
		}
	}

	public void newDeal(boolean shoeChanging) {
		dealNo = shoeChanging ? 1 : dealNo + 1;
	}

	public void getMultipliers() {
		if(Connection.online())
			remote.getMultipliers(null);
	}

	public void setLightning(int multiplier, int earnedStake, int nextMultiplier) {
		if(Connection.online())
			remote.setLightning(new LightningParams(multiplier, earnedStake, nextMultiplier));
	}

	public void onClose() {
		if(Connection.online())
			remote.onClose();
		clearTimeoutTasks();
	}

	/**
	 * Online, a seat's stored hint is applied only once bet indicators exist; with side bets
	 * active, a zero stake becomes one unit and the seat's side-bet flag is set. Offline, every
	 * seat gets a flat one-unit hint.
	 */
	private synchronized void setStakeHint(List<PlayerBase> players, int i) {
		if(Connection.online()) {
			if(stakeHints != null && stakeHints.size() > i) {
				int stake = stakeHints.get(i);
				if(sideBetNames != null && sideBetNames.size() > 0) {
					if(stake == 0)
						stake = 1;
					players.get(i).getStake().setSideBet(true);
				}
				if(betIndicators != null)
					((Player)players.get(i)).setStakeHint(stake, betIndicators[i], false, !widget.isLightning());
			}
		} else
			((Player)players.get(i)).setStakeHint(1, false, true, !widget.isLightning());
	}

	/**
	 * Stops at the first burning seat, as clearStakes does.
	 */
	private void setStakeHints(List<PlayerBase> players) {
		for(int i = 0;i < players.size() && !players.get(i).burning();++i)
			setStakeHint(players, i);
	}

	public void onConnect(String source) {
		// Reset here so that the next disconnect warns again.
		disconnectNotified = false;
		LoggerImpl logger = (LoggerImpl)Logger.get();
		logger.info("Connected to server " + source + ". Using Diable strategy.");
		logger.clear(LoggerImpl.CONNECTION);
		dealer.getTable().setConnected(source);
	}

	/**
	 * Warns once per disconnection and, unless it is already scheduled, starts a task that
	 * re-requests hints every two seconds.
	 */
	public void onDisconnect() {
		if(!disconnectNotified) {
			((LoggerImpl)Logger.get()).warn("Disconnected. Using " + BasicStrategy.getName() + ", flat bets.", LoggerImpl.CONNECTION);
			disconnectNotified = true;
		}
		synchronized(tasks) {
			if(!tasks.containsKey(TASK_DISCONNECT)) {
				Logger.get().info("Scheduling recurrent hints");
				tasks.put(TASK_DISCONNECT, timer.scheduleAtFixedRate(() -> {
					// The flag is reset in finally, so a failing setHints does not leave fallbacks
					// disabled.
					try {
						reconnecting = true;
						strategy.setHints(false, true);
					} finally {
						reconnecting = false;
					}
				}, TIMEOUT_SECONDS, TIMEOUT_SECONDS, TimeUnit.SECONDS));
			}
		}
	}

	public boolean reconnecting() {
		return reconnecting;
	}

	/**
	 * One side bet appears on the dealer as its name, with the stake appended when it is not
	 * negative. Several are listed on the decision panel under a SIDE BETS hint. None clears the
	 * hints and every player's side-bet flag. Seat hints are re-stamped between deals, since side
	 * bets turn a zero stake into one.
	 */
	private void setSideBets(List<PlayerBase> players) {
		int size = sideBetNames == null ? 0 : sideBetNames.size();
		if(size > 0) {
			if(size == 1) {
				String hint = sideBetNames.get(0);
				if(sideBetStakes.get(0) >= 0)
					hint += " : " + sideBetStakes.get(0);
				dealer.setSideBetHint(hint, false);
				decisionInfo.setSideBetInfo(null,  null);
			}
			else {
				dealer.setSideBetHint("SIDE BETS", true);
				decisionInfo.setSideBetInfo(sideBetNames, sideBetStakes);
			}
			if(dealer.clear() || dealer.complete())
				for(int i = 0;i < players.size();++i) {
					if(players.get(i).burning())
						break;
					setStakeHint(players, i);
				}
		}
		else {
			dealer.setSideBetHint(null, false);
			decisionInfo.setSideBetInfo(null, null);
			for(PlayerBase player:players)
				player.getStake().setSideBet(false);
		}
	}
}
