/*
 * Holds table-level settings such as casino, table, player count, output file and time zone for
 * Gson; name is the fully qualified class name.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record BaseParams(
    @Expose String casino,
    @Expose String table,
    @Expose int playerCount,
    @Expose String outputFilename,
    @Expose boolean extraRows,
    @Expose String timeZone
  ) {
  
  @Expose
  public static String name = BaseParams.class.getName();
 
}
