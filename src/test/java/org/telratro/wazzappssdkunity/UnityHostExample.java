package org.telratro.wazzappssdkunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.telratro.consent.gdpr.ContestDialog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.telratro.sdk.TelratroInterstitialActivity;
import org.telratro.sdk.WazzAdvertising;

import standin.ServerStandIn;

/**
 * The start, not a test: plays Unity's part, and the player's taps, as a game would. Run it with
 * mvn test -Dtest=UnityHostExample [-Dcountry=us] [-Danswer=no] [-Dtoken=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void play() throws Exception
    {
        ServerStandIn server = new ServerStandIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(manager).setNetworkCountryIso(System.getProperty("country", "de"));

        ContestDialog.showDialog(activity, false, false, "http://privacy.example/", "Consent", "OnConsent");
        run(100);
        if(ShadowDialog.getLatestDialog() != null)
        {
            tap(AlertDialog.BUTTON_POSITIVE);
            tap("no".equals(System.getProperty("answer")) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        }
        boolean consent = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg.endsWith("(1)");

        SDK sdk = SDK.init(false, System.getProperty("token", "game-token"));
        sdk.setPersonalizedAds(consent);
        run(1000);
        if(sdk.isAdReady())
        {
            sdk.ShowAd();
            Robolectric.buildActivity(TelratroInterstitialActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            ((ViewGroup)WazzAdvertising.savedLayout.getView()).getChildAt(1).performClick();
            sdk.LoadButton();
            run(1000);
            sdk.RunButtonAction();
            System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        }
        sdk.SendEvent("level", "finished", "win", "3");
        run(1000);

        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
        {
            System.out.println("to Unity: " + item.msg);
        }
        for(String request : server.requests())
        {
            System.out.println("to the server: " + request);
        }
        server.stop();
    }

    private static void tap(int button) throws InterruptedException
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run(100);
    }

    /** Lets the game run for a while: requests come back and their results are handed on. */
    private static void run(int millis) throws InterruptedException
    {
        for(int i = 0; i < millis; i += 10)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
