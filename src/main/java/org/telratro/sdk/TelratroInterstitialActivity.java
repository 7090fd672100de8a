/*
 * Full-screen activity that shows the view held in WazzAdvertising.savedLayout and exposes itself
 * through showingInstance while it is alive. It closes at once when no layout was saved and clears
 * showingInstance when it is destroyed.
 */
package org.telratro.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

public class TelratroInterstitialActivity extends Activity {
    @Nullable
    public static TelratroInterstitialActivity showingInstance = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a layout there is nothing to show, so the activity finishes before
        // showingInstance is set.
        if (WazzAdvertising.savedLayout == null) {
            finish();
            return;
        }
        showingInstance = this;

        setContentView(WazzAdvertising.savedLayout.getView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelratroInterstitialActivity.showingInstance = null;
        Log.d("WazzAdvertising", "WazzAd activity destroy");
    }
}
