package com.samsung.samm.lib.ams;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.LinkedList;

/**
 * The SammDocument class holds the state of a SAMM document and the paths of
 * its temporary files.
 */

public class SammDocument {
    private static String appName = "SAMM Sample Application";
    private static int majorVersion = 1;
    private static int minorVersion;
    private static String sdkSuffix = "SDK";

    private static final String TempFilePostfix = "SPenSDKTemp";

    private Context context = null;
    private String rootDir = null;
    private String tempPrefix = null;
    private boolean useInternalStorage = false;
    private String selectedPath = null;

    private PageModel pageModel;
    private PageSlot[] layerSlots = null;
    private PageSlot[] objectSlots = null;

    private ImageSlot bgImage;
    private String bgImagePath = null;
    private ImageSlot clearImage;
    private String clearImagePath = null;
    private String thumbnailImagePath = null;

    private StorageInfo storage;

    private TempFileList tempFiles;

    private String fgImagePath = null;
    private String embedPath = null;
    private String authorImagePath = null;

    private SettingsStore settings = null;

    private int viewMode;
    private int viewState;

    private boolean useBgCache = true;
    private boolean useClearCache = true;

    private String appTitle = null;
    private int appMajor = 0;
    private int appMinor = 0;
    private String appTag = null;

    private String appBuild = null;
    private String appRevision = null;
    private String appChannel = null;

    private boolean hasPreview = false;
    private long lastModified = 0;
    private String lastFile = null;

    private int objectCount = 0;
    private int bitmapCount = 0;
    private int frameCount = 0;

    /**
     * Constructor of SammDocument.
     * @param context The context of activity.
     * @param ospath  The path which information is stored.
     * @param bgCache The flag that check background cache is enabled.
     * @param clrCache The flag that check clear image cache is enabled.
     * @see SammDocument
     */
    public SammDocument(Context context, String ospath, boolean bgCache, boolean clrCache) {
        // The prefix is the FileUtil.getTimeStamp value followed by TempFilePostfix.
        // cleanupTempFiles parses the part before the postfix as a time in milliseconds, so both
        // the order and the postfix matter.
        tempPrefix = FileUtil.getTimeStamp() + TempFilePostfix;

        // A non-null path is created with mkdirs and used as given. It must end with a separator,
        // or the names built below land beside the directory instead of inside it. Null selects
        // the app's internal files directory.
        if (ospath != null) {
            rootDir = ospath;
            new File(rootDir).mkdirs();
            useInternalStorage = false;
        } else {
            // The trailing "/" makes rootDir plus a name a path inside the files directory.
            rootDir = context.getFilesDir() + "/";
            useInternalStorage = true;
        }

        // Every temporary path shares rootDir and tempPrefix, so cleanupTempFiles can find these
        // files later by the postfix.
        bgImagePath = rootDir + tempPrefix + "UpdatedAMSBGImage";
        fgImagePath = rootDir + tempPrefix + "UpdatedAMSFGImage";
        clearImagePath = rootDir + tempPrefix + "UpdatedAMSClearImage";
        thumbnailImagePath = rootDir + tempPrefix + "UpdatedAMSThumbnailImage";
        embedPath = rootDir + tempPrefix + "Embed";

        String voiceObjectEmbedTempFile = rootDir + tempPrefix + "EmbedVoiceObject";
        String amsTempFile = rootDir + tempPrefix + "TempAMS.ams";

        authorImagePath = rootDir + tempPrefix + "TempAuthorImage.png";
        String unrecordedObjectPath = rootDir + tempPrefix + "TempUnrecordedObjectImage.png";

        useBgCache = bgCache;
        useClearCache = clrCache;

        this.context = context;

        // This runs last because the image slots, storage info and temp list are built from
        // rootDir, tempPrefix, the paths and the cache flags set above.
        initialize();
    }

    private void initialize() {
        pageModel = new PageModel();

        AmsSignature signature = pageModel.getSignature();

        LinkedList<Object> entries = new LinkedList<Object>();

        allocateSlots();

        bgImage = new ImageSlot(bgImagePath, useBgCache);
        ImageSlot fgImage = new ImageSlot(fgImagePath, true);
        clearImage = new ImageSlot(clearImagePath, useClearCache);
        ImageSlot thumbnailImage = new ImageSlot(thumbnailImagePath, true);

        storage = new StorageInfo(rootDir, tempPrefix);
        tempFiles = new TempFileList(rootDir, tempPrefix);

        SlotPool nativeSlots = new SlotPool();
        settings = new SettingsStore();

        LinkedList<LibraryObject> libraryObjs = new LinkedList<LibraryObject>();

        // setDefaults calls onStateSet(1) and then onStateReset(0). Both do nothing here, but a
        // subclass override would run during construction, before the fields below are reset.
        setDefaults();

        selectedPath = null;

        appTitle = null;
        appMajor = 0;
        appMinor = 0;
        appTag = null;

        appBuild = null;
        appRevision = null;
        appChannel = null;

        hasPreview = false;
        lastModified = 0;
        lastFile = null;

        objectCount = 0;
        bitmapCount = 0;
        frameCount = 0;
    }

