/*
 * Robolectric tests that call ContestDialog.showDialog as Unity would, with the country set
 * through the shadowed TelephonyManager. They tap the dialog buttons and check two things: the
 * consent messages that reached the logging UnityPlayer, and the statistics requests the local
 * server recorded. Stored consent is preset in the activity's preferences to cover repeat runs.
 */
package com.telratro.consent.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class ContestDialogTest extends UnityHost
{
    private static final String PRIVACY_URL = "http://privacy.example/policy";

    /** As Unity calls it, then lets the dialog finish showing. */
    private void showDialog(boolean force, boolean debug)
    {
        ContestDialog.showDialog(activity, force, debug, PRIVACY_URL, "Consent", "OnConsent");
        // Idling the main looper runs the posted work, so the dialog is on screen before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownDialog(int message)
    {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each dialog step is identified by comparing its message text with a string resource.
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The statistics sent so far, once they have all gone out. */
    private List<String> stats() throws Exception
    {
        settle();
        List<String> stats = new ArrayList<>();
        for(String request : server.requests())
        {
            // Strips the fixed URL prefix so that only the value after "&a=" is left. For example,
            // a request ending in "&a=l" becomes "l".
            stats.add(request.replace("GET " + ContestDialog.StatUrl + "?bundle=" + activity.getPackageName() + "&a=", ""));
        }
        return stats;
    }

    @Test
    public void euUserAcceptsNoticeAndAllowsPersonalizedAds() throws Exception
    {
        setCountry("de");
        // A slow network: requests wait behind this, and the dialogs must not.
        CountDownLatch network = new CountDownLatch(1);
        // AsyncTask.execute runs on SERIAL_EXECUTOR. Holding that executor with this task queues
        // every request until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> network.await(5, TimeUnit.SECONDS)));
        showDialog(false, false);

        click(shownDialog(R.string.label1), AlertDialog.BUTTON_POSITIVE);
        click(shownDialog(R.string.label2), AlertDialog.BUTTON_POSITIVE);

        // The consent reaches Unity while the network is still held, which shows it does not wait
        // for the statistics requests.
        assertEquals(Arrays.asList("Consent.OnConsent(1)"), unityMessages());
        assertEquals(0, server.requests().size());
        network.countDown();
        assertEquals(Arrays.asList("l", "p", "c"), stats());
    }

    @Test
    public void refusedPersonalizedAdsAreStoredAndReportedAtOnceNextTime() throws Exception
    {
        setCountry("fr");
        showDialog(false, false);
        click(shownDialog(R.string.label1), AlertDialog.BUTTON_POSITIVE);
        click(shownDialog(R.string.label2), AlertDialog.BUTTON_NEGATIVE);
        // Refusing personalized ads sends "l" and "c" but not "p".
        assertEquals(Arrays.asList("l", "c"), stats());

        // After the reset, getLatestDialog stays null unless the second call opens a new dialog.
        ShadowDialog.reset();
        showDialog(false, false);

        assertNull(ShadowDialog.getLatestDialog());
        // The second message is sent straight from the stored refusal, without any dialog.
        assertEquals(Arrays.asList("Consent.OnConsent(0)", "Consent.OnConsent(0)"), unityMessages());
    }

    @Test
    public void nonEuUserGetsNoDialog()
    {
        setCountry("us");
        showDialog(false, false);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Consent.OnConsent(1)"), unityMessages());
        assertEquals(0, server.requests().size());
    }

    @Test
    public void euUserStoredAsNonEuIsAskedAgain()
    {
        setCountry("de");
        // With ConsentState preset to 1 and an EU country, the first dialog still shows and
        // nothing reaches Unity yet.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("ConsentState", 1).commit();
        showDialog(false, false);

        shownDialog(R.string.label1);
        assertEquals(Arrays.asList(), unityMessages());
    }

    @Test
    public void privacyButtonOpensThePolicyAndKeepsTheDialog()
    {
        setCountry("de");
        showDialog(false, false);

        click(shownDialog(R.string.label1), AlertDialog.BUTTON_NEUTRAL);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(PRIVACY_URL, intent.getDataString());
        shownDialog(R.string.label1);
    }

    @Test
    public void forceAsksAgainThenShowsTheNotice()
    {
        setCountry("de");
        // A stored ConsentState of 3 with force on starts at the label2 question. After a refusal,
        // the label3 dialog follows.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("ConsentState", 3).commit();
        showDialog(true, false);

        click(shownDialog(R.string.label2), AlertDialog.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("Consent.OnConsent(0)"), unityMessages());
        shownDialog(R.string.label3);
    }

    @Test
    public void debugModeCountsEveryCountryAsEu()
    {
        setCountry("us");
        showDialog(false, true);

        // With debug on, a "us" country still counts as EU, and the dialog shows.
        assertTrue(ContestDialog.isEuUser(activity));
        shownDialog(R.string.label1);
    }
}
