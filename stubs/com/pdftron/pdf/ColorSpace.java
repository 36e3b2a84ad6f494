// Stand-in for PDFNet (com.pdftron, commercial, not served): only DeviceRGB is used, written as "rg".
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public class ColorSpace {
    private ColorSpace() {
    }

    public static ColorSpace createDeviceRGB() throws PDFNetException {
        return new ColorSpace();
    }
}
