/*
 * Parses the query part of a URL into name/value pairs and looks values up by name. The
 * constructor takes everything after the first "?", splits it on "&" and then on "=", and stores
 * each usable pair as a JSONObject with "name" and "value" keys. getValueForName then scans that
 * list in order.
 */
package MelbeTix;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MelbeTix_2
{
    /**
     * Filled by the constructor in query order. Because the list is public, callers can change it
     * after parsing.
     */
    public ArrayList<JSONObject> variables = new ArrayList<JSONObject>();

    public MelbeTix_2(String url)
    {
        // Clear out any variables
        variables.clear();

        // Make sure we have a URL
        if (url != null && url.length() > 0)
        {
            // Make sure it has a query in it...
            if (url.contains("?"))
            {
                // Find it to split it
                int index = url.indexOf("?");
                // A "?" at position 0 means nothing precedes the query, so a string like "?a=1"
                // yields no variables.
                if (index > 0)
                {
                    // Get the values from the URL
                    String query = url.substring(index + 1);
                    // For "x?a=1&b=2" this gives "a=1" and "b=2". No URL decoding is done, so a
                    // "#fragment" stays inside the last value.
                    ArrayList<String> pairs = new ArrayList<String>(Arrays.asList(query.split("&")));
                    for (String pair : pairs)
                    {
                        // Build the pair and add it to the list
                        ArrayList<String> values = new ArrayList<String>(Arrays.asList(pair.split("=")));
                        // String.split drops trailing empty strings, so "a=" and a bare "a" each
                        // give one element and are skipped. For "a=b=c" only "b" is stored as the
                        // value.
                        if (values.size() > 1)
                        {
                            JSONObject jobj = new JSONObject();
                            try
                            {
                                jobj.put("name", values.get(0));
                                jobj.put("value", values.get(1));
                                variables.add(jobj);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the value of the first entry whose name matches exactly, case included, so "a=1&a=2"
     * gives "1". Returns null when nothing matches or the list is empty.
     */
    public String getValueForName(String name)
    {
        for (JSONObject var : variables)
        {
            if (var.has("name") && var.has("value"))
            {
                try
                {
                    if (var.getString("name").equals(name))
                    {
                        // The first match wins
                        return var.getString("value");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
