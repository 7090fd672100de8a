package org.telratro.sdk;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.telratro.consent.gdpr.HttpGetRequest;

/**
 * The SDK's settings (the game's token, debug mode, personalized ads) and its requests to the
 * server.
 */
public class WazzApplication
{
    public static final String ServerUrl = "http://api.telratro-sdk.example/";
    private static final String TAG = "WazzApplication";

    private static String token = null;
    private static boolean debugMode = false;
    private static boolean personalizedAds = false;

    /**
     * Returns false for a null or empty token, and the SDK then stays off.
     */
    public static boolean init(Activity activity, String token)
    {
        if(token == null || token.isEmpty())
        {
            Log.e(TAG, "init failed: no token");
            return false;
        }
        WazzApplication.token = token;
        return true;
    }

    /**
     * While on, each request and what came back are logged.
     */
    public static void setDebugMode(boolean state)
    {
        debugMode = state;
    }

    public static void setPersonalizedAds(boolean isEnabled)
    {
        personalizedAds = isEnabled;
    }

    static boolean isPersonalizedAds()
    {
        return personalizedAds;
    }

    interface ResponseHandler
    {
        void onResponse(String body);
    }

    /**
     * GETs ServerUrl + path with the token and the query off the main thread. The handler, if any,
     * gets the body, or null when the request failed, on the main thread.
     */
    static void request(String path, String query, final ResponseHandler handler)
    {
        final String url = ServerUrl + path + "?token=" + Uri.encode(token) + query;
        if(debugMode)
        {
            Log.d(TAG, "request: " + url);
        }
        new HttpGetRequest()
        {
            @Override
            protected void onPostExecute(String body)
            {
                if(debugMode)
                {
                    Log.d(WazzApplication.TAG, "response to " + url + ": " + body);
                }
                if(handler != null)
                {
                    handler.onResponse(body);
                }
            }
        }.execute(url);
    }
}
