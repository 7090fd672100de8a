package org.telratro.sdk.advertising;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Gets the "see also" promo: its title, its image and the action that opens it.
 */
public interface SeeAlsoReceiver
{
    void onSeeAlsoReceived(String title, Bitmap image, Runnable clickAction);

    /** The context that the click action opens the promo from. */
    Context getContext();
}
