/*
 * Base for a drawable seat that lays out cards in rows 17 units high, below a fixed top and text
 * level shared by all seats.
 */
package com.midara.shared;

import com.midara.client.ClientCard;
import com.midara.client.Display;
import com.midara.client.FocusManager;

public abstract class Seat extends Display
{
  protected static int top = 8 * 8;
  protected static int textLevel = top + 17 + 2;

  public abstract int size(int hand);
  public abstract int size();
  public abstract boolean blurrable(FocusManager.Focusable focus);
  public abstract void stand();
  public abstract ClientCard add();
  public abstract boolean next();

  protected abstract int getLeft(int hand);

  protected int getHeight()
  {
    int height = size();
    // An empty seat is as tall as a one-card seat, so 0 or 1 card gives 51 and 3 cards give 85.
    return 17 * ((height == 0 ? 1 : height) + 2);
  }
}
