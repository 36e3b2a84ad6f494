/*
 * Stand-in for Google's AdWords conversion tracking (not served; an ad service that is not
 * rebuilt): reports nothing and sends no traffic. Only the member OpenIABManager calls.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
        // No ad service here: the conversion is not reported.
    }
}
