/*
 * Reads a CSV file whose first line names the columns, keeps the matching rows, and serves values
 * by column name or as grouped maps. set() fills the rows and must run before fetch and its typed
 * variants, which read only the first row. The file is looked up by path first and then under the
 * resource root. save() rewrites the file as one header line and one record. Read and write
 * failures are logged, not thrown.
 */
package com.midara.shared;

import com.midara.util.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import res.Resources;

public class Provider
{
  /**
   * key names the source in warnings, and source is the file name, which defaults to the key plus
   * .csv.
   */
  protected String key;
  protected String source;
  protected List<String> headers = new ArrayList<>();
  protected final List<List<String>> data = new ArrayList<>();
  protected boolean suppressWarnings;

  public Provider(String name, String alternateSource)
  {
    this.key = name;
    this.source = alternateSource == null ? name + ".csv" : alternateSource;
  }

  public boolean valid()
  {
    return headers.size() > 0 && data.size() > 0;
  }

  public boolean fetchBoolean(String field)
  {
    String data = fetchNull(field);

    return Boolean.parseBoolean(data);
  }

  public int fetchInt(String field)
  {
    String data = fetchNull(field);

    // An absent or empty field reads as 0, and a non-numeric one throws NumberFormatException.
    return data == null ? 0 : Integer.parseInt(data);
  }

  public double fetchDouble(String field)
  {
    String data = fetchNull(field);

    return data == null ? 0d : Double.parseDouble(data);
  }

  public Double fetchBoxedDouble(String field)
  {
    String data = fetchNull(field);

    // Unlike fetchDouble, an absent value stays null here.
    return data == null ? null : Double.valueOf(data);
  }

  public String fetch(String field)
  {
    int index;
    List<String> record;

    index = headers.indexOf(field);
    // The first row is taken before the column check, so at least one row must be loaded even to
    // report a missing column.
    record = data.get(0);
    if (index < 0)
    {
      if (!suppressWarnings)
        Logger.get().warn("Column " + field + " missing from " + key);
      return null;
    }
    // A row shorter than the headers yields null for the missing columns.
    return index >= record.size() ? null : record.get(index);
  }

  public String fetchNull(String field)
  {
    String data = fetch(field);

    if (data != null && data.isEmpty())
      data = null;
    return data;
  }

  public Map<String, List<String>> fetchPairs()
  {
    Map<String, List<String>> result = new HashMap<>();

    // Column 0 is the key and column 1 is appended to its list, so repeated keys keep all their
    // values in file order.
    for (List<String> pair : data)
      addPair(result, pair.get(0), pair.get(1));
    return result;
  }

  public Map<String, Map<String, List<String>>> fetchTriplets()
  {
    Map<String, Map<String, List<String>>> result = new HashMap<>();
    Map<String, List<String>> subresult;

    for (List<String> pair : data)
    {
      subresult = result.get(pair.get(0));
      if (subresult == null)
        result.put(pair.get(0), subresult = new HashMap<>());
      // Rows are grouped by column 0 and then by column 1, collecting column 2.
      addPair(subresult, pair.get(1), pair.get(2));
    }
    return result;
  }

  public void set(String... params)
  {
    String fields[];
    boolean first;

    try
    {
      data.clear();
      first = true;
      for (String line : Files.readAllLines(getFile().toPath()))
      {
        fields = getFields(line);
        if (first)
        {
          // Only the first load sets the headers. Later loads skip the header line and keep the
          // old names.
          if (headers.isEmpty())
            headers.addAll(Arrays.asList(fields));
          first = false;
        }
        else if (matches(fields, params))
        {
          // String.split drops trailing empty fields, so short rows are padded with nulls to the
          // header count, and fetch then finds null there.
          if (fields.length < headers.size())
            fields = Arrays.copyOf(fields, headers.size());
          data.add(Arrays.asList(fields));
          // With parameters, only the first matching row is kept. With none, every data row is
          // loaded.
          if (params.length > 0)
            break;
        }
      }
    }
    catch (Exception e)
    {
      Logger.get().error(e);
    }
  }

