/*
 * Subclass of MavenStoreVersion that adds nothing; its constructors only reach the superclass
 * constructors.
 */
package com.samsung.sdraw;

import android.content.Context;

final class BeautifyManager extends MavenStoreVersion {
    public BeautifyManager(Context context, String name) {
        super(context, name);
    }

    public BeautifyManager() {
    }
}
