package com.samsung.samm.lib.ams;

/**
 * The PageModel class implements SAMM Object containing information about
 * current SAMM Object.
 */

public class PageModel {
    private AmsSignature signature;
    private PageItem[] pages;

    public PageModel() {
        // Builds a new signature and 255 pages, all filled, so no page is null.
        initPages();
    }

    private void initPages() {

        // The tag and header are built only so their constructors fill their shared static byte
        // arrays.
        AmsFileTag fileTag = new AmsFileTag();
        AmsHeader header = new AmsHeader();
        signature = new AmsSignature();

        pages = new PageItem[255];

        for (int i = 0; i < 255; i++) {
            pages[i] = new PageItem();
        }
    }

    /**
     * Gets instance of AmsSignature for current SAMM Object..
     * @return Instance of AmsSignature.
     */
    public AmsSignature getSignature() {
        return signature;
    }

    public class PageItem {

        public PageItem() {
        }

    }

}
