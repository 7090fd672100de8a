/*
 * Runs a two-step consent flow for users in the listed countries and reports whether personalized
 * ads are allowed. The constructor reads the saved state from the activity's preferences and
 * adjusts it by country and by the force flag. It builds the privacy and personalization dialogs
 * only when the state is Undefined or PrivacyAccepted. show() then opens the matching dialog or
 * reports the result at once. Closing the privacy dialog opens the personalization dialog, and
 * closing that one calls the listener. Each state change is saved, so the next launch resumes at
 * the same step.
 */
package com.telratro.consent.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

public class ContestDialog
{
    public static final String TAG = "ContestDialog";
    public static final String StatUrl = "http://api.consent-stats.example/pp.php";


    /**
     * Static, so the most recent constructor call sets the mode that isEuUser uses, even when
     * isEuUser is called without an instance.
     */
    private static boolean testMode = false;


    private Activity activity;
    private AlertDialog dialogPrivacy;
    private AlertDialog dialogPersonalized;
    private ContestDialogListener listener;
    private String privacyUrl;
    private ConsentState state;
    private SharedPreferences preferences;
    /**
     * Both flags are static and outlive a single dialog: isForced is set by showDialog and read in
     * InvokeOnClose. Once any "l" stat is sent in this process, launchSent stops the
     * PrivacyAccepted path of show from sending it again.
     */
    private static boolean isForced = false;
    private static boolean launchSent = false;

    /**
     * The value of each constant is what gets stored under "ConsentState". The constructor maps it
     * back with values()[value], so each value must equal its declaration position.
     */
    private enum ConsentState
    {
        Undefined(0),
        NonEu(1),
        PrivacyAccepted(2),
        PersonalizedAds(3),
        NonPersonalizedAds(4);

        private final int value;
        ConsentState(int value)
        {
            this.value = value;
        }
        public int getValue()
        {
            return value;
        }
    }

    /**
     * Upper-case country codes that isEuUser checks. "TEST" is the code that test mode puts in
     * place of the real country, so a test run always counts as listed.
     */
    private static final String[] countries = new String[]
    {
            "AT","BE","BG","HR","CY","CZ","DK","EE",
            "FI","FR","DE","GR","HU","IE","IT","LV",
            "LT","LU","MT","NL","PL","PT","RO","SK",
            "SI","ES","SE","GB","TEST"
    };

    /**
     * Uses the network country from TelephonyManager and falls back to the device locale's country
     * only when that value is empty. The two sources can differ in letter case, which is why
     * isEuUser upper-cases the result.
     */
    private static String getCountryCode(Activity context)
    {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = manager.getNetworkCountryIso();
        if(countryCodeValue.isEmpty())
        {
            countryCodeValue = context.getResources().getConfiguration().locale.getCountry();
        }
        return countryCodeValue;
    }

