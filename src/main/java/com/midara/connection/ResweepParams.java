/*
 * Holds the cards dealt and the cards burnt as exposed lists, so Gson can write them as JSON
 * arrays.
 */
package com.midara.connection;

import com.midara.shared.Card;
import com.google.gson.annotations.Expose;

import java.util.List;

public record ResweepParams(
    @Expose List<Card> cardsDealt,
    @Expose List<Card> cardsBurnt
  ) {

  @Expose
  public static String name = ResweepParams.class.getName();

}
