/*
 * Keeps one static counter of failed server requests for the whole process.
 */
package se.valtatix.android.otg.shared.utils;

import android.content.Context;

public class SubscriberErrorHandler {
    private static int sFailedRequests = 0;

    /** A server request went through, so the count of failed requests starts over. */
    public static void okRequest(Context context) {
        sFailedRequests = 0;
    }
}
