/*
 * Reports an action chosen for a seat and hand, as a Message named "Action".
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record ActionResponse(
    @Expose int seat,
    @Expose int hand,
    @Expose String action
  ) implements Message {
  
  @Override
  public String name() {
    return "Action";
  }
  
}
