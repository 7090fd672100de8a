package org.telratro.sdk.advertising;

/**
 * Told when the interstitial that it was handed to is closed.
 */
public interface AdCloseDelegate
{
    void onAdClosed();
}
