/*
 * Decides whether the device has a usable stylus and whether pen input is switched on. Detection
 * combines Build string matches for specific models, two vendor libraries, a sysfs check and a
 * process-wide flag set by newPenDetected; each detector first logs the Build fields. Preference
 * methods read or write the pen-mode keys in AppContext.mPreferences, and newPenDetected and
 * penDeleted keep the flag and the stored pen mode in step. The flag lives only in memory, while
 * the pen-mode preference is committed and survives restarts.
 */
package com.evberel.helper;

import android.content.SharedPreferences;
import android.os.Build;

import com.htc.pen.compat.PenEvent;
import com.samsung.sdraw.SDrawLibrary;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.Locale;

public final class PenDeviceDetector {
    /**
     * Set when a pen is reported at runtime on an otherwise undetected device; it makes
     * isDeviceWithPen true even when no model check matches.
     */
    private static boolean mHasPen = false;

    private static void logDeviceInformationForMethod(String methodName) {
        SIGNificantLog.d("PenDeviceDetector: " + methodName + ", manufacturer: " + Build.MANUFACTURER + ", brand: " + Build.BRAND +
                ", model: " + Build.MODEL + ", device: " + Build.DEVICE + ", hardware: " + Build.HARDWARE + ", product: " + Build.PRODUCT +
                ", type: " + Build.TYPE);
    }

    public static boolean isFlyer() {
        logDeviceInformationForMethod("isFlyer");
        return PenEvent.hasPenEvent(AppContext.mCurrentActivity);
    }

    public static boolean isThinkPad() {
        logDeviceInformationForMethod("isThinkPad");
        return Build.MODEL.equalsIgnoreCase("ThinkPad Tablet") &&
                (Build.MANUFACTURER.equalsIgnoreCase("LENOVO") || Build.BRAND.equalsIgnoreCase("Lenovo")) &&
                Build.PRODUCT.equalsIgnoreCase("ThinkPadTablet");
    }

    public static boolean isQualcommSnapdragonTablet() {
        logDeviceInformationForMethod("isQualcommSnapdragonTablet");
        // Fields are uppercased and then compared ignoring case, so letter case never matters. A
        // matching chipset model, brand and product trio, either board code, or a model name
        // containing the slate name gives true.
        String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
        String brand = Build.BRAND.toUpperCase(Locale.ENGLISH);
        String product = Build.PRODUCT.toUpperCase(Locale.ENGLISH);
        String board = Build.BOARD.toUpperCase(Locale.ENGLISH);
        boolean motionEventDevice = false;
        boolean isHpProSlate = false;
        if (model.equalsIgnoreCase("MSM8974") && brand.equalsIgnoreCase("QCOM") && product.equalsIgnoreCase("MSM8974")) {
            motionEventDevice = true;
        } else if (board.equalsIgnoreCase("K4M17UT") || board.equalsIgnoreCase("K4M16UT") || model.contains("HP PRO SLATE")) {
            isHpProSlate = true;
        }
        SIGNificantLog.d("PenDeviceDetector, isQualcommSnapdragonTablet: " + ((isHpProSlate || motionEventDevice) ? true : false));
        return (isHpProSlate || motionEventDevice);
    }

    public static boolean isHuaweiMediaPadM2() {
        logDeviceInformationForMethod("isHuaweiMediaPadM2");
        return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.toUpperCase(Locale.ENGLISH).contains("M2-A01");
    }

    public static boolean isHuaweiMediaPadM5Pro() {
        logDeviceInformationForMethod("isHuaweiMediaPadM5Pro");
        return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.toUpperCase(Locale.ENGLISH).contains("CMR-AL19");
    }

    public static boolean isGalaxyNote() {
        logDeviceInformationForMethod("isGalaxyNote");
        boolean isSPen = SDrawLibrary.isSupportedModel();
        // the sdraw lib may report an s-pen although the device has none
        if (isSPen) {
            try {
                // The thrown Exception sends a missing sec_epen directory into the same catch that
                // handles a failing check, and both clear the result.
                if (!new File("/sys/class/sec/sec_epen").isDirectory()) {
                    throw new Exception();
                }
            } catch (Exception ex) {
                SIGNificantLog.d("PenDeviceDetector, isGalaxyNote, s-pen wurde zwar als true reported, aber das stimmt nicht. es handelt sich um ein "
                        + Build.MODEL);
                isSPen = false;
            }
        }
        // emulators never have an s-pen
        if (Emulator.DeviceIsEmulator()) {
            SIGNificantLog.d("PenDeviceDetector, isGalaxyNote, habe emulator erkannt. stelle mIsSPen auf false zur\u00fcck!");
            isSPen = false;
        }

        return isSPen;
    }

