package com.midara.client;

import com.midara.shared.CasinoProvider;
import com.midara.shared.Provider;
import com.midara.util.Logger;

/**
 * A singleton class for accessing table params. Required parameters can be fetched by calling the
 * relevant method. This class extends shared.ParamsProvider and keeps the loaded values in fields.
 */
public class ParamsProvider extends com.midara.shared.ParamsProvider {
	// Params
	private boolean burnHand;
	private boolean showSuits;
	private boolean isLightning;
	private boolean holeCard;
	private boolean hitSoft17;
	private boolean hitSplitAces;
	private boolean splitLikeTens;
	private boolean peek;
	private boolean peek10;
	private boolean splitLeft;
	private boolean splitDealFirst;
	private boolean splitPlayLeft;
	private boolean doubleAfterSplit;
	private boolean surrender;
	private boolean push22;
	private boolean freeDoubles;
	private boolean freeSplits;
	private boolean continuousShuffle;
	private boolean resplitAces;
	private boolean lateDoubles;
	private boolean winTied21;
	private boolean bonus21;
	private boolean cashOut;
	private boolean playerStand17;
	private int seatCount;
	private int nilBetLimit;
	private int charlie;
	private int completeDealerHand;
	private int deckCount;
	private int doubleTo;
	private int hardDoubles;
	private int maxHands;
	private String basicFile;
	private String deckType;

	// values of completeDealerHand
	private final int completeAlways;
	private final int noCompletion;
	
	private static ParamsProvider instance;

	/**
	 * Set the casino and table names for which we are fetching parameters, and load them.
	 * If loading fails, an error is logged and the previously loaded values are kept.
	 * @param casinoName name of the casino in which the table is located.
	 * @param tableName name of the table for which we are fetching parameters.
	 **/
	public void set(String casinoName, String tableName) {
		try {
			super.set(casinoName, tableName);
			
			// get local variables - if an exception is thrown these will not affect our data
			boolean burnHand = fetchBoolean( "BurnHand");
			boolean showSuits = fetchBoolean("ShowSuits");
			boolean isLightning = fetchBoolean("Lightning");
			boolean holeCard = fetchBoolean("HoleCard");
			boolean hitSoft17 = fetchBoolean("HitSoft17");
			boolean hitSplitAces = fetchBoolean("HitSplitAces");
			boolean splitLikeTens = fetchBoolean("SplitLikeTens");
			boolean peek = fetchBoolean("Peek");
			boolean peek10 = fetchBoolean("Peek10");
			boolean splitLeft = fetchBoolean("SplitLeft");
			boolean splitDealFirst = fetchBoolean("SplitDealFirst");
			boolean splitPlayLeft = fetchBoolean("SplitPlayLeft");
			boolean doubleAfterSplit = fetchBoolean("DoubleAfterSplit");
			boolean surrender = fetchBoolean("Surrender");
			boolean push22 = fetchBoolean("Push22");
			boolean freeDoubles = fetchBoolean("FreeDoubles");
			boolean freeSplits = fetchBoolean("FreeSplits");
			boolean continuousShuffle = fetchBoolean("ContinuousShuffle");
			boolean resplitAces = fetchBoolean("ResplitAces");
			boolean lateDoubles = fetchBoolean("LateDoubles");
			boolean winTied21 = fetchBoolean("WinTied21");
			boolean bonus21 = fetchBoolean("Bonus21");
			boolean cashOut = fetchBoolean("CashOut");
			boolean playerStand17 = fetchBoolean("PlayerStand17");
			int seatCount = fetchInt("SeatCount");
			int nilBetLimit = fetchInt("NilBetLimit");
			int charlie = fetchInt("Charlie");
			int completeDealerHand = fetchInt("CompleteDealerHand");
			int deckCount = fetchInt("DeckCount");
			int doubleTo = fetchInt("DoubleTo");
			int hardDoubles = fetchInt("HardDoubles");
			int maxHands = fetchInt("MaxHands");
			String basicFile = fetchNull("BasicFile");
			String deckType = fetchNull("DeckType"); 
			
			// a maxHands of 0 is treated as maxHands=1
			if (maxHands == 0) {
				maxHands = 1;
			}
			
			// check for invalid maxHands
			if (isLightning && maxHands > 2) {
				throw new IllegalStateException("Invalid Params: cannot resplit in lightning game");
			}
			
			// finally assign variables
			this.burnHand = burnHand;
			this.showSuits = showSuits;
			this.isLightning = isLightning;
			this.holeCard = holeCard;
			this.hitSoft17 = hitSoft17;
			this.hitSplitAces = hitSplitAces;
			this.splitLikeTens = splitLikeTens;
			this.peek = peek;
			this.peek10 = peek10;
			this.splitLeft = splitLeft;
			this.splitDealFirst = splitDealFirst;
			this.splitPlayLeft = splitPlayLeft;
			this.seatCount = seatCount;
			this.nilBetLimit = nilBetLimit;
			this.charlie = charlie;
			this.completeDealerHand = completeDealerHand;
			this.doubleAfterSplit = doubleAfterSplit;
			this.surrender = surrender;
			this.basicFile = basicFile;
			this.deckCount = deckCount;
			this.deckType = deckType;
			this.push22 = push22;
			this.doubleTo = doubleTo;
			this.freeDoubles = freeDoubles;
			this.freeSplits = freeSplits;
			this.hardDoubles = hardDoubles;
			this.maxHands = maxHands;
			this.continuousShuffle = continuousShuffle;
			this.resplitAces = resplitAces;
			this.lateDoubles = lateDoubles;
			this.winTied21 = winTied21;
			this.bonus21 = bonus21;
			this.cashOut = cashOut;
			this.playerStand17 = playerStand17;
			
		} catch (Exception e) {
			Logger.get().error("Could not load params for "+casinoName+" : "+tableName);
		}
	}
	
