package com.samsung.samm.lib.ams;

import com.samsung.samm.common.SObject;

/**
 * The LibraryObject class implements library object.
 * <ul>
 * <li> object - An SObject as media objects.</li>
 * </ul>
 */
public abstract class LibraryObject {
    protected SObject object = null;

    public LibraryObject() {
        SettingsStore settings = new SettingsStore();
    }

    /**
     * Does nothing here. VideoFileUtils calls it with null, so an override must accept null.
     */
    protected void attach(LibraryObject entry) {
    }
}
