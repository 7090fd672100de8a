/*
 * Robolectric tests of the SDK class against the local recording server. Each one checks which GET
 * requests went out, in what order, and what reached Unity: the empty-token case, the
 * show-on-start ad, failed loads, showing and closing the interstitial, the promo button, events,
 * and the personalized flag. setUp clears the SDK's static instance and the static settings so
 * that tests do not see each other's state.
 */
package org.telratro.wazzappssdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.telratro.sdk.TelratroInterstitialActivity;
import org.telratro.sdk.WazzAdvertising;
import org.telratro.sdk.WazzApplication;

import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class SDKTest extends UnityHost
{
    /**
     * Ends at "personalized=" so that each check appends the expected flag, "0" or "1".
     */
    private static final String AD_URL = WazzApplication.ServerUrl + "ad?token=game-token&personalized=";
    private static final String AD_REQUEST = "GET " + AD_URL;

    @Before
    public void setUp() throws Exception
    {
        // SDK keeps one instance per process, and these settings are static too.
        Field instance = SDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WazzAdvertising.savedLayout = null;
        SDK.setDebugMode(false);
        WazzApplication.setPersonalizedAds(false);
    }

    @Test
    public void emptyTokenLeavesTheSdkOff() throws Exception
    {
        SDK sdk = SDK.init(false, "");
        sdk.SendEvent("level");
        sdk.LoadButton();
        settle();

        assertFalse(sdk.isAdReady());
        // An empty token sends nothing: not the ad request, not the event and not the button load.
        assertEquals(Arrays.asList(), server.requests());
    }

    @Test
    public void initLoadsAnAdAndShowsItOnStart() throws Exception
    {
        SDK sdk = SDK.init(true, "game-token");
        // The ad request runs on a background thread, so nothing is ready until settle has run its
        // result.
        assertFalse(sdk.isAdReady());
        settle();

        // The one ad request carries personalized=0, because setUp turned the flag off.
        assertEquals(Arrays.asList(AD_REQUEST + "0"), server.requests());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TelratroInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // Showing on start clears the ready flag, so it is false again once the activity has
        // started.
        assertFalse(sdk.isAdReady());
    }

    @Test
    public void adThatFailsToComeLeavesNothingToShow() throws Exception
    {
        // With the server stopped, the proxied request fails. The null body is dropped, so no ad
        // is stored and no activity starts.
        server.stop();
        SDK sdk = SDK.init(true, "game-token");
        settle();

        assertFalse(sdk.isAdReady());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shownAdClosesAndTheNextLoads() throws Exception
    {
        SDK sdk = SDK.init(false, "game-token");
        settle();
        assertTrue(sdk.isAdReady());

        sdk.ShowAd();
        assertFalse(sdk.isAdReady());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the interstitial from the intent that showAd started, so the saved ad view gets
        // attached to its window.
        TelratroInterstitialActivity interstitial = Robolectric.buildActivity(TelratroInterstitialActivity.class, intent).setup().get();
        ViewGroup adView = (ViewGroup)WazzAdvertising.savedLayout.getView();
        assertEquals(interstitial.getWindow().getDecorView(), adView.getRootView());

        // Child 1 is the close button, because AdLayout adds it after the image.
        adView.getChildAt(1).performClick();
        settle();

        assertTrue(interstitial.isFinishing());
        assertEquals(Arrays.asList("UnityTelratroSDKPlugin.MessageHandler(ad_closed)"), unityMessages());
        // The second request is the hidden reload that follows the close, and it leaves a new ad
        // ready.
        assertEquals(Arrays.asList(AD_REQUEST + "0", AD_REQUEST + "0"), server.requests());
        assertTrue(sdk.isAdReady());
    }

    @Test
    public void buttonCarriesThePromoAndOpensItsLink() throws Exception
    {
        SDK sdk = SDK.init(false, "game-token");
        // Before any promo has loaded, the button action opens nothing.
        sdk.RunButtonAction();
        assertNull(shadowOf(activity).getNextStartedActivity());
        sdk.LoadButton();
        settle();

        String message = unityMessages().get(0);
        assertTrue(message, message.startsWith("UnityTelratroSDKPlugin.ButtonReceiver("));
        // The payload is the JSON between the first '(' and the final ')' of the Unity message.
        JSONObject button = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertEquals("green-square", button.getString("text"));
        byte[] png = Base64.decode(button.getString("image"), Base64.DEFAULT);
        // Decoding the base64 PNG with the JVM's ImageIO checks that the image survived the round
        // trip with its width intact.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(png)).getWidth());

        sdk.RunButtonAction();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ads.standin.example/green-square", intent.getDataString());
    }

    @Test
    public void eventsReachTheServerWithTheFieldsGiven() throws Exception
    {
        SDK sdk = SDK.init(false, "game-token");
        sdk.SendEvent("level");
        sdk.SendEvent("level", "done", "win", "3", "a b&c");
        settle();

        String event = "GET " + WazzApplication.ServerUrl + "event?token=game-token&category=level";
        // The init ad request comes first, and the events follow in the order they were sent,
        // because requests run one after another. Absent fields are left out, and "a b&c" is
        // percent-encoded.
        assertEquals(Arrays.asList(AD_REQUEST + "0", event, event + "&label=done&action=win&param1=3&param2=a%20b%26c"), server.requests());
    }

    @Test
    public void adRequestsCarryTheConsentAndDebugModeLogsThem() throws Exception
    {
        SDK.setDebugMode(true);
        SDK sdk = SDK.init(false, "game-token");
        sdk.setPersonalizedAds(true);
        sdk.LoadButton();
        settle();

        // init's request went out before the flag was set, so it carries 0. The later button load
        // carries 1.
        assertEquals(Arrays.asList(AD_REQUEST + "0", AD_REQUEST + "1"), server.requests());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WazzApplication");
        // Each of the two requests logs its URL when sent and its body when it returns. Both URLs
        // are logged before settle, so index 1 is the second request and index 3 is the second
        // response.
        assertEquals(4, logs.size());
        assertEquals("request: " + AD_URL + "1", logs.get(1).msg);
        assertTrue(logs.get(3).msg.startsWith("response to " + AD_URL + "1: {\"title\": \"green-square\""));
    }
}
