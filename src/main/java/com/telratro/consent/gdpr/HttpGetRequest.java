/*
 * Fetches a URL's body as UTF-8 text on AsyncTask's background thread. Any IOException is logged
 * and turned into a null result, including HTTP error statuses, for which getInputStream throws.
 * Callers subclass it to override onPostExecute and receive that result on the main thread.
 */
package com.telratro.consent.gdpr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the url given to execute() off the main thread. The result is the body, or null when the
 * request fails.
 */
public class HttpGetRequest extends AsyncTask<String, Void, String>
{
    public static final String TAG = "HttpGetRequest";

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            // Only the first argument to execute() is used.
            HttpURLConnection connection = (HttpURLConnection)new URL(params[0]).openConnection();
            try
            {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads in 4 KB chunks until read() returns -1. Only the n bytes read each time
                // are copied, so a short last chunk adds no stale bytes.
                byte[] buffer = new byte[4096];
                for(int n = input.read(buffer); n >= 0; n = input.read(buffer))
                {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
            finally
            {
                // The connection is disconnected whether the body was read or reading threw.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "GET " + params[0] + " failed: " + e);
            return null;
        }
    }
}
