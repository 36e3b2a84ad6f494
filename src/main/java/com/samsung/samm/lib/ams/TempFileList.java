package com.samsung.samm.lib.ams;

import java.util.LinkedList;

/**
 * The TempFileList class provides variable-length temporary file list management.
 */
public class TempFileList {
    private LinkedList<TempFile> files = null;

    /**
     * Constructor of TempFileList..
     * @param path   The path where the temp file is stored.
     * @param prefix The path where the prefix of temp name.
     * @see TempFileList
     */
    public TempFileList(String path, String prefix) {
        // On a new list, reset only allocates it, so construction starts empty and deletes
        // nothing.
        reset();
    }

    /** Resets the list as empty, deleting the files it held. */
    public void reset() {

        // Later resets delete every file the list held before emptying it. Only the first reset
        // creates the list.
        if (files != null) {
            for (TempFile file : files) {
                FileUtil.deleteFile(file.path);
            }
            files.clear();
        } else {
            files = new LinkedList<TempFileList.TempFile>();
        }
    }

    /**
     * Gets number of temporary files being managed in this list.
     * @return Count of temp files.
     */
    public int getCount() {
        return files.size();
    }

    public class TempFile {
        private String path;
    }
}