    public static boolean isZStylusSupportedDevice() {
        logDeviceInformationForMethod("isZStylusSupportedDevice");
        // Considered only when the finger_allowed_to_sign resource default is false and the
        // manufacturer or brand matches; then one of five fixed model codes gives true.
        if (!AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) &&
                ((Build.MANUFACTURER.equalsIgnoreCase("asus")) || Build.BRAND.equalsIgnoreCase("asus"))) {
            if (Build.MODEL.equalsIgnoreCase("P023") ||
                    Build.MODEL.equalsIgnoreCase("P01MA") ||
                    Build.MODEL.equalsIgnoreCase("P021") ||
                    Build.MODEL.equalsIgnoreCase("P01T_1") ||
                    Build.MODEL.equalsIgnoreCase("P027"))
            {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The stored pen-mode preference, defaulting to the resource value, is read only on a device
     * detected as having a pen; otherwise the result is false.
     */
    public static boolean isPenEnabledInPrefs() {
        boolean hasPen = false;

        if (isDeviceWithPen()) {
            hasPen = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode),
                    AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode));
        }

        return hasPen;
    }

    /**
     * Checks run left to right and stop at the first true, so the in-memory flag is tested before
     * any logging detector. isDeviceWithKnownPen is the same chain without the flag.
     */
    public static boolean isDeviceWithPen() {
        return (mHasPen || isGalaxyNote() || isThinkPad() || isFlyer() || isQualcommSnapdragonTablet() || isHuaweiMediaPadM2() || isHuaweiMediaPadM5Pro() || isZStylusSupportedDevice());
    }

    public static boolean isDeviceWithKnownPen() {
        return (isGalaxyNote() || isThinkPad() || isFlyer() || isQualcommSnapdragonTablet() || isHuaweiMediaPadM2() || isHuaweiMediaPadM5Pro() || isZStylusSupportedDevice());
    }

    public static boolean isRenreriaPenEnabledInPrefs() {
        return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_renreria_penmode),
                AppContext.mResources.getBoolean(R.bool.pref_default_use_renreria_penmode));
    }

    public static boolean isPenModeActive() {
        // Reads the same key as isPenEnabledInPrefs but defaults to false and skips any device
        // check.
        return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
    }

    public static boolean isAnyPenActiveAndSupported() {
        // && binds before ||, so the Renreria preference or the raw pen-mode preference alone returns
        // true. isPenEnabledInPrefs repeats the device detection.
        return (isDeviceWithPen() && isPenEnabledInPrefs() ||
                isRenreriaPenEnabledInPrefs() ||
                isPenModeActive());
    }

    public static void newPenDetected() {
        // Only a pen on a device not already detected sets the flag and stores pen mode on. A
        // repeated report changes nothing because isDeviceWithPen is then true.
        if (mHasPen == false && isDeviceWithPen() == false) {
            mHasPen = true;

            updatePenMode(true);
        }
    }

    /**
     * Clears the flag and stores pen mode off unconditionally, including on devices with a
     * detected built-in pen.
     */
    public static void penDeleted() {
        mHasPen = false;

        updatePenMode(false);
    }

    public static boolean isNewPenDetected() {
        return mHasPen;
    }

    private static void updatePenMode(boolean penMode) {
        SharedPreferences.Editor edit = AppContext.mPreferences.edit();
        edit.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), penMode);
        edit.commit();
    }

    public static void updateAskPenAsDefault(boolean askPenAsDefault) {
        SharedPreferences.Editor edit = AppContext.mPreferences.edit();
        edit.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), askPenAsDefault);
        edit.commit();
    }

    public static boolean isAskPenAsDefaultSet() {
        // Defaults to true until updateAskPenAsDefault has stored a value.
        return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), true);
    }
}
