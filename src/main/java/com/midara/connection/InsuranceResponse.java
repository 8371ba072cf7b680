/*
 * Insurance reply from the analysis server: whether to take insurance.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record InsuranceResponse(
    @Expose boolean take
  ) implements Message {

  @Override
  public String name() {
    return "Insurance";
  }

}
