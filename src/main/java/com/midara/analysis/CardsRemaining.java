/*
 * Counts the cards of each rank, and of each rank and suit, still in the shoe, in two layers.
 * Fixed counts cover cards committed before the current hand, and remaining counts also take out
 * the hand in play. Between hands the fixed and remaining arrays are the same objects, and
 * register, registerHidden and setDealt test that identity. setDealt with cards splits the layers
 * into copies, setDealt with an empty list rejoins them, and sweep commits the hand. reset can
 * also carry over depletion recorded by another tracker.
 */
package com.midara.analysis;

import com.midara.shared.Card;
import com.midara.util.Logger;

import java.util.Arrays;
import java.util.List;

public class CardsRemaining extends com.midara.shared.CardsRemaining {


    /**
     * Indexed 1 to 10 by Card.lowValue, with slot 10 pooling every ten-valued rank; slot 0 is
     * unused.
     */
    private int[] fixedByRank = new int[11];
    /**
     * Indexed [suit][rank 1 to 13], with a single row when the generator ignores suits. It is null
     * after recordByCard drops per-card tracking, until completeReset rebuilds it.
     */
    int[][] fixedByCard;

    /**
     * Number of cards in the generator's pack.
     */
    private int maxRemaining;
    /**
     * These are the remaining total and used count as of the last commit, and setDealt restarts
     * each hand from them.
     */
    private int fixedRemaining, fixedUsed;

    public CardsRemaining(CardGenerator generator, CardsRemaining other) {
        super(generator);
        this.maxRemaining = generator.getPackSize();
        reset(other);
    }

    public void reset(CardsRemaining other) {
        // Full count is decks times 4 per present rank, times the ten-rank count for slot 10. For
        // example, 2 decks with 4 ten ranks give 8 per low rank and 32 in slot 10.
        int baseCount = generator.getDeckCount() * 4;
        for (int i = 1; i < 10; i++) {
            if (generator.containsRank(i)) {
                fixedByRank[i] = baseCount;
            }
        }
        fixedByRank[10] = baseCount * generator.getTenRankCount();
        // This aliasing is what marks the tracker as between hands.
        remainingByRank = fixedByRank;
        allRemaining = fixedRemaining = maxRemaining;
        completeReset();
        allUsed = fixedUsed = allSeen = 0;
        if (other != null) {
            int otherBaseCount = other.generator.getDeckCount() * 4;
            // The per-card full count takes one copy per deck in each suit row when suits are
            // used, and four per deck in the single row otherwise.
            int otherBaseCountByCard = fixedByCard == null ? 0 : 
                generator.useSuits() ? other.generator.getDeckCount() : other.generator.getDeckCount() * 4;
            // If the other tracker is mid-hand, this one gets separate fixed arrays. They are
            // copied from the still-full remaining counts before those are reduced below, then
            // lowered by the other's committed depletion only.
            if (other.fixedByRank != other.remainingByRank) {
                fixedRemaining -= other.maxRemaining - other.fixedRemaining;
                fixedByRank = Arrays.copyOf(remainingByRank, 11);
                for (int i = 1; i < 11; i++) {
                    fixedByRank[i] -= otherBaseCount - other.fixedByRank[i];
                }
                if (fixedByCard != null) {
                    fixedByCard = copyByCard(remainingByCard);
                    for (int i = 0; i < fixedByCard.length; i++) {
                        for (int j = 0; j < fixedByCard[i].length; j++) {
                            fixedByCard[i][j] -= otherBaseCountByCard - other.fixedByCard[i][j];
                        }
                    }
                }
            }
            // Each count drops by the other's depletion, its full count minus its remaining count;
            // for example, 8 fives with 6 left removes 2. If the arrays are still aliased, this
            // also lowers the fixed arrays.
            allRemaining -= other.maxRemaining - other.allRemaining;
            for (int i = 1; i < 10; i++) {
                remainingByRank[i] -= (other.generator.containsRank(i) ? otherBaseCount : 0) - other.remainingByRank[i];
            }
            remainingByRank[10] -= otherBaseCount * other.generator.getTenRankCount() - other.remainingByRank[10];
            if (fixedByCard != null) {
                for (int i = 0; i < remainingByCard.length; i++) {
                    for (int j = 1; j < 14; j++) {
                        remainingByCard[i][j] -= (other.generator.containsRank(j) ? otherBaseCountByCard : 0) - other.remainingByCard[i][j];
                    }
                }
            }
            // The other tracker's counters are copied, not added.
            allUsed = other.allUsed;
            allSeen = other.allSeen;
            fixedUsed = other.fixedUsed;
        }
    }
    
    private void completeReset() {
        // Rebuilds per-card counts at full strength, discarding earlier per-card depletion, and
        // points remainingByCard at the new array.
        boolean useSuits = generator.useSuits();
        fixedByCard = new int[useSuits ? 4 : 1][14];
        int baseCount = useSuits ? generator.getDeckCount() : generator.getDeckCount() * 4;
        for (int i = 1; i < 14; i++) {
            if (generator.containsRank(i)) {
                for (int[] fixedSuit : fixedByCard) {
                    fixedSuit[i] = baseCount;
                }
            }
        }
        remainingByCard = fixedByCard;
    }
    
