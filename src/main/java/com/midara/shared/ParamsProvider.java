/*
 * Loads the one parameter row that applies to a casino and table from a CSV whose first three
 * columns are provider, casino and table. The casino's providers come from the subclass's
 * CasinoProvider, and a "*" in any of those file columns matches anything.
 */
package com.midara.shared;

import com.midara.util.Logger;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ParamsProvider extends Provider
{
  public ParamsProvider(String name, String alternateSource)
  {
    super(name, alternateSource);
  }

  @Override
  public void set(String... params)
  {
    // params must hold at least the casino and the table, in that order.
    String fields[], casino = params[0], table = params[1];
    boolean first;
    List<String> providers;
    CasinoProvider casinoProvider = null;

    casinoProvider = getCasinoProvider();
    providers = casinoProvider.getProviders(casino);
    if (providers == null)
    {
      providers = new ArrayList<>();
      // A casino with no known providers still gets one pass, with a null provider that only a "*"
      // provider column can match.
      providers.add(null);
    }
    try
    {
      data.clear();
      first = true;
      for (String line : Files.readAllLines(getFile().toPath()))
      {
        fields = getFields(line);
        if (first)
        {
          // Headers come from the first load and are reused on later calls.
          if (headers.isEmpty())
            headers.addAll(Arrays.asList(fields));
          first = false;
        }
        else
        {
          for (String provider : providers)
          {
            // Each row is tried against every provider, and the first row that matches is kept and
            // ends the read, so file order sets precedence. Rows need at least three columns.
            if (matches(provider, fields[0]) && matches(casino, fields[1]) && matches(table, fields[2]))
            {
              data.add(Arrays.asList(fields));
              return;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      Logger.get().error(e);
    }
  }

  protected abstract CasinoProvider getCasinoProvider();

  private boolean matches(String key, String value)
  {
    return value.equals(key) || value.equals("*");
  }
}
