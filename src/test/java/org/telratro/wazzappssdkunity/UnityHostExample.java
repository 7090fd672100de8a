/*
 * Runs a whole game session as one Robolectric test. It shows the consent dialog, starts the SDK
 * with the answer, then shows and closes an ad, loads and opens the promo, and sends an event.
 * Last, it prints every message that reached Unity and every request the local server got. The
 * system properties country, answer and token pick the player's region, the second answer and the
 * game token.
 */
package org.telratro.wazzappssdkunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.telratro.consent.gdpr.ContestDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telratro.sdk.TelratroInterstitialActivity;
import org.telratro.sdk.WazzAdvertising;

import standin.UnityHost;

/**
 * The start, not a test: plays Unity's part, and the player's taps, as a game would. Run it with
 * mvn test -Dtest=UnityHostExample [-Dcountry=us] [-Danswer=no] [-Dtoken=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends UnityHost
{
    @Test
    public void play() throws Exception
    {
        setCountry(System.getProperty("country", "de"));

        ContestDialog.showDialog(activity, false, false, "http://privacy.example/", "Consent", "OnConsent");
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog appears only for a country counted as EU. Otherwise consent arrives with no
        // taps.
        if(ShadowDialog.getLatestDialog() != null)
        {
            // The first positive tap accepts the notice. The second tap answers the
            // personalized-ads question, and answer=no makes it negative.
            tap(AlertDialog.BUTTON_POSITIVE);
            tap("no".equals(System.getProperty("answer")) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        }
        // The first Unity message is the consent result in both paths, and it ends in "(1)" when
        // ads may be personalized.
        boolean consent = unityMessages().get(0).endsWith("(1)");

        SDK sdk = SDK.init(false, System.getProperty("token", "game-token"));
        // Set after init, so init's own ad request has already gone out with the earlier flag.
        // Only later requests carry this consent.
        sdk.setPersonalizedAds(consent);
        settle();
        // False when no ad arrived or it failed to decode. In that case the ad and promo steps are
        // skipped.
        if(sdk.isAdReady())
        {
            sdk.ShowAd();
            // The activity must exist before the close button can be tapped, because closing
            // finishes it and reloads an ad.
            Robolectric.buildActivity(TelratroInterstitialActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            ((ViewGroup)WazzAdvertising.savedLayout.getView()).getChildAt(1).performClick();
            sdk.LoadButton();
            settle();
            // Opens the promo's URL, which is read back from the next started activity.
            sdk.RunButtonAction();
            System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        }
        sdk.SendEvent("level", "finished", "win", "3");
        settle();

        for(String message : unityMessages())
        {
            System.out.println("to Unity: " + message);
        }
        for(String request : server.requests())
        {
            System.out.println("to the server: " + request);
        }
    }

    /**
     * Taps a button on the latest dialog, then idles the main looper so that any next dialog is
     * shown before the caller goes on.
     */
    private static void tap(int button)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
