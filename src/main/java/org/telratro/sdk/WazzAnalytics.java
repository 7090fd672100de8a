/*
 * A lazily created single instance that sends each CustomEvent as a GET to the "event" path. No
 * response handler is passed, so the reply is never read.
 */
package org.telratro.sdk;

import org.telratro.sdk.api.CustomEvent;

/**
 * Sends analytics events to the server.
 */
public class WazzAnalytics
{
    private static WazzAnalytics instance = null;

    public static WazzAnalytics getInstance()
    {
        if(instance == null)
            instance = new WazzAnalytics();
        return instance;
    }

    public void sendEvent(CustomEvent event)
    {
        WazzApplication.request("event", event.toQuery(), null);
    }
}
