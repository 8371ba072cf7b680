/*
 * Base for the dealer's seat, which holds one hand through the subclass's getHand/setHand along
 * with the list of players at the table. It decides whether the table has no cards out and whether
 * insurance may be offered. It serialises the players first and then the hand.
 */
package com.midara.shared;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public abstract class DealerBase extends Seat
{
  @Expose
  protected List<PlayerBase> players;

  public DealerBase(List<PlayerBase> players)
  {
    this.players = players;
  }

  @Override
  public int size()
  {
    return getHand().size();
  }

  @Override
  public int size(int hand)
  {
    // The dealer has a single hand, so the index is ignored.
    return getHand().size();
  }

  public abstract boolean complete();
  public abstract List<Card> getHand();
  public abstract void setHand(List<Card> hand);

  public List<PlayerBase> getPlayers()
  {
    return players;
  }

  public boolean clear()
  {
    List<Card> hand = getHand();

    if (hand.size() == 0)
    {
      for (PlayerBase player : players)
      {
        // The table counts as clear only when the dealer and every player hold no cards.
        if (player.size() > 0)
          return false;
      }      
      return true;
    }
    return false;
  }

  public boolean canInsure()
  {
    List<Card> hand = getHand();

    // Insurance needs one valid up card, optionally followed by a hole card, and that up card must
    // be an ace, since lowValue gives 1 only for rank index 0.
    if (hand.size() == 0 || !hand.get(0).valid(false) || hand.size() > 2 || hand.size() == 2 && !hand.get(1).isHole())
      return false;
    return hand.get(0).score() == 1;
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeObject(players);
    out.writeObject(getHand());
  }

  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    players = (List<PlayerBase>)in.readObject();
    // Reads must follow the write order: players first, then the hand.
    setHand((List<Card>)in.readObject());
  }
}