    public ContestDialog(Activity activity, ContestDialogListener listener, String privacyUrl, boolean force, boolean testMode)
    {
        this.listener = listener;
        this.activity = activity;
        this.privacyUrl = privacyUrl;
        ContestDialog.testMode = testMode;

        preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // On first launch nothing is stored, so the default 0 gives Undefined. A stored 3 gives
        // values()[3], which is PersonalizedAds.
        int value = preferences.getInt("ConsentState", ConsentState.Undefined.getValue());
        setState(ConsentState.values()[value]);

        // The country check overrides the stored answer. Outside the list, the state always
        // becomes NonEu. A user saved as NonEu who is now in a listed country is reset to
        // Undefined, so the flow runs again.
        boolean isEu = ContestDialog.isEuUser(activity);
        if(!isEu)
        {
            setState(ConsentState.NonEu);
        }
        else if(isEu && state == ConsentState.NonEu)
        {
            setState(ConsentState.Undefined);
        }

        // Force applies after the country check, so even a NonEu user is moved to PrivacyAccepted.
        // That skips the privacy step but still builds and asks the personalization question.
        if(force)
        {
            setState(ConsentState.PrivacyAccepted);
        }

        // The dialogs exist only for these two states. In every other state the result is reported
        // from the constructor, before show() is called.
        if(state == ConsentState.Undefined || state == ConsentState.PrivacyAccepted)
        {
            AlertDialog.Builder builderPrivacy = new AlertDialog.Builder(activity);
            builderPrivacy.setMessage(R.string.label1)
                    .setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Cancelling also dismisses the dialog, so the acceptance is recorded
                            // in the dismiss listener below.
                            dialogPrivacy.cancel();
                        }
                    });
            dialogPrivacy = builderPrivacy.create();
            // The dialog cannot be cancelled by back press or by an outside touch, so the accept
            // button is the only way to close it. This is why the dismiss listener can treat any
            // dismissal as acceptance.
            dialogPrivacy.setCancelable(false);
            dialogPrivacy.setCanceledOnTouchOutside(false);
            // getButton returns the button only after the dialog is shown, which is why the
            // override is installed in onShow.
            dialogPrivacy.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // The neutral button opens the privacy page without closing the dialog
                    Button b = dialogPrivacy.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            });
            dialogPrivacy.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    // Acceptance is saved before the second dialog opens. If the app stops in
                    // between, the next launch starts at the personalization question.
                    setState(ConsentState.PrivacyAccepted);
                    if(dialogPersonalized != null)
                    {
                        dialogPersonalized.show();
                    }
                }
            });

            AlertDialog.Builder builderPersonalized = new AlertDialog.Builder(activity);
            builderPersonalized.setMessage(R.string.label2)
                    .setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // "No" sends no stat of its own. Only the "c" from the dismiss
                            // listener records it.
                            setState(ConsentState.NonPersonalizedAds);
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The button handler runs before the dialog is dismissed, so a "yes"
                            // sends "p" first and then "c" from the dismiss listener.
                            setState(ConsentState.PersonalizedAds);
                            sendStats("p");
                        }
                    });
            dialogPersonalized = builderPersonalized.create();
            dialogPersonalized.setCancelable(false);
            dialogPersonalized.setCanceledOnTouchOutside(false);
            dialogPersonalized.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // Same override as in the privacy dialog, so opening the policy leaves the
                    // question on screen.
                    Button b = dialogPersonalized.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            });
            // Either answer dismisses the dialog, and its handler has already saved the state, so
            // InvokeOnClose reports the new answer.
            dialogPersonalized.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    InvokeOnClose();
                    sendStats("c");
                }
            });
        }
        else
        {
            InvokeOnClose();
        }
    }

    /**
     * Reports true for PersonalizedAds or NonEu and false for any other state. For example,
     * NonPersonalizedAds reports false. The listener is cleared so it fires at most once per
     * instance. After that, a notice dialog appears if showDialog was called with force.
     */
    private void InvokeOnClose()
    {
        if(listener != null)
        {
            listener.onClose(state == ConsentState.PersonalizedAds || state == ConsentState.NonEu);
        }
        listener = null;

        if(isForced)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.label3)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Upper-cases the country code and looks for it in the list. A null code returns false. In
     * test mode the code is replaced by "TEST", which is listed, so the method returns true.
     */
    public static boolean isEuUser(Activity activity)
    {
        String country = getCountryCode(activity);
        if(testMode)
        {
            country = "TEST";
        }

        Log.d(TAG, "country: " + country);

        if(country != null)
        {
            for(int i = 0; i< countries.length; ++i)
            {
                if(countries[i].equals(country.toUpperCase()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void sendStats(String action)
    {
        // The query carries the package name as bundle and a one-letter action: "l" when the flow
        // is first shown, "p" for yes, and "c" when the personalization dialog closes.
        String url = StatUrl + "?bundle=" + activity.getApplicationContext().getPackageName() + "&a=" + action;
        // The request runs in the background; the caller does not wait for it.
        new HttpGetRequest().execute(url);
    }

    private void setState(ConsentState newState)
    {
        state = newState;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ConsentState", newState.getValue());
        editor.commit();

        Log.d(TAG, "state: " + newState);
    }

    /**
     * isForced is set before construction, so InvokeOnClose sees it even when the constructor
     * reports at once. The result reaches the named object and method as the string "1" or "0".
     */
    public static void showDialog(Activity activity, boolean force, boolean testMode, String privacy, final String gameObjectName, final String methodName)
    {
        ContestDialog.isForced = force;
        new ContestDialog(activity, new ContestDialogListener()
        {
            @Override
            public void onClose(boolean isPersonalized)
            {
                Log.d(TAG, "onClose: " + isPersonalized);
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, isPersonalized ? "1" : "0");
            }
        }, privacy, force, testMode).show();
    }

    /**
     * Undefined starts at the privacy dialog and PrivacyAccepted starts at the personalization
     * dialog. Any other state reports immediately. The Undefined path always sends "l" and sets
     * launchSent.
     */
    public void show()
    {
        if(state == ConsentState.Undefined)
        {
            if(dialogPrivacy != null)
            {
                dialogPrivacy.show();
                launchSent = true;
                sendStats("l");
            }
        }
        else if(state == ConsentState.PrivacyAccepted)
        {
            if(dialogPersonalized != null)
            {
                dialogPersonalized.show();
                if(!launchSent)
                {
                    launchSent = true;
                    sendStats("l");
                }
            }
        }
        else
        {
            InvokeOnClose();
        }
    }

    /**
     * Called at most once per ContestDialog with true when personalized ads may be shown.
     */
    public interface ContestDialogListener
    {
        void onClose(boolean personalizedAds);
    }
}
