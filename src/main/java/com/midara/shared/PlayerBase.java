/*
 * Base for a player's seat, holding the player's hands as card lists, the current hand index, a
 * countdown and the Stake that carries betting state.
 */
package com.midara.shared;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public abstract class PlayerBase extends Seat
{
  @Expose
  protected final List<List<Card>> cards = new ArrayList<>();
  @Expose
  protected Integer countdown;
  protected int handIndex;
  @Expose
  protected Stake stake;

  public PlayerBase(Stake stake)
  {
    this.stake = stake;
  }

  public void setStake(Stake stake)
  {
    this.stake = stake;
  }

  public Stake getStake()
  {
    return stake;
  }

  public int handIndex()
  {
    return handIndex;
  }

  public int handCount()
  {
    return cards.size();
  }

  public boolean burning()
  {
    // Needs a non-null stake.
    return stake.burning();
  }

  public boolean nilBet()
  {
    // A null countdown means none is running, and only an exact zero counts as a nil bet.
    return countdown != null && countdown == 0;
  }

  public abstract Integer countdown();
  public abstract List<Card> getHand(int index);
  public abstract boolean forcedStand(int hand);
}
