package com.evberel.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given paths into one zip archive, each stored as an entry named only by its bare file
 * name.
 */
public class Compress {
    private static final int BUFFER = 4096;

    private String[] mFiles;
    private String mZipFile;

    /**
     * Compress Constructor.
     * <p>
     * Sets the input files (String[] files) and the name of the destination (String zipFile)
     *
     * @param files   - all Files to zip
     * @param zipFile - zip filename
     **/
    public Compress(String[] files, String zipFile) {
        mFiles = files;
        mZipFile = zipFile;
    }

    public Compress(ArrayList<String> arrayList, String strFile) {
        mFiles = new String[arrayList.size()];
        mFiles = arrayList.toArray(mFiles);
        mZipFile = strFile;
    }

    /**
     * Zip it
     *
     */
    public void zip()  {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        FileInputStream fi = null;

        try {
            FileOutputStream dest = new FileOutputStream(mZipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[BUFFER];

            // Each file has its own try, so a path that cannot be read or added is logged and
            // skipped while the rest still go in. Paths that do not exist are skipped without a
            // log.
            for (int i = 0; i < mFiles.length; i++) {
                try {
                    File singleFile = new File(mFiles[i]);
                    if (singleFile.exists()) {
                        fi = new FileInputStream(mFiles[i]);
                        origin = new BufferedInputStream(fi, BUFFER);
                        String fileName = singleFile.getName();
                        if (!"".equals(fileName)) {

                            SIGNificantLog.d("Compress, Adding: " + mFiles[i]);
                            // Entry names drop the folder, so two inputs with the same file name
                            // collide. ZipOutputStream throws ZipException for the duplicate, and
                            // the second file is logged and left out.
                            ZipEntry entry = new ZipEntry(fileName);
                            out.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                                out.write(data, 0, count);
                            }
                        }

                        origin.close();
                    }
                } catch (Exception ex) {
                    SIGNificantLog.w("Trying to compress " + mFiles[i] + " failed with following exception (and thus was not included): ", ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(origin);
            // Closing the ZipOutputStream finishes the archive, so the file is incomplete until
            // this runs.
            GeneralUtils.closeQuietly(out);
            GeneralUtils.closeQuietly(fi);
        }
    }
}