    /**
     * Deletes temporary files of this library that are older than one day.
     * @return false if the root directory can't be listed, true otherwise
     */
    public boolean cleanupTempFiles() {
        // Deletes regular files in rootDir whose name has a numeric part before TempFilePostfix
        // that is at least a day old. Files left by other instances qualify too, not only this
        // one's.
        File rootFile = new File(rootDir);
        String[] files = rootFile.list();
        // File.list returns null when rootDir is not a readable directory.
        if (files == null) {
            return false;
        }
        String prefix = tempPrefix;
        long nowtime = 0;
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            String path = rootDir + fileName;
            File file = new File(path);

            // A name no longer than the current prefix cannot hold both a time and the postfix, so
            // it is skipped.
            if (!file.isFile() || fileName.length() <= prefix.length()) {
                continue;
            }

            // Names without the postfix are not temp files of this library and are left alone.
            int separator = fileName.indexOf(TempFilePostfix);
            if (!(separator >= 0)) {
                continue;
            }

            // the part before the postfix is the creation time in milliseconds
            String timeStr = fileName.substring(0, separator);

            try {
                nowtime = System.currentTimeMillis();
                // A part before the postfix that is not a plain number throws, and that file is
                // kept.
                long filetime = Long.parseLong(timeStr);
                // 24 * 1000 * 60 * 60 = 86,400,000 ms, one day. It fits in an int and is widened
                // to long for the comparison. Younger files are kept.
                if ((nowtime - filetime) < 24 * 1000 * 60 * 60) {
                    continue;
                }
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
                continue;
            }

            // Context.deleteFile takes a bare name that resolves inside getFilesDir(), so internal
            // files go by name and external ones by full path.
            if (useInternalStorage) {
                this.context.deleteFile(fileName);
            } else {
                FileUtil.deleteFile(path);
            }

        }
        return true;
    }

    private void allocateSlots() {
        layerSlots = null;
        // Both arrays hold 255 slots, each filled at once, so no index is ever null.
        layerSlots = new PageSlot[255];

        for (int i = 0; i < 255; i++) {
            layerSlots[i] = new PageSlot();
        }

        objectSlots = null;
        objectSlots = new PageSlot[255];

        for (int i = 0; i < 255; i++) {
            objectSlots[i] = new PageSlot();
        }
    }

    /**
     * Sets a document state; does nothing here.
     * @param mode mode argument from caller.
     */
    public void onStateSet(int mode) {
    }

    /**
     * Resets a document state; does nothing here.
     * @param mode mode argument from caller.
     */
    public void onStateReset(int mode) {
    }

    /**
     * Sets defaults document.
     */
    public void setDefaults() {
        int mode;

        mode = 1;
        onStateSet(mode);

        mode = 0;
        onStateReset(mode);
    }

    /**
     * Sets view mode.
     * @param mode view mode.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
    }

    /**
     * Gets view mode.
     * @return view mode.
     */
    public int getViewMode() {
        return viewMode;
    }

    /**
     * Sets view state.
     * @param state view state.
     */
    public void setViewState(int state) {
        viewState = state;
    }

    /**
     * Gets view state.
     * @return view state.
     */
    public int getViewState() {
        return viewState;
    }

    /**
     * Gets background type.
     * @return background type.
     */
    public int getBgType() {
        return bgImage.getType();
    }

    /**
     * Sets background color.
     * @param color background color.
     */
    public void setBgColor(int color) {
        bgImage.setColor(color);
    }

    /**
     * Gets background color.
     * @return background color.
     */
    public int getBgColor() {
        return bgImage.getColor();
    }

    /**
     * Gets background status.
     * @return background status.
     */
    public int getBgStatus() {
        return bgImage.getStatus();
    }

    /**
     * Gets background bitmap path.
     * @return background bitmap path.
     */
    public String getBgPath() {
        return bgImage.getDefaultPath();
    }

    /**
     * Gets background bitmap image path.
     * @return background bitmap path.
     */
    public String getBgImagePath() {
        return bgImage.getImagePath();
    }

    /**
     * Gets clear view bitmap image path..
     * @return clear view bitmap path.
     */
    public String getClearImagePath() {
        return clearImage.getImagePath();
    }

    /**
     * Gets state of storage.
     * @return state of storage.
     */
    public int getStorageState() {
        return storage.getState();
    }

    /**
     * Gets size of storage.
     * @return size of storage.
     */
    public int getStorageSize() {
        return storage.getSize();
    }

    /**
     * Gets path(root directory) of storage.
     * @return path of storage.
     */
    public String getStoragePath() {
        return storage.getPath();
    }

    /**
     * Gets temporary file count for AMS file object.
     * @return count of temporary file.
     */
    public int getTempFileCount() {
        return tempFiles.getCount();
    }

    /**
     * Gets image file name for AMS file object.
     * @param filename file name.
     * @param index file index which will be added to the image file name.
     * @return filename of image file.
     */
    public static String makeImageName(String filename, int index) {
        // For example, makeImageName("doc", 2) gives "doc_Image_2.png". The index is not padded.
        return filename + "_Image_" + index + ".png";
    }

    /**
     * Gets embed file path for AMS file object.
     * @return embed file path.
     */
    public String getEmbedPath() {
        return embedPath;
    }

    /**
     * Gets fill image file name for AMS file object.
     * @param filename file name.
     * @param index file index which will be added to the fill image file name.
     * @return filename of fill file.
     */
    public static String makeFillName(String filename, int index) {
        return filename + "_Fill_" + index + ".png";
    }

    /**
     * Gets video image file name for AMS file object.
     * @param filename file name.
     * @param index file index which will be added to the video image file name.
     * @return filename of video file.
     */
    public static String makeVideoName(String filename, int index) {
        return filename + "_Video_" + index + ".png";
    }

    /**
     * Gets selected SAMM object file path.
     * @return file path of SAMM object.
     */
    public String getSelectedPath() {
        return selectedPath;
    }

    /**
     * Gets SDK version.
     * @return SDK version.
     */
    public static String getSdkVersionString() {
        // With the defaults this gives "SAMM Sample Application 1.0 SDK", since minorVersion is 0.
        // With a null suffix the last part is dropped.
        if (sdkSuffix != null) {
            return String.format("%s %d.%d %s", appName, majorVersion, minorVersion, sdkSuffix);
        }
        return String.format("%s %d.%d", appName, majorVersion, minorVersion);
    }

    /**
     * Gets application name.
     * @return application name.
     */
    public static String getAppName() {
        return appName;
    }

    /**
     * Gets major version.
     * @return major version.
     */
    public static int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Gets minor version.
     * @return minor version.
     */
    public static int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Gets additional string of version.
     * @return additional string of version.
     */
    public static String getSdkSuffix() {
        return sdkSuffix;
    }

    /**
     * Gets application information.
     * @return application name and version.
     */
    public String getAppInfo() {
        // Without a title, the version and tag are ignored.
        if (appTitle == null) {
            return "Unknown App";
        }

        if (appTag != null) {
            return String.format("%s %d.%d %s", appTitle, appMajor, appMinor, appTag);
        } else {
            return String.format("%s %d.%d", appTitle, appMajor, appMinor);
        }
    }

    /**
     * Gets title name of application.
     * @return title name.
     */
    public String getAppTitle() {
        return appTitle;
    }

    /**
     * Gets major version of application.
     * @return major version.
     */
    public int getAppMajor() {
        return appMajor;
    }

    /**
     * Gets minor version of application.
     * @return minor version.
     */
    public int getAppMinor() {
        return appMinor;
    }

    /**
     * Gets tag of application.
     * @return application tag.
     */
    public String getAppTag() {
        return appTag;
    }

    /**
     * Gets build of application.
     * @return build string.
     */
    public String getAppBuild() {
        return appBuild;
    }

    /**
     * Gets revision of application.
     * @return Gets revision.
     */
    public String getAppRevision() {
        return appRevision;
    }

    /**
     * Gets channel of application.
     * @return channel string.
     */
    public String getAppChannel() {
        return appChannel;
    }

    /**
     * Gets author image.
     * @return author image, or null if there is none.
     */
    public Bitmap getAuthorImage() {
        // The image is read from disk on every call, and only when hasPreview is set.
        if (hasPreview == true) {
            return ImageUtil.loadBitmap(authorImagePath, null, true);
        }
        return null;
    }

    /**
     * Gets last modification time.
     * @return last modification time.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Gets frame count.
     * @return frame count.
     */
    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Gets last file.
     * @return last file.
     */
    public String getLastFile() {
        return lastFile;
    }

    /**
     * Gets drawn object count.
     * @return drawn object count.
     */
    public int getObjectCount() {
        return objectCount;
    }

    /**
     * Gets drawn bitmap count.
     * @return drawn bitmap count.
     */
    public int getBitmapCount() {
        return bitmapCount;
    }

    /**
     * Gets library tag.
     * @return library tag.
     */
    public String[] getLibraryTags() {
        // Returns a copy of the stored array, or null when the key was never stored.
        return settings.getStringArray("SAMM___LIBRARY___TAG___KEY", (String[]) null);
    }

    public class PageSlot {

        public PageSlot() {
        }
    }

}
