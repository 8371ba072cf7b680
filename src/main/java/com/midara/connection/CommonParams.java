/*
 * Bundles the dealer, deal number, bankroll, card tracking and a large set of table-rule flags and
 * limits into one immutable record, with every component marked @Expose for Gson. The implicit
 * canonical constructor stores the list and array references as given, so their contents can still
 * change after construction.
 */
package com.midara.connection;

import com.midara.analysis.CardsRemaining;
import com.midara.shared.Card;
import com.midara.shared.DealerBase;
import com.google.gson.annotations.Expose;

import java.util.List;

public record CommonParams(
    @Expose DealerBase dealer,
    @Expose int dealNo,
    @Expose int bankroll,
    @Expose CardsRemaining cardsRemaining,
    @Expose List<Card> cardsDealt,
    @Expose List<Card> cardsBurnt,
    @Expose boolean doubleAfterSplit,
    @Expose boolean surrender,
    @Expose boolean hitSplitAces,
    @Expose boolean splitLikeTens,
    @Expose boolean splitDealFirst,
    @Expose boolean splitPlayLeft,
    @Expose boolean push22,
    @Expose int doubleTo,
    @Expose boolean freeDoubles,
    @Expose boolean freeSplits,
    @Expose int hardDoubles,
    @Expose boolean lateDoubles,
    @Expose boolean winTied21,
    @Expose boolean bonus21,
    @Expose int charlie,
    @Expose boolean playerStand17,
    @Expose boolean peek,
    @Expose boolean peek10,
    @Expose boolean hitSoft17,
    @Expose boolean holeCard,
    @Expose boolean completeAlways,
    @Expose int maxHands,
    @Expose boolean resplitAces,
    @Expose int lightningMultiplier,
    @Expose int earnedStake,
    @Expose int nextMultiplier,
    @Expose double cumulative,
    @Expose boolean ruined,
    @Expose Card[] bonanzaCards
  ) {
  
  /**
   * Holds the fully qualified class name, the same scheme as the other parameter records.
   */
  @Expose
  public static String name = CommonParams.class.getName();

}
