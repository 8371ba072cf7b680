/*
 * Builds the master card list for a shoe from a compact spec: a suit-count digit, one skipped
 * character, then one character per rank, each looked up in Card.RANKS. The constructor validates
 * the spec, sorts the ranks and encodes every card as an integer. Callers take fresh copies with
 * newPack and query rank membership, the ten-rank count and suit use. forName maps two preset
 * names to specs and treats any other name as a spec.
 */
package com.midara.analysis;

import com.midara.shared.Card;

import java.util.Arrays;

/**
 * Maintains list of all cards in the deck(s).
 * 
 */
public class CardGenerator {

    // Integer card codes for every card in the pack, ordered first by deck, then suit, then rank
    private final int[] pack;
    
    // Number of decks in pack
    private final int deckCount;
    
    // Number of 10-valued ranks in deck
    private final int tenRankCount;
    
    // True if suits matter
    private final boolean useSuits;
    
    /**
     * Sorted rank numbers, each a position in Card.RANKS plus one; sorting lets containsRank
     * binary search, and getRanks returns this array itself.
     */
    protected int[] ranks;

    // Build all the cards in the deck, sorted as per pack, and numbered within that.
    public CardGenerator(String deckType, int deckCount, boolean useSuits) {
        this.deckCount = deckCount;
        this.useSuits = useSuits;
        try {
            int suits = deckType.charAt(0) - '0';
            if (suits > 4) {
                throw new IllegalArgumentException("More than 4 suits");
            }
            int tenRankCount = 0;
            // The first two characters are skipped, so "4-A23456789TJQK" gives four suits and 13
            // ranks. A character not found in Card.RANKS becomes rank 0 and is rejected when the
            // pack is built.
            ranks = new int[deckType.length() - 2];
            if (ranks.length > 0) {
                for (int i = 0, j = 2; i < ranks.length; i++, j++) {
                    ranks[i] = Card.RANKS.indexOf(deckType.charAt(j)) + 1;
                    // Ranks above 9 count as ten-valued, and CardsRemaining pools them all in its
                    // by-rank slot 10.
                    if (ranks[i] > 9) {
                        tenRankCount++;
                    }
                }
                Arrays.sort(ranks);
                for (int i = 1; i < ranks.length; i++) {
                    if (ranks[i - 1] == ranks[i]) {
                        throw new IllegalArgumentException("Bad card generator " + deckType);
                    }
                }
                // Size is decks times suits times ranks, so 2 decks of the standard spec give 2 *
                // 4 * 13 = 104.
                pack = new int[this.deckCount * suits * ranks.length];
                for (int deck = 0, j = 0; deck < this.deckCount; deck++) {
                    for (int suit = 0; suit < suits; suit++) {
                        for (int i = 0; i < ranks.length; i++) {
                            if (ranks[i] < 1 || ranks[i] > 13) {
                                throw new IllegalArgumentException("Unknown rank: " + ranks[i]);
                            }
                            if (pack[j] != 0) {
                                throw new IllegalArgumentException("Too many " + Card.RANKS.charAt(ranks[i]) + "s");
                            }
                            // For example, deck 0, suit 0, rank 1 gives 256, and deck 1, suit 2,
                            // rank 13 gives 256 + 32 + 13 + 255 = 556.
                            pack[j++] = deck * 256 + suit * 16 + ranks[i] + 255;
                        }
                    }
                }
            } else {
                // With no rank characters there is no pack, so newPack and getPackSize need at
                // least one rank.
                pack = null;
            }
            this.tenRankCount = tenRankCount;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad card generator: " + deckType);
        }
    }

    /**
     * Returns a new copy on each call, so changes to it leave the master pack and later copies
     * unchanged.
     */
    public int[] newPack() {
        return Arrays.copyOf(pack, pack.length);
    }

    public int getPackSize() {
        return pack.length;
    }

    public int getDeckCount() {
        return deckCount;
    }

    public int getTenRankCount() {
        return tenRankCount;
    }

    public boolean containsRank(int rank) {
        return Arrays.binarySearch(ranks, rank) >= 0;
    }
    
    public int[] getRanks() {
        return ranks;
    }
    
    public boolean useSuits() {
        return useSuits;
    }

    public static CardGenerator forName(String deckType, int deckCount, boolean useSuits) {
        switch (deckType) {
            case "Standard":
                // This subclass reports every rank as present without searching.
                return new CardGenerator("4-A23456789TJQK", deckCount, useSuits) {
                    @Override
                    public boolean containsRank(int rank) {
                        return true;
                    }
                };
            case "No9sOr10s":
                return new CardGenerator("4-A2345678JQK", deckCount, useSuits) {
                };
        }
        // Any other name is parsed as a spec, e.g. "4-A2345678JQK" gives 11 ranks and 44 cards per
        // deck.
        return new CardGenerator(deckType, deckCount, useSuits);
    }
}
