/*
 * Decision reply from the analysis server for one seat and hand: the equity of each play and the
 * best equity, read through the @Expose fields.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record DecisionResponse(
    @Expose int seat,
    @Expose int hand,
    @Expose double stakeEquity,
    @Expose double standEquity,
    @Expose double hitEquity,
    @Expose double doubleEquity,
    @Expose double splitEquity,
    @Expose double bestEquity
  ) implements Message {

  @Override
  public String name() {
    return "Decision";
  }

}
