// Stand-in for PDFNet (com.pdftron, commercial, not served). The work goes to Apache PDFBox, which
// needs no start-up: initialize takes the arguments the app passes and only initialises. It makes,
// checks and bypasses no licence key.
package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;

public class PDFNet {
    private static boolean sInitialized;

    public static void initialize(Context context, int resourceId, String key) throws PDFNetException {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
