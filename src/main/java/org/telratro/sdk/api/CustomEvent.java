/*
 * Holds up to five event fields and turns them into query parameters. names and values are
 * parallel arrays: index i of values is sent under names[i]. The shorter constructors chain down
 * to the five-argument one and fill the missing trailing fields with null.
 */
package org.telratro.sdk.api;

import android.net.Uri;

/**
 * An analytics event. Only the fields given are sent.
 */
public class CustomEvent
{
    private static final String[] names = new String[] {"category", "label", "action", "param1", "param2"};

    private final String[] values;

    public CustomEvent(String category)
    {
        this(category, null);
    }

    public CustomEvent(String category, String label)
    {
        this(category, label, null);
    }

    public CustomEvent(String category, String label, String action)
    {
        this(category, label, action, null);
    }

    public CustomEvent(String category, String label, String action, String param1)
    {
        this(category, label, action, param1, null);
    }

    public CustomEvent(String category, String label, String action, String param1, String param2)
    {
        values = new String[] {category, label, action, param1, param2};
    }

    /** The given fields as URL-encoded query parameters, each one led by '&'. */
    public String toQuery()
    {
        StringBuilder query = new StringBuilder();
        // A null at any index is skipped, even one in the middle. For example, ("a", null, "b")
        // gives "&category=a&action=b".
        for(int i = 0; i < names.length; ++i)
        {
            if(values[i] != null)
            {
                // Each value goes through Uri.encode, so "a b&c" becomes "a%20b%26c" and cannot
                // break the query.
                query.append('&').append(names[i]).append('=').append(Uri.encode(values[i]));
            }
        }
        return query.toString();
    }
}