  protected String[] getFields(String line)
  {
    List<String> temp;
    boolean quote;
    int end, next, fieldStart;

    // Lines without quotes split on every comma. Only a quote at the start of the line or right
    // after a comma opens a quoted field, which ends at a quote followed by a comma or at a final
    // quote. Example: a,"b,c",d
    // gives a, then b,c, then d. The opening quote moves fieldStart past it, the quote before the
    // comma closes the field, and the last field runs to the end.
    if (line.contains("\""))
    {
      temp = new ArrayList<>();
      quote = line.charAt(0) == '"';
      fieldStart = quote ? 1 : 0;
      end = line.length();
      for (int i = fieldStart; i < line.length(); i++)
      {
        if (quote)
        {
          if (line.charAt(i) == '"')
          {
            // A closing quote at the very end pulls end back, so the last field excludes it.
            if (i + 1 == end)
              end = i;
            else if (line.charAt(i + 1) == ',')
            {
              temp.add(line.substring(fieldStart, i));
              i++;
              // A quote right after the comma opens the next field at once.
              quote = i + 1 < end && line.charAt(i + 1) == '"';
              if (quote)
                i++;
              fieldStart = i + 1;
            }
          }
        }
        else if (line.charAt(i) == ',')
        {
          temp.add(line.substring(fieldStart, i));
          next = i + 1;
          if (next < end && line.charAt(next) == '"')
          {
            quote = true;
            i++;
          }
          fieldStart = i + 1;
        }
      }
      temp.add(line.substring(fieldStart, end));
      return temp.toArray(new String[temp.size()]);
    }
    else
      return line.split(",");
  }

  protected String modify(String data)
  {
    // Null values are saved as empty fields, and values holding a comma are quoted.
    if (data == null)
      return "";
    return data.contains(",") ? "\"" + data + "\"" : data;
  }

  protected File getFile()
  {
    File file;

    file = new File(source);
    // Falls back to the resource root, and may return null or a file that does not exist, in which
    // case callers end in their catch blocks.
    if (!file.exists())
      file = (Resources.RESOURCE_ROOT == null ? null : new File(Resources.RESOURCE_ROOT + "/" + source));
    return file;
  }

  protected void save(Map<String, String> data)
  {
    StringBuilder header, record;
    Map.Entry<String, String>[] subdata;
    List<String> lines;
    File file;

    file = getFile();
    if (file != null)
    {
      try
      {
        subdata = data.entrySet().toArray(new Map.Entry[0]);
        // Column order is the map's iteration order, and the file is overwritten with the header
        // line and one record. An empty map fails at the first entry and is logged.
        header = new StringBuilder().append(subdata[0].getKey());
        record = new StringBuilder().append(modify(subdata[0].getValue()));
        for (int i = 1; i < subdata.length; i++)
        {
          header.append(',');
          record.append(',');
          header.append(subdata[i].getKey());
          record.append(modify(subdata[i].getValue()));
        }
        lines = Arrays.asList(header.toString(), record.toString());
        Files.write(file.toPath(), lines);
      }
      catch (Exception e)
      {
        Logger.get().error(e);
      }
    }
  }

  private void addPair(Map<String, List<String>> subresult, String key, String value)
  {
    List<String> subsub = subresult.get(key);
    if (subsub == null)
      subresult.put(key, subsub = new ArrayList<>());
    subsub.add(value);
  }

  private boolean matches(String[] fields, String[] params)
  {
    if (fields.length < params.length)
      return false;
    for (int i = 0; i < params.length; i++)
    {
      // A "*" in either the file field or the parameter matches any value, and params are compared
      // by position starting at column 0.
      if (!(fields[i].equals("*") || params[i].equals("*") || fields[i].equals(params[i])))
        return false;
    }
    return true;
  }
}
