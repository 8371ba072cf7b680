/*
 * Carries seat and hand numbers and recording flags, all marked @Expose for Gson; name holds this
 * record's fully qualified class name.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record ActionParams(
    @Expose int hintSeat,
    @Expose int seat,
    @Expose int hand,
    @Expose int outputSeat,
    @Expose int outputHand,
    @Expose boolean forceRecording,
    @Expose boolean recordOnly
  ) {
  
  @Expose
  public static String name = ActionParams.class.getName();
  
}
