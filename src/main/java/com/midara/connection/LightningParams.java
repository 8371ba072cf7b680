/*
 * Holds a multiplier, an earned stake and a next multiplier as exposed fields for JSON.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record LightningParams(
    @Expose int multiplier,
    @Expose int earnedStake,
    @Expose int nextMultiplier
  ) {

  @Expose
  public static String name = LightningParams.class.getName();

}
