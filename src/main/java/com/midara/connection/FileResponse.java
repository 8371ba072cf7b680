/*
 * Carries a file from the server: its name under the resource folder, its bytes and its time of
 * last change. A name ending in "/" is a folder, and its content lists the folder's file names,
 * one a line.
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record FileResponse(
    @Expose String filename,
    @Expose byte[] content,
    @Expose long lastUpdated
  ) implements Message {

  @Override
  public String name() {
    return "File";
  }

}
