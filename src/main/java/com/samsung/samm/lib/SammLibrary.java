/*
 * Wraps a SammDocument engine behind the SammApi interface. The constructor runs initialize, which
 * checks the device and canvas size, builds the engine with a temporary folder derived from the
 * save folder, pushes the canvas size into it and optionally clears temporary files. Most instance
 * methods then forward to one engine getter or setter after isEngineReady, returning null, 0, -1
 * or false when no engine exists. The initialized flag, exposed by isLoaded, turns true only when
 * every initialize step succeeds, while the engine field can be set even when a later step fails.
 */
package com.samsung.samm.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.samsung.samm.common.SOptionSAMM;
import com.samsung.samm.lib.ams.SammDocument;

public class SammLibrary implements SammApi {
    public static String getVersionName() {
        return "1.7";
    }
    /**
     * Reported by isLoaded; it is reset at the start of initialize so a failed call never leaves
     * it true from an earlier one.
     */
    private boolean initialized = false;

    private String tempFolderPath = null;
    protected SammDocument engine = null;

    /**
     * Created only after the canvas size is applied, so it stays null if initialize fails before
     * that point.
     */
    private SOptionSAMM options = null;
    private boolean keepTemp = true;
    private boolean keepSaveFolder = true;

    public interface OnSammDataListener {
    }

    public SammLibrary(Context context, int canvasWidth, int canvasHeight, boolean keepTemp,
            boolean keepSaveFolder, String saveFolderPath) {
        new OnSammDataListener() {
        };
        initialize(context, canvasWidth, canvasHeight, keepTemp, keepSaveFolder, saveFolderPath,
                true);
    }

    boolean initialize(Context context, int canvasWidth, int canvasHeight, boolean mustKeepTemp,
            boolean mustKeepSaveFolder, String saveFolderPath, boolean cleanupTemp) {

        initialized = false;
        // The device check comes first, so on a rejected device the engine is never created and
        // every forwarding method takes its fallback result.
        if (!isSamsungDevice()) {
            return false;
        }

        if ((context == null) || (canvasWidth <= 0) || (canvasHeight <= 0)) {
            Log.e("SAMMLibrary", "Error on create SAMMLibrary");
            return false;
        }

        // A null save folder passes a null temp path to the engine; otherwise the subfolder name
        // is appended, so "/sdcard/notes" becomes "/sdcard/notes/SPenSDKTemp/".
        if (saveFolderPath == null) {
            this.tempFolderPath = null;
        } else {
            this.tempFolderPath = (saveFolderPath + "/SPenSDKTemp/");
        }
        this.keepTemp = mustKeepTemp;
        this.keepSaveFolder = mustKeepSaveFolder;
        // The engine must exist before applyCanvasSize, which refuses to run when isEngineReady
        // fails.
        this.engine = new SammDocument(context, this.tempFolderPath, this.keepTemp,
                this.keepSaveFolder);
        if (!applyCanvasSize(canvasWidth, canvasHeight)) {
            return false;
        }
        this.options = new SOptionSAMM();
        // Cleanup runs only when cleanupTemp is set, which the public constructor always passes as
        // true; a cleanup failure returns false with the engine and options already assigned.
        if (cleanupTemp && !this.engine.cleanupTempFiles()) {
            Log.e("SAMMLibrary", "Error on cleanTempSaveFolderWithTimeLimit");
            return false;
        }
        initialized = true;
        return true;
    }

    @Override
    public boolean isLoaded() {
        return initialized;
    }

    private boolean isEngineReady() {
        if (this.engine == null) {
            Log.e("SAMMLibrary", "SAMM Library is null. Library was not created successfully.");
            return false;
        }
        return true;
    }

    /**
     * Width goes to setViewMode and height to setViewState; the size is checked again here so the
     * engine never receives a zero or negative dimension from any caller.
     */
    boolean applyCanvasSize(int canvasWidth, int canvasHeight) {

        if (!isEngineReady())
            return false;

        if ((canvasWidth <= 0) || (canvasHeight <= 0)) {
            Log.e("SAMMLibrary", "Invalid Canvas Resolution : width =" + canvasWidth + ", height="
                    + canvasHeight);
            return false;
        }

        this.engine.setViewMode(canvasWidth);
        this.engine.setViewState(canvasHeight);
        return true;
    }

    /**
     * Emulator builds whose model is "google_sdk" or "sdk" pass without a vendor check. Otherwise
     * the brand or the manufacturer must match the vendor name ignoring case, and a null brand or
     * manufacturer fails.
     */
    boolean isSamsungDevice() {
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;

        if ((model.compareToIgnoreCase("google_sdk") == 0)
                || (model.compareToIgnoreCase("sdk") == 0)) {
            return true;
        } else if ((brand != null) && (manufacturer != null)) {
            if ((brand.compareToIgnoreCase("Samsung") == 0)
                    || (manufacturer.compareToIgnoreCase("Samsung") == 0)) {
                return true;
            }
            Log.e("SAMMLibrary", "Device(" + device + "), Model(" + model + "), Brand(" + brand
                            + "), Manufacturer(" + manufacturer + ") is not a Saumsung device."
            );
        } else {
            Log.e("SAMMLibrary", "Unknown Brand/Manufacturer Device");
        }
        return false;
    }

