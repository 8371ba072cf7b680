/*
 * Encodes playing cards as ints, converts them to and from text, and scores blackjack hands. A
 * code keeps the rank index in bits 0 to 3, the suit index in bits 4 to 7 and an optional deck
 * number from bit 8, while negative codes mark a face-down card or text that did not parse.
 * Suitless single-rank text gets a unique code from a static per-rank counter. Hand scoring leaves
 * its softness in a static flag, so both pieces of state are shared by all callers.
 */
package com.midara.shared;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.List;

public class Card
{
  public static final int NONE = -2;
  public static final int HOLE = -1;

  public static final String RANKS = "A23456789TJQK";
  public static final String SUITS = "HDSC";
  @Expose
  protected int code = NONE;
  @Expose
  protected boolean showSuits;
  // Easily identify duplicate cards during decoding
  private static int differentiators[] = new int[13];
  private static boolean soft;

  // Start differentiated codes at 4096, above the range of deck-numbered codes.
  static
  {
    Arrays.fill(differentiators, 1 << 12);
  }

  public Card()
  {
  }

  /**
   * Instantiate a card from its text form.
   *
   * @param content The card text.
   */
  public Card(String content)
  {
    encode(content);
  }

  /**
   * Instantiate an encoded card.
   *
   * @param code The encoded card code.
   */
  public Card(int code, boolean showSuits)
  {
    this.code = code;
    this.showSuits = showSuits;
  }

  /**
   * Decode a card.
   *
   * @param card The encoded card.
   */
  public void encode(String card)
  {
    if (card.equals("?"))
    {
      code = HOLE;
      return;
    }
    
    boolean valid = false;
    int columns, digit = 0;
    String first, second, suit;

    columns = card.length();
    // A single rank character is accepted only while suits are hidden, and each repeat of a rank
    // gets its own code. For example, the first "K" gives 12 + 4096 = 4108 and moves the counter
    // to 4112, so a second "K" gives 4124, with the low nibble still holding the rank.
    if (columns == 1)
    {
      if (!showSuits)
      {
        if (RANKS.contains(card))
        {
          int rank = RANKS.indexOf(card);
          code = rank + differentiators[rank];
          differentiators[rank] += 1 << 4;
          return;
        }
      }
    }
    else if (columns > 0 && columns < 4)
    {
      first = card.substring(0, 1);
      second = card.substring(1, 2);
      // Rank-then-suit and suit-then-rank are both accepted, and the swap leaves the rank in first
      // and the suit in second. The suit may be in either case.
      if (RANKS.contains(first) && SUITS.contains(second.toUpperCase()))
        valid = true;
      if (SUITS.contains(first.toUpperCase()) && RANKS.contains(second))
      {
        String temp = first;
        first = second;
        second = temp;
        valid = true;
      }
      if (valid)
      {
        suit = second.toUpperCase();
        // Example: "KS2" gives rank 12 plus suit 2 shifted to 32, then deck 2 adds 512, for 556.
        digit = RANKS.indexOf(first) + (SUITS.indexOf(suit) << 4);
        if (card.length() == 3)
        {
          int deck = card.charAt(2);
          if (deck < '1' || deck > '8')
            valid = false;
          else
            digit += (deck - '0') << 8;
        }
        if (valid)
        {
          code = digit;
          // An upper-case suit turns suit display on, and a lower-case one turns it off.
          showSuits = suit.equals(second);
          return;
        }
      }
    }
    // Empty text, four or more characters, unknown letters, a deck outside 1 to 8, or a lone rank
    // while suits are shown all end here.
    code = NONE;
  }

  /**
   * @return This card's encoding.
   */
  public int getCode()
  {
    return code;
  }

  /**
   * @return True if this card is a hole card.
   */
  public boolean isHole()
  {
    return code == HOLE;
  }

  /**
   * Check this card for validity.
   *
   * @param allowHole Set to true to accept hole cards.
   * @return True if this card is valid.
   */
  public boolean valid(boolean allowHole)
  {
    return allowHole && code == HOLE || code >= 0;
  }

  @Override
  public String toString()
  {
    return toString(code, showSuits);
  }

  public static int highValue(int card)
  {
    // The low nibble must be a rank index from 0 to 12. An ace counts 11 here and 1 in lowValue.
    return highValues[card & 0xf];
  }

  public static int lowValue(int card)
  {
    return lowValues[card & 0xf];
  }

  public static int toCode(int suit, int index)
  {
    // index is the 1-based rank, so toCode(2, 13) is 44, the KS code, and rank() reverses this.
    return suit * 16 + index - 1;
  }

  public boolean showSuits()
  {
    return showSuits;
  }

  public int score()
  {
    return lowValue(code);
  }

  public static boolean soft()
  {
    return soft;
  }

  public static int rank(int card)
  {
    return (card & 0xf) + 1;
  }

  public static int suitIndex(int card)
  {
    return (card & 0xff) / 16;
  }

  public static int score(List<Card> hand)
  {
    int sum, aces;

    sum = 0;
    aces = 0;
    // soft is static, so read it through soft() right after this call and before another hand is
    // scored.
    soft = false;
    synchronized (hand)
    {
      for (Card card : hand)
      {
        if (card.valid(false))
        {
          sum += card.score();
          // Ace detection also works for differentiated codes, because they step by 16 and keep a
          // zero low nibble.
          if (card.code % 16 == 0)
          {
            aces++;
            soft = true;
          }
        }
      }
    }
    // soft reports that an ace can still count 11. A and 6 give 7, which rises to 17 and stays
    // soft, while any total above 11 with aces counted as 1 is hard.
    if (sum > 11)
      soft = false;
    // Count aces as 11 while the total stays at 21 or under
    while (sum < 12 && aces > 0)
    {
      sum += 10;
      aces--;
    }
    return sum;
  }

  public static void reset()
  {
    Arrays.fill(differentiators, 1 << 12);
  }

  public char tChar()
  {
    // Ranks above index 9 (J, Q, K) print as T, so all ten-valued cards share one character.
    return  (code & 0xf) > 9 ?'T' : RANKS.charAt(code & 0xf);
  }

  public static String toString(Integer card, boolean showSuits)
  {
    String stringified;

    if (null == card || card == NONE)
      return "";
    else if (card == HOLE)
      return "?";

    stringified = "" + RANKS.charAt(card & 0xf);
    if (showSuits)
      stringified += SUITS.charAt((card & 0xff) / 16);
    if (card > 255 && card < 4096) // The deck
    {
      // With suits hidden, the suit is still written in lower case when a deck number follows. So
      // 556 prints as "Ks2", which encode reads back to the same code with suits off.
      if (!showSuits)
        stringified += Character.toLowerCase(SUITS.charAt((card & 0xff) / 16));
      stringified += card / 256;
    }
    return stringified;
  }

  public static String toString(List<Card> hand)
  {
    String handString;

    if (hand == null)
      return "null";
    if (hand.isEmpty())
      return "";
    handString = hand.get(0).toString();
    for (int i = 1; i < hand.size(); i++)
      handString += " " + hand.get(i).toString();
    return handString;
  }

  public static String toString(int[] hand, boolean showSuits)
  {
    String handString;

    if (hand == null)
      return "null";
    if (hand.length == 0)
      return "";
    handString = toString(hand[0], showSuits);
    for (int i = 1; i < hand.length; i++)
      handString += " " + toString(hand[i], showSuits);
    return handString;
  }

  private static final int[] highValues = new int[]
  {
    11, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10
  };
  private static final int[] lowValues = new int[]
  {
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10
  };

  protected Card(boolean showSuits)
  {
    this.showSuits = showSuits;
  }
}
