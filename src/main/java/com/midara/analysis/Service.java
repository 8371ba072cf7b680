package com.midara.analysis;

import com.midara.connection.ActionParams;
import com.midara.connection.CommonParams;
import com.midara.connection.LightningParams;
import com.midara.connection.ResweepParams;
import com.midara.connection.Sender;
import com.midara.shared.Card;
import com.midara.shared.PlayerBase;
import com.midara.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Implemented by subclasses to service player requests under different conditions.
 */
public abstract class Service {
	/** Time this service was last used. */
	public long lastUsed;
	public static final DateFormat fileDateFormat = new SimpleDateFormat("yyMMdd HHmmss");
	
	/**
	 * Passes each hand from the starting seat onwards to {@link #recordAndGet}, stopping at a burning player.
	 * Hands other than the one in the given {@link ActionParams} are sent with parameters of their own.
	 * @param common parameters for the table
	 * @param action parameters for the hand to action
	 * @param replyTo communications object for sending the reply
	*/
	public synchronized void getAction(CommonParams common, ActionParams action, Sender replyTo) {
		List<PlayerBase> players = common.dealer().getPlayers();
		int decisionSeat = action.hintSeat();
		int playerSeat = action.seat();
		int startSeat = playerSeat > decisionSeat && decisionSeat != -1 ? decisionSeat : 0;
		if (playerSeat == -1) {
			return;
		}
		for (int seatIndex = startSeat; seatIndex < players.size(); seatIndex++) {
			PlayerBase player = players.get(seatIndex);
			if (player.burning()) {
				return;
			}
			for (int handIndex = 0; handIndex < player.handCount(); handIndex++) {
				if (action.forceRecording() || players.get(seatIndex).size() > 1) {
					ActionParams toSend = (seatIndex != playerSeat || handIndex != action.hand()) ?
							new ActionParams(decisionSeat, seatIndex, handIndex, action.outputSeat(), action.outputHand(), action.forceRecording(),
									action.recordOnly() || playerSeat < decisionSeat) :
							action;
					recordAndGet(common, toSend, replyTo);
				}
			}
		}
	}

	/**
	 * Records and analyses the hand in the given parameters.
	 * @param common parameters for the table
	 * @param action parameters for the hand to action
	 * @param replyTo communications object for sending the reply
	 */
	public abstract void recordAndGet(CommonParams common, ActionParams action, Sender replyTo);

	/**
	 * Records the dealer's cards in the given parameters.
	 * @param common parameters for the table
	 * @param replyTo communications object for sending the reply
	 */
	public abstract void recordDealerCards(CommonParams common, Sender replyTo);

	/**
	 * Analyses the table in the given parameters for stake hints.
	 * @param params parameters for the table to analyse
	 * @param replyTo communications object for sending the reply
	 */
	public abstract void getStakeHints(CommonParams params, Sender replyTo);

	/**
	 * Sets the given request number.
	 * @param requestID the request number to set
	 * @return false by default
	 */
	public boolean setRequest(int requestID) {
		return false;
	}
	
	/**
	 * Advises the service that a change of stake has been rejected.
	 */
	public abstract void revertStaking();

	/**
	 * Sweeps the table in the given parameters.
	 * @param params parameters for the swept table
	 * @param replyTo communications object
	 */
	public abstract void sweep(CommonParams params, Sender replyTo);

	/**
	 * Resweeps the current table.
	 * @param params parameters for the current table
	 */
	public abstract void resweep(ResweepParams params);

	/**
	 * Applies the given lightning parameters.
	 * @param params lightning parameters
	 */
	public abstract void setLightning(LightningParams params);

	/**
	 * Asks the service to output multiplier details.
	 * @param replyTo communications object for sending the reply
	 */
	public abstract void getMultipliers(Sender replyTo);
	
	/**
	 * Handles closing.
	 */
	public abstract void onClose();

	/**
	 * Returns an array of {@link Card#getCode} values.
	 */
	protected int[] toCardCodes(List<Card> cards) {
		int[] result = new int[cards.size()];
		for (int i = 0; i < cards.size(); i++) {
			result[i] = cards.get(i).getCode();
		}
		return result;
	}
	
	/**
	 * Returns the next filename in sequence: appends "-1" before the extension, or increments an existing
	 * number after the last hyphen.
	 * @param name initial filename
	 * @return next filename, or null if the name cannot be parsed
	 */
	public static String nextFilename(String name) {
		try {
			int dotPos = name.lastIndexOf('.');
			int dashPos = name.lastIndexOf('-');
			int baseId = 1;
			StringBuilder result = new StringBuilder();
			if (dashPos > 0) {
				baseId = Integer.parseInt(name.substring(dashPos + 1, dotPos)) + 1;
				result.append(name.substring(0, dashPos));
			}
			else {
				result.append(name.substring(0, dotPos));
			}
			result.append('-');
			result.append(baseId);
			result.append(name.substring(dotPos));
			return result.toString();
		}
		catch (Exception e) {
			Logger logger = Logger.get();
			logger.error("Bad filename " + name);
			logger.error(e);
			return null;
		}
	}
}
