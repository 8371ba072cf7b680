/*
 * Checks that a provider reading a CSV file honours quotes, so a quoted field keeps its comma.
 */
package com.midara.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ProviderTest
{
  @Test
  void quotedFieldsSideBySideKeepTheirCommas() throws Exception
  {
    Path file = Files.createTempFile("quoted", ".csv");
    // The SignUp value holds a comma inside quotes, right after another quoted field.
    Files.writeString(file, "Source,Address,SignUp\nREMOTE,\"localhost:17171\",\"https://portal.example/signup?a=1,2\"\n");
    Provider provider = new Provider("Hosts", file.toString());
    provider.set();
    assertEquals("localhost:17171", provider.fetch("Address"));
    assertEquals("https://portal.example/signup?a=1,2", provider.fetch("SignUp"));
  }
}
