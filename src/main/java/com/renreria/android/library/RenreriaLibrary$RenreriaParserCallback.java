package com.renreria.android.library;

/**
 * Notifications from the packet parser to the library.
 */
public interface RenreriaLibrary$RenreriaParserCallback {
    public void onParserReset();

    public void onParserValue(int packetType);
}