    /**
     * For a non-empty hand, every card adds to used, but only face-up cards add to seen and come
     * off the counts. For example, fixedUsed 10 plus three cards, one of them a hole card, gives
     * allUsed 13 and allSeen 12.
     */
    public void setDealt(List<Card> cards) {
        if (cards.isEmpty()) {
            if (fixedByRank != remainingByRank) {
                remainingByRank = fixedByRank;
                remainingByCard = fixedByCard;
                allRemaining = fixedRemaining;
                allSeen = allUsed = fixedUsed;
            }
        } else {
            // Per-card tracking may have been dropped by recordByCard, so it is rebuilt at full
            // counts before the copy.
            if (fixedByCard == null) {
                completeReset();
            }
            remainingByRank = Arrays.copyOf(fixedByRank, 11);
            remainingByCard = copyByCard(fixedByCard);
            allRemaining = fixedRemaining;
            allSeen = allUsed = fixedUsed;
            boolean useSuits = generator.useSuits();
            for (Card card : cards) {
                allUsed++;
                if (!card.isHole()) {
                    allSeen++;
                    int code = card.getCode();
                    int rank = Card.lowValue(code);
                    int suit = useSuits ? Card.suitIndex(code) : 0;
                    int cRank = Card.rank(code);
                    remainingByRank[rank]--;
                    remainingByCard[suit][cRank]--;
                    allRemaining--;
                    // A negative count means more copies than the shoe holds; it is logged and
                    // left negative.
                    if (remainingByCard[suit][cRank] < 0) {
                        Logger.get().error("Too many " + card + "s");
                    }
                }
            }
        }
    }
    
    /**
     * Corrects the committed counts: face-up cards in removed go back into the shoe and those in
     * added come out, with the remaining and used totals moved in step. Hole cards and null lists
     * are skipped, and remainingByRank changes only while it is aliased.
     */
    public void update(List<Card> removed, List<Card> added) {
        boolean useSuits = generator.useSuits();
        if (removed != null) {
            for (Card card : removed) {
                if (!card.isHole()) {
                    int code = card.getCode();
                    int rank = Card.lowValue(code);
                    int suit = useSuits ? Card.suitIndex(code) : 0;
                    int cRank = Card.rank(code);
                    fixedByRank[rank]++;
                    if (fixedByCard != null) {
                        fixedByCard[suit][cRank]++;
                    }
                    allRemaining++;
                    fixedRemaining++;
                    allUsed--;
                    fixedUsed--;
                    allSeen--;
                }
            }
        }
        if (added != null) {
            for (Card card : added) {
                if (!card.isHole()) {
                    int code = card.getCode();
                    int rank = Card.lowValue(code);
                    int suit = useSuits ? Card.suitIndex(code) : 0;
                    int cRank = Card.rank(code);
                    fixedByRank[rank]--;
                    if (fixedByCard != null) {
                        fixedByCard[suit][cRank]--;
                    }
                    allRemaining--;
                    fixedRemaining--;
                    allUsed++;
                    fixedUsed++;
                    allSeen++;
                }
            }
        }
    }
    
    /**
     * Allowed only between hands; the cards add to the used, seen and fixedUsed counts but to no
     * rank count.
     */
    public void registerHidden(int count) {
        if (fixedByRank == remainingByRank) {
            allUsed += count;
            allSeen += count;
            fixedUsed += count;
        } else {
            Logger.get().error("Cannot register hidden cards while hand in progress");
        }
    }

    public void register(int card, boolean showSuits) {
        // Between hands one array serves both layers, so a single decrement updates both by-rank
        // counts, while the two int totals need separate decrements.
        if (fixedByRank == remainingByRank) {
            if (fixedByCard == null) {
                completeReset();
            }
            int rank = Card.lowValue(card);
            int suit = showSuits ? Card.suitIndex(card) : 0;
            Card.rank(card);
            remainingByRank[rank]--;
            allRemaining--;
            fixedRemaining--;
            allUsed++;
            allSeen++;
            fixedUsed++;
            recordByCard(card, showSuits);
        } else {
            Logger.get().error("Cannot register card while hand in progress");
        }
    }
    
    /**
     * After this, later hands copy from these counts, and register works again.
     */
    public void sweep() {
        fixedByRank = remainingByRank;
        fixedByCard = remainingByCard;
        fixedRemaining = allRemaining;
        fixedUsed = allUsed;
    }

    public int getFixedCardsUsed() {
        return fixedUsed;
    }
    
    @Override
    public CardsRemaining copy() {
        CardsRemaining result = new CardsRemaining(generator);
        result.maxRemaining = maxRemaining;
        result.remainingByRank = Arrays.copyOf(remainingByRank, 11);
        result.fixedByRank = Arrays.copyOf(fixedByRank, 11);
        result.remainingByCard = copyByCard(remainingByCard);
        result.fixedByCard = copyByCard(fixedByCard);
        result.allRemaining = allRemaining;
        result.fixedRemaining = fixedRemaining;
        result.allUsed = allUsed;
        result.fixedUsed = fixedUsed;
        result.allSeen = allSeen;
        return result;
    }

    /**
     * Per-card tracking is dropped when the suit visibility differs from the generator's.
     */
    private void recordByCard(int card, boolean useSuits) {
        if (fixedByCard != null) {
            if (useSuits != generator.useSuits()) {
                remainingByCard = null;
                fixedByCard = null;
            } else {
                int suit = useSuits ? Card.suitIndex(card) : 0;
                int face = Card.rank(card);
                // This check avoids decrementing twice when both layers share one array.
                if (fixedByCard != remainingByCard) {
                    fixedByCard[suit][face]--;
                }
                remainingByCard[suit][face]--;
            }
        }
    }

    /**
     * Skips reset, since copy sets every field itself.
     */
    private CardsRemaining(CardGenerator generator) {
        super(generator);
    }

}
