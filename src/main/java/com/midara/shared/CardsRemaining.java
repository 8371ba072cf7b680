/*
 * Holds per-card and per-rank counts of cards left in a shoe, with totals of cards used, unseen
 * and seen, and compares or summarises them. Deck size, pack size and the rank set come from the
 * CardGenerator, so the delegating methods need a non-null generator. Subclasses supply copy(),
 * and copyByCard helps duplicate the per-card table.
 */
package com.midara.shared;

import com.midara.analysis.CardGenerator;
import com.google.gson.annotations.Expose;

import java.util.Arrays;

public abstract class CardsRemaining implements Comparable<CardsRemaining>
{
  @Expose
  public int[][] remainingByCard;
  @Expose
  public int[] remainingByRank;
  @Expose
  protected int allUsed;
  protected int allRemaining;
  protected int allSeen;
  protected CardGenerator generator;

  protected CardsRemaining()
  {
  };

  protected CardsRemaining(CardGenerator generator)
  {
    this.generator = generator;
  }

  public abstract CardsRemaining copy();

  public int getDeckCount()
  {
    return generator.getDeckCount();
  }

  public int getPackSize()
  {
    return generator.getPackSize();
  }

  public boolean containsRank(int rank)
  {
    return generator.containsRank(rank);
  }

  public int[] getRanks()
  {
    return generator.getRanks();
  }

  public boolean useSuits()
  {
    return generator.useSuits();
  }

  @Override
  public int compareTo(CardsRemaining deck)
  {
    int diff;

    // Ordering looks only at rank slots 1 to 10 and then at the used total, and the first slot
    // that differs decides.
    for (int i = 1; i < 11; i++)
    {
      diff = this.remainingByRank[i] - deck.remainingByRank[i];
      if (diff != 0)
        return diff;
    }
    return this.allUsed - deck.allUsed;
  }

  @Override
  public boolean equals(Object cardsRemaining)
  {
    if (!(cardsRemaining instanceof CardsRemaining))
      return false;
    // Two instances are equal when compareTo finds the same rank counts and used total. null and
    // other types are never equal.
    return compareTo((CardsRemaining)cardsRemaining) == 0;
  }

  public double getHiLoCount()
  {
    // Remaining aces and tens count plus one, and ranks 2 to 6 count minus one. Example: 4 aces
    // and 16 tens against 24 low cards, with 52 remaining in a one-deck 52-card pack, give -4 * 52
    // / 52 = -4. If nothing remains, the double division gives an infinite or NaN result.
    double count = remainingByRank[1] + remainingByRank[10];

    for (int i = 2; i < 7; i++)
      count -= remainingByRank[i];
    return count * getPackSize() / (allRemaining * getDeckCount());
  }

  public int getTotalCardsUnseen()
  {
    return allRemaining;
  }

  public int getTotalCardsSeen()
  {
    return allSeen;
  }

  public int getTotalCardsUsed()
  {
    return allUsed;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder().append("[ A=").append(remainingByRank[1]).append(' ');
    for (int i = 2; i < 11; i++)
      sb.append(i).append('=').append(remainingByRank[i]).append(' ');
    sb.append("Total=").append(allRemaining).append(" ]");
    return sb.toString();
  }

  protected int[][] copyByCard(int[][] remainingByCard)
  {
    int[][] copy = null;

    if (remainingByCard != null)
    {
      copy = new int[remainingByCard.length][];
      for (int i = 0; i < remainingByCard.length; i++)
        copy[i] = Arrays.copyOf(remainingByCard[i], 14);
    }
    return copy;
  }
}
