package standin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: Unity's activity, the server stand-in as the JVM's http proxy, and the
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