    /**
     * Returns the instance made in initialize without an engine check, so it can be null after a
     * failed setup.
     */
    @Override
    public SOptionSAMM getOptions() {
        return this.options;
    }

    /**
     * These static getters call SammDocument statics directly and so work before any instance
     * exists.
     */
    public static String getEngineName() {
        return SammDocument.getSdkVersionString();
    }

    public static String getEngineVersion() {
        return SammDocument.getAppName();
    }

    public static int getEngineCode() {
        return SammDocument.getMajorVersion();
    }

    public static int getEngineLevel() {
        return SammDocument.getMinorVersion();
    }

    public static String getEngineBuild() {
        return SammDocument.getSdkSuffix();
    }

    /**
     * Each getter from here forwards to one engine method, often under a different name; this code
     * fixes the pairing, so for example getFileName returns getAppInfo.
     */
    @Override
    public String getFileName() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getAppInfo();
    }

    @Override
    public String getSourcePath() {
        if (!isEngineReady())
            return null;
        return this.engine.getAppTitle();
    }

    @Override
    public int getAuthor() {
        if (!isEngineReady()) {
            return 0;
        }
        return this.engine.getAppMajor();
    }

    @Override
    public int getDescription() {
        if (!isEngineReady()) {
            return 0;
        }
        return this.engine.getAppMinor();
    }

    @Override
    public String getStorePath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getAppTag();
    }

    @Override
    public String getThumbnailPath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getSelectedPath();
    }

    @Override
    public String getPreviewPath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getThumbnailPath();
    }

    @Override
    public String getDataPath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getPreviewPath();
    }

    @Override
    public String getSaveFolderPath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getStorePath();
    }

    @Override
    public Bitmap getThumbnail() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getAuthorImage();
    }

    @Override
    public long getByteSize() {
        if (!isEngineReady()) {
            return 0L;
        }
        return this.engine.getLastModified();
    }

    @Override
    public String getMimeType() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getLastFile();
    }

    @Override
    public int getPageCount() {
        if (!isEngineReady()) {
            return 0;
        }
        return this.engine.getObjectCount();
    }

    @Override
    public int getPageIndex() {
        if (!isEngineReady()) {
            return 0;
        }
        return this.engine.getBitmapCount();
    }

    @Override
    public String[] getPageNames() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getLibraryTags();
    }

    @Override
    public int getLayerCount() {
        if (!isEngineReady()) {
            return 0;
        }
        return this.engine.getFrameCount();
    }

    /**
     * Returns true whenever the engine exists; the mode value is passed to setBgColor without a
     * range check.
     */
    @Override
    public boolean setMode(int mode) {
        if (!isEngineReady()) {
            return false;
        }
        this.engine.setBgColor(mode);
        return true;
    }

    @Override
    public int getStatus() {
        if (!isEngineReady()) {
            return 0;
        }
        return this.engine.getBgColor();
    }

    /**
     * Yields an index only when getBgType is 2, by subtracting 100 from getBgStatus and keeping
     * results from 0 to 155. A status of 103 gives 3, while 99 gives -1 and 256 gives 156, and
     * both of those are returned as -1.
     */
    @Override
    public int getStyleIndex() {
        if (!isEngineReady()) {
            return -1;
        }
        if (this.engine.getBgType() != 2) {
            return -1;
        }
        int tempIndex = this.engine.getBgStatus() - 100;
        if ((tempIndex < 0) || (tempIndex > 155)) {
            return -1;
        }
        return tempIndex;
    }

    @Override
    public String getTitleBgPath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getBgPath();
    }

    @Override
    public String getBgImagePath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getBgImagePath();
    }

    @Override
    public String getClearImagePath() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getClearImagePath();
    }

    /**
     * Same scheme as getStyleIndex, but gated on getStorageState being 1 and using getStorageSize,
     * so a size of 100 gives 0.
     */
    @Override
    public int getPenIndex() {
        if (!isEngineReady()) {
            return -1;
        }
        if (this.engine.getStorageState() != 1) {
            return -1;
        }
        int tempIndex = this.engine.getStorageSize() - 100;
        if ((tempIndex < 0) || (tempIndex > 155)) {
            return -1;
        }
        return tempIndex;
    }

    @Override
    public String getTag() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getStoragePath();
    }

    @Override
    public int getStrokeCount() {
        if (!isEngineReady()) {
            return 0;
        }
        return this.engine.getTempFileCount();
    }

    @Override
    public void setOnSammDataListener(OnSammDataListener dataListener) {
        if (dataListener == null) {
            Log.e("SAMMLibrary", "Failed setOnSAMMDataListener!");
        }
    }

    /**
     * These three return null or 0 when no engine was created by initialize.
     */
    @Override
    public String getEngineInfo() {
        if (!isEngineReady()) {
            return null;
        }
        return this.engine.getEmbedPath();
    }

    @Override
    public int getRevision() {
        if (!isEngineReady()) {
            return 0;
        }
        // Reads getViewMode, the engine method that applyCanvasSize fed the canvas width.
        return this.engine.getViewMode();
    }

    @Override
    public int getRevisionCode() {
        if (!isEngineReady()) {
            return 0;
        }
        // Reads getViewState, the engine method that received the canvas height in
        // applyCanvasSize.
        return this.engine.getViewState();
    }
}
