/*
 * Connects Unity calls to the WazzApplication, WazzAdvertising and WazzAnalytics classes and sends
 * results back to the "UnityTelratroSDKPlugin" object through UnitySendMessage. init creates one
 * shared instance, which initializes the library with the token and, if that succeeds, starts
 * loading an interstitial. Ad, button and event calls check isInited first, so they do nothing
 * after a failed init. A received see-also button is sent to Unity as JSON, and its click action
 * is kept for RunButtonAction.
 */
package org.telratro.wazzappssdkunity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.telratro.sdk.WazzAdvertising;
import org.telratro.sdk.WazzAnalytics;
import org.telratro.sdk.WazzApplication;
import org.telratro.sdk.advertising.AdCloseDelegate;
import org.telratro.sdk.advertising.SeeAlsoReceiver;
import org.telratro.sdk.api.CustomEvent;

public class SDK implements AdCloseDelegate, SeeAlsoReceiver {
    /**
     * Shared instance. Calls to init after the first return it unchanged and ignore their
     * arguments.
     */
    private static SDK instance = null;

    private final String TAG = "SDK_TELRATRO";

    private String GameObject = "UnityTelratroSDKPlugin";

    private Runnable seeAlsoAction = null;

    private boolean showPersonalizedAds = false;

    private WazzAdvertising wazzAdvertising;

    private boolean isInited = false;

    private SDK(boolean showOnStart, String telratroToken)
    {
        Log.i(TAG, "TelratroSDK begins to init");

        // If init fails, the constructor returns before wazzAdvertising is created, so later
        // methods test both isInited and null.
        isInited = WazzApplication.init(UnityPlayer.currentActivity, telratroToken);

        if(!isInited)
        {
            return;
        }

        Log.i(TAG, "Requesting TelratroAds interstitial..." );

        wazzAdvertising = new WazzAdvertising(UnityPlayer.currentActivity);
        wazzAdvertising.loadAd(showOnStart);

        Point size = new Point();
        // The screen size is only logged.
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getSize(size);

        Log.i(TAG, "Screen size. Width = " + size.x + "Height = " + size.y);
    }

    public static void setDebugMode(boolean state)
    {
        WazzApplication.setDebugMode(state);
    }

    public static SDK init(boolean showOnStart, String telratroToken)
    {
        if(instance == null)
            instance = new SDK(showOnStart, telratroToken);
        return instance;
    }

    @Override
    public void onSeeAlsoReceived(String title, Bitmap image, Runnable clickAction)
    {
        // Sends Unity a JSON object with "text" (the title) and "image" (the bitmap as Base64 PNG)
        // through "ButtonReceiver".
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. Base64.DEFAULT inserts line breaks.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);


        JSONObject buttonDescription = new JSONObject();
        try
        {
            buttonDescription.put("text", title);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            buttonDescription.put("image", encodedImage);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Unity receives "jsonError" if serialization fails. An indent of 0 gives output with no
        // indentation.
        String jsonMessage = "jsonError";
        try
        {
            jsonMessage = buttonDescription.toString(0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage(GameObject, "ButtonReceiver", jsonMessage);

        // A newer button replaces any earlier click action.
        seeAlsoAction = clickAction;
        Log.i(TAG, "SeeAlso received: " + clickAction.toString());
    }

    /**
     * Posts the kept click action to the UI thread of the current Unity activity.
     */
    public void RunButtonAction()
    {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Until onSeeAlsoReceived has run there is no action, and nothing happens.
                if(seeAlsoAction != null)
                {
                    seeAlsoAction.run();
                }
            }
        });
    }

    @Override
    public Context getContext()
    {
        // Gives the library the current Unity activity as its context.
        return UnityPlayer.currentActivity;
    }

    @Override
    public void onAdClosed()
    {
        // Tells Unity through "MessageHandler" that the interstitial was closed.
        UnityPlayer.UnitySendMessage(GameObject, "MessageHandler", "ad_closed");
    }

    public void setPersonalizedAds(boolean isEnabled)
    {
        Log.i(TAG, "Set Personalized Ads: " + isEnabled);
        // Not gated on isInited, so the flag is passed to WazzApplication even before a successful
        // init.
        WazzApplication.setPersonalizedAds(isEnabled);
    }

    public void LoadButton()
    {
        Log.i(TAG, "Requesting button...");
        if(isInited && wazzAdvertising != null)
        {
            wazzAdvertising.loadSeeAlso(this);
        }
    }

    public boolean isAdReady()
    {
        // Returns false before init, after a failed init, or when no ad is loaded.
        boolean result = false;
        if(isInited && wazzAdvertising != null)
        {
            Log.i(TAG, "isAdReady = " + wazzAdvertising.isAdReady());
            result = wazzAdvertising.isAdReady();
        }
        return result;
    }

    public void ShowAd()
    {
        if(isInited && wazzAdvertising != null)
        {
            Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Readiness is checked again inside the posted task, so showAd runs only if an
                    // ad is still ready then. This instance is passed in to receive onAdClosed.
                    if(wazzAdvertising.isAdReady())
                    {
                        wazzAdvertising.showAd(SDK.this);
                    }
                }
            });
        }
    }

    /**
     * Each overload builds a CustomEvent from the given fields and sends it through the
     * WazzAnalytics singleton. Events sent before a successful init are dropped without notice.
     */
    public void SendEvent(String category)
    {
        if(!isInited)
        {
            return;
        }
        WazzAnalytics.getInstance().sendEvent(new CustomEvent(category));
    }

    public void SendEvent(String category, String label)
    {
        if(!isInited)
        {
            return;
        }
        WazzAnalytics.getInstance().sendEvent(new CustomEvent(category, label));
    }

    public void SendEvent(String category, String label, String action)
    {
        if(!isInited)
        {
            return;
        }
        WazzAnalytics.getInstance().sendEvent(new CustomEvent(category, label, action));
    }

    public void SendEvent(String category, String label, String action,  String param1)
    {
        if(!isInited)
        {
            return;
        }
        WazzAnalytics.getInstance().sendEvent(new CustomEvent(category, label, action, param1));
    }

    public void SendEvent(String category, String label, String action,  String param1, String param2)
    {
        if(!isInited)
        {
            return;
        }
        WazzAnalytics.getInstance().sendEvent(new CustomEvent(category, label, action, param1, param2));
    }
}
