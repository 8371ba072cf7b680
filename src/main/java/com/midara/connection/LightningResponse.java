/*
 * Lightning reply from the server: the current and next multipliers, as one array each.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record LightningResponse(
    @Expose int[] multipliers,
    @Expose int[] nextMultipliers
  ) implements Message {

  @Override
  public String name() {
    return "Lightning";
  }

}
