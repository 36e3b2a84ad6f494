package com.samsung.spen.callback;

/*
 * Callbacks for the text box and its input method.
 */
public interface TextBoxCallback {
    /**
     * Sets the default width and height used for text boxes.
     */
    void onSetTextBoxDefaultSize(int width, int height);
    void onHideIME();
}