	// param retrieving methods
	
	/**
	 * Whether or not the hand is burnt
	 **/
	public boolean burnHand() {
		return burnHand;
	}
	
	/**
	 * Whether or not to show suits
	 **/
	public boolean showSuits() {
		return showSuits;
	}
	
	/**
	 * Whether or not the game is a lightning game
	 **/
	public boolean isLightning() {
		return isLightning;
	}
	
	/**
	 * The number of seats at the table.
	 **/
	public int seatCount() {
		return seatCount;
	}
	
	/**
	 * The nil bet limit of the table
	 **/
	public int nilBetLimit() {
		return nilBetLimit;
	}
	
	/**
	 * Whether or not the dealer takes a hole card
	 **/
	public boolean holeCard() {
		return holeCard;
	}
	
	/**
	 * Whether the dealer hits on a soft 17
	 **/
	public boolean hitSoft17() {
		return hitSoft17;
	}
	
	/**
	 * Player wins charlie after this number of cards
	 **/
	public int charlie() {
		return charlie;
	}

	/**
	 * True if we can hit on split-aces
	 **/
	public boolean hitSplitAces() {
		return hitSplitAces;
	}

	/**
	 * True if we can resplit any 2 hands of cards with the same score
	 **/
	public boolean splitLikeTens() {
		return splitLikeTens;
	}
	
	/**
	 * Whether or not the dealer peeks for 21
	 **/
	public boolean peek() {
		return peek;
	}
	
	/**
	 * The Peek10 param of the table
	 **/
	public boolean peek10() {
		return peek10;
	}

	/**
	 * When the dealer plays out the hand; compare with completeAlways() and noCompletion()
	 **/
	public int completeDealerHand() {
		return completeDealerHand;
	}
	
	
	// to allow the use of these parameter values outside of this class
	
	/**
	 * The value of the parameter 'CompleteDealerHand' for which we complete the dealer's hand
	 * if no more player decisions are required
	 **/
	public int completeAlways() {
		return completeAlways;
	}
	
