/*
 * Carries a status code and expiry as a Gson-serialised message named "Status".
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

public record StatusResponse (@Expose int status, @Expose long expiry)
  implements Message
{
  @Override
  public String name()
  {
    return "Status";
  }
}
