/*
 * Loads casino-to-provider lists and provider-to-casino-to-table lists once from two CSV-backed
 * providers, then answers which casinos exist and which tables a casino offers. A "*" in the table
 * data acts as a wildcard for any provider or any casino. One shared instance is created on the
 * first get() and reused after that.
 */
package com.midara.shared;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CasinoProvider
{
  protected Map<String, List<String>> casinos;
  protected Map<String, Map<String, List<String>>> tables;

  protected static CasinoProvider instance;

  public CasinoProvider()
  {
    // Calling set() with no parameters loads every row. Casinos rows map column 0 to column 1, and
    // Tables rows map column 0 to column 1 to column 2.
    Provider casinoProvider = new Provider("Casinos", null);
    Provider tableProvider = new Provider("Tables", null);
    casinoProvider.set();
    tableProvider.set();
    casinos = casinoProvider.fetchPairs();
    tables = tableProvider.fetchTriplets();
  }

  public String[] getCasinos()
  {
    String[] casinoArray = casinos.keySet().toArray(new String[0]);

    Arrays.sort(casinoArray);
    return casinoArray;
  }

  public List<String> getProviders(String casino)
  {
    return casinos.get(casino);
  }

  public List<String> getTables(String casino)
  {
    Set<String> tableSet = new HashSet<>();
    List<String> tableList;
    List<String> providers = getProviders(casino);

    if (providers != null)
    {
      for (String provider : providers)
      {
        // For each of the casino's providers, tables listed under that provider and under "*" are
        // merged, each taken from both the named casino and the "*" casino, and the set drops
        // duplicates.
        Map<String, List<String>>[] providerTables = new Map[] { tables.get(provider), tables.get("*") };
        for (Map<String, List<String>> casinoTables : providerTables)
        {
          if (casinoTables != null)
          {
            List[] namedTables = new List[] { casinoTables.get(casino), casinoTables.get("*") };

            for (List<String> table : namedTables)
            {
              if (table != null)
                tableSet.addAll(table);
            }
          }
        }
      }
    }
    // A literal "*" table name is removed and the rest are sorted. An unknown casino yields an
    // empty list.
    tableSet.remove("*");
    tableList = tableSet.stream().sorted().toList();
    return tableList;
  }

  public static CasinoProvider get()
  {
    if (instance == null)
      instance = new CasinoProvider();
    return instance;
  }
}