	/**
	 * The value of the parameter 'CompleteDealerHand' for which we never auto complete the hand
	 **/
	public int noCompletion() {
		return noCompletion;
	}

	/**
	 * True if, when splitting aces, we play the left-hand card rather than dealing immediately
	 **/
	public boolean splitLeft() {
		return splitLeft;
	}

	/**
	 * True if the dealer deals immediately (not offering us any decisions) when we split aces
	 **/
	public boolean splitDealFirst() {
		return splitDealFirst;
	}

	/**
	 * True if, when splitting normally (i.e. not aces), we play the left-hand card
	 **/
	public boolean splitPlayLeft() {
		return splitPlayLeft;
	}

	/**
	 * True if we may double after a split
	 **/
	public boolean doubleAfterSplit() {
		return doubleAfterSplit;
	}

	/**
	 * True if we may surrender
	 **/
	public boolean surrender() {
		return surrender;
	}

	/**
	 * True if we push 22 vs. dealer 22
	 **/
	public boolean push22() {
		return push22;
	}

	/**
	 * When doubling on eleven, ten or nine.
	 * 	0: only 11
	 * 	1: 11 & 10
	 *  2: 11, 10 & 9
	 **/
	public int doubleTo() {
		return doubleTo;
	}

	/**
	 * True if we are able to double as an unfunded staking bet.
	 **/
	public boolean freeDoubles() {
		return freeDoubles;
	}

	/**
	 * True iff we are able to split as an unfunded staking bet.
	 **/
	public boolean freeSplits() {
		return freeSplits;
	}

	/**
	 * Greatest total we're allowed to double as an unfunded staking bet.
	 **/
	public int hardDoubles() {
		return hardDoubles;
	}

	/**
	 * The maximum number of hands we are allowed to play
	 **/
	public int maxHands() {
		return maxHands;
	}

	/**
	 * True if the table is continuous shuffle
	 **/
	public boolean continuousShuffle() {
		return continuousShuffle;
	}

	/**
	 * The number of decks in the shoe
	 **/
	public int deckCount() {
		return deckCount;
	}

	/**
	 * Deck type, e.g. Random or A
	 **/
	public String deckType() {
		return deckType;
	}

	/**
	 * The name of the basic strategy file used by this table
	 **/
	public String basicFile() {
		return basicFile;
	}

	/**
	 * True if we may resplit aces
	 **/
	public boolean resplitAces() {
		return resplitAces;
	}

	/**
	 * True if we may double after hitting
	 **/
	public boolean lateDoubles() {
		return lateDoubles;
	}

	/**
	 * The WinTied21 param of the table
	 **/
	public boolean winTied21() {
		return winTied21;
	}

	/**
	 * The Bonus21 param of the table
	 **/
	public boolean bonus21() {
		return bonus21;
	}

	/**
	 * Cash Out
	 **/
	public boolean cashOut() {
		return cashOut;
	}
	
	/**
	 * Does the player stand on soft 17?
	 **/
	public boolean playerStand17() {
		return playerStand17;
	}
	
	// interface with CasinoProvider
	
	@Override
	protected CasinoProvider getCasinoProvider() {
		return CasinoProvider.get();
	}
	
	// Constructor & singleton manager for this class

	/**
	 * Use get() to get a reference to the shared instance of this class in 
	 * the program, so it knows all currently held parameters.
	 **/
	public ParamsProvider(){
		super("Params", null);
		
		Provider keysProvider = new Provider("ParamsKeys", null);
		
		// initialise enums for completeDealerHand
		keysProvider.set("CompleteDealerHand", "CompleteAlways");
		completeAlways = keysProvider.fetchInt("Value");
		keysProvider.set("CompleteDealerHand", "NoCompletion");
		noCompletion = keysProvider.fetchInt("Value");
	}

	/**
	 * @return The singleton instance of this class, which contains all loaded parameters
	 * since the beginning of the program.
	 **/
	public static ParamsProvider get() {
		if (instance == null) {
			instance = new ParamsProvider();
		}
		return instance;
	}
}
