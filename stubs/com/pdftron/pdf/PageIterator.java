// Stand-in for PDFNet (com.pdftron, commercial, not served): walks pages of a PDFDoc.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.util.List;

public class PageIterator {
    private final List<Page> mPages;
    private int mIndex;

    PageIterator(List<Page> pages) {
        mPages = pages;
    }

    public boolean hasNext() { return mIndex < mPages.size(); }

    public Page next() throws PDFNetException { return mPages.get(mIndex++); }

    Page current() { return mPages.get(mIndex); }
}
