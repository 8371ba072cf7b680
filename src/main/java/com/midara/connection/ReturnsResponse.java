/*
 * Returns reply from the analysis server: the profit as a double.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record ReturnsResponse(
    @Expose double profit
  ) implements Message {

  @Override
  public String name() {
    return "Returns";
  }

}
