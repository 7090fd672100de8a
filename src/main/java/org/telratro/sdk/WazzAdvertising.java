/*
 * Loads ads from the server through WazzApplication.request and turns each valid reply into a
 * title, a decoded Bitmap and a URL. The interstitial path builds an AdLayout, keeps it in the
 * static savedLayout and starts TelratroInterstitialActivity. Closing the ad finishes that
 * activity, tells the caller's delegate once and loads the next ad without showing it. The "see
 * also" path hands the same three values to a receiver, together with a Runnable that opens the
 * URL. adReady and closeDelegate are per-instance, but savedLayout is shared by every instance.
 */
package org.telratro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;
import org.telratro.sdk.advertising.AdCloseDelegate;
import org.telratro.sdk.advertising.SeeAlsoReceiver;

/**
 * Loads ads from the server: the interstitial, shown in TelratroInterstitialActivity, and the
 * "see also" promo.
 */
public class WazzAdvertising
{
    private static final String TAG = "WazzAdvertising";

    /**
     * The loaded interstitial, which TelratroInterstitialActivity shows.
     */
    public static AdLayout savedLayout = null;

    private final Activity activity;
    private boolean adReady = false;
    private AdCloseDelegate closeDelegate = null;

    public WazzAdvertising(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * With showOnStart set, the ad is shown as soon as it arrives, which clears adReady straight
     * away. Otherwise it waits for showAd.
     */
    public void loadAd(final boolean showOnStart)
    {
        fetchAd(new AdHandler()
        {
            @Override
            public void onAd(String title, Bitmap image, String url)
            {
                Log.d(TAG, "ad loaded: " + title);
                savedLayout = new AdLayout(image, url);
                adReady = true;
                if(showOnStart)
                {
                    showAd(null);
                }
            }
        });
    }

    /**
     * True once an ad has loaded and until it is shown.
     */
    public boolean isAdReady()
    {
        return adReady;
    }

    /**
     * adReady is cleared before the activity starts, so isAdReady is false from this call until
     * the next ad has loaded. A null delegate means no one is told of the close.
     */
    public void showAd(AdCloseDelegate delegate)
    {
        adReady = false;
        closeDelegate = delegate;
        activity.startActivity(new Intent(activity, TelratroInterstitialActivity.class));
    }

    public void loadSeeAlso(final SeeAlsoReceiver receiver)
    {
        fetchAd(new AdHandler()
        {
            @Override
            public void onAd(String title, Bitmap image, final String url)
            {
                // The URL is opened only when the receiver runs the Runnable, using the receiver's
                // context at that time rather than this class's activity.
                receiver.onSeeAlsoReceived(title, image, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        open(receiver.getContext(), url);
                    }
                });
            }
        });
    }

    /**
     * Reached from the close button in AdLayout. It finishes the interstitial if one is showing,
     * then calls the delegate and clears it so the delegate fires only once, then starts loading
     * the next ad hidden.
     */
    private void closeAd()
    {
        if(TelratroInterstitialActivity.showingInstance != null)
        {
            TelratroInterstitialActivity.showingInstance.finish();
        }
        if(closeDelegate != null)
        {
            closeDelegate.onAdClosed();
            closeDelegate = null;
        }
        loadAd(false);
    }

    private static void open(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private interface AdHandler
    {
        void onAd(String title, Bitmap image, String url);
    }

    /**
     * Asks the server for an ad ({"title", "image" as base64 PNG, "url"}) and hands it on. An ad
     * that fails to come or to decode is logged and dropped.
     */
    private static void fetchAd(final AdHandler handler)
    {
        // Reads the personalized-ads flag at the moment of each request, so changing the flag
        // affects only later requests.
        String query = "&personalized=" + (WazzApplication.isPersonalizedAds() ? "1" : "0");
        WazzApplication.request("ad", query, new WazzApplication.ResponseHandler()
        {
            @Override
            public void onResponse(String body)
            {
                // A null body means the request failed. It is dropped silently, and the handler is
                // never called.
                if(body == null)
                {
                    return;
                }
                try
                {
                    JSONObject ad = new JSONObject(body);
                    // Base64.decode throws IllegalArgumentException on bad input, and a missing
                    // key throws JSONException. Both are caught below.
                    byte[] png = Base64.decode(ad.getString("image"), Base64.DEFAULT);
                    // BitmapFactory returns null rather than throwing when the bytes are not an
                    // image, hence the explicit check.
                    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
                    if(image == null)
                    {
                        Log.e(TAG, "ad image does not decode");
                        return;
                    }
                    handler.onAd(ad.getString("title"), image, ad.getString("url"));
                }
                catch (JSONException | IllegalArgumentException e)
                {
                    Log.e(TAG, "bad ad: " + e);
                }
            }
        });
    }

    /**
     * The interstitial's view: the ad's image, which opens its url when tapped, and a close button.
     */
    public class AdLayout
    {
        private final FrameLayout view;

        AdLayout(Bitmap image, final String url)
        {
            view = new FrameLayout(activity);
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(image);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    open(v.getContext(), url);
                }
            });
            // The image is added first, so it is child 0 and fills the frame.
            view.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeAd();
                }
            });
            // The close button is added second, so it is child 1 and sits on top of the image in
            // the top-end corner.
            view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        public View getView()
        {
            return view;
        }
    }
}
