package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests and the example share: Unity's activity, the server stand-in as the JVM's http proxy, and the
 * messages that reached Unity.
 */
public abstract class UnityHost
{
    protected ServerStandIn server;
    protected Activity activity;

    @Before
    public void startHost() throws Exception
    {
        server = new ServerStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void stopHost()
    {
        server.stop();
    }

    protected void setCountry(String iso)
    {
        TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(manager).setNetworkCountryIso(iso);
    }

    /**
     * Waits until every request sent so far has come back (they run one after another) and its
     * result has been handed on.
     */
    protected static void settle() throws Exception
    {
        FutureTask<Void> sent = new FutureTask<>(() -> { }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(sent);
        sent.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> unityMessages()
    {
        List<String> messages = new ArrayList<>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
        {
            messages.add(item.msg);
        }
        return messages;
    }
}
