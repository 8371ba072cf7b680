/*
 * Holds one player's betting state: the stake amount, a bet indicator, per-hand double flags, and
 * round flags for insurance, surrender, following, side bets and burning.
 */
package com.midara.shared;

import com.google.gson.annotations.Expose;

import java.util.Arrays;

public class Stake
{
  @Expose
  protected int stake;
  @Expose
  protected boolean[] doubled;
  @Expose
  protected boolean betIndicator;
  @Expose
  protected boolean following;
  @Expose
  protected boolean surrendered;
  protected boolean insured;
  protected boolean sideBet;
  protected boolean burning;

  public Stake copy()
  {
    Stake temp = new Stake();

    temp.stake = stake;
    // The double flags are copied, so the copy can change them independently.
    if (doubled != null)
      temp.doubled = Arrays.copyOf(doubled, doubled.length);
    temp.betIndicator = betIndicator;
    temp.following = following;
    temp.surrendered = surrendered;
    temp.insured = insured;
    temp.sideBet = sideBet;
    temp.burning = burning;
    return temp;
  }

  public void setStake(int stake, boolean betIndicator)
  {
    this.stake = stake;
    this.betIndicator = betIndicator;
  }

  public void reset()
  {
    // Clears the per-round flags, while the stake, bet indicator and burning carry over.
    sideBet = false;
    surrendered = false;
    following = false;
    insured = false;
    doubled = null;
  }

  public boolean setDoubled(int hand)
  {
    // The array grows lazily to cover the hand, and each call toggles. setDoubled(2) on a fresh
    // stake makes [false, false, true] and returns true, and a second call returns false.
    if (doubled == null)
      doubled = new boolean[hand + 1];
    if (doubled.length <= hand)
      doubled = Arrays.copyOf(doubled, hand + 1);
    doubled[hand] = !doubled[hand];
    return doubled[hand];
  }

  public boolean setInsured()
  {
    // Toggles rather than sets, so calling it twice undoes it; surrender behaves the same way.
    insured = !insured;
    return insured;
  }

  public boolean surrender()
  {
    surrendered = !surrendered;
    return surrendered;
  }

  public void setBurning(boolean burning)
  {
    this.burning = burning;
  }

  public void setFollowing(boolean following)
  {
    this.following = following;
  }

  public void setSideBet(boolean sideBet)
  {
    this.sideBet = sideBet;
  }

  public int getStake()
  {
    return stake;
  }

  public boolean betIndicator()
  {
    return betIndicator;
  }

  public boolean doubled()
  {
    if (doubled == null)
      return false;
    for (boolean aDoubled : doubled)
    {
      if (aDoubled)
        return true;
    }
    return false;
  }

  public boolean doubled(int hand)
  {
    if (doubled == null)
      return false;
    // Asking about a hand past the array's end grows it with false entries. A stake that was never
    // doubled returns false without allocating.
    if (doubled.length <= hand)
      doubled = Arrays.copyOf(doubled, hand + 1);
    return doubled[hand];
  }

  public boolean insured()
  {
    return insured;
  }

  public boolean surrendered()
  {
    return surrendered;
  }

  public boolean following()
  {
    return following;
  }

  public boolean sideBet()
  {
    return sideBet;
  }

  public boolean burning()
  {
    return burning;
  }
}
