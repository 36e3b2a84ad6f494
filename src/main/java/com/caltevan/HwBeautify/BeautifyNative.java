/*
 * Static wrapper over the CBJni native library for the handwriting beautifier: it initialises the
 * engine, loads pdb data, sets the canvas size, style, style detail and slant, and beautifies
 * strokes into contour data. It keeps one flag recording whether native initialisation succeeded,
 * which callers check to avoid initialising twice. Each wrapper passes its arguments straight to a
 * native method, and cbBeautifyStrokes casts the native result to ReturnInfo.
 */
package com.caltevan.HwBeautify;

import android.util.Log;

/************************************************************************
// 类    名: BeautifyNative
// 功    能:
//
// 备    注:
************************************************************************/
public class BeautifyNative
{
    static
    {
        try
        {
            // A load failure is only logged, so the class still loads; any later native call then
            // throws UnsatisfiedLinkError.
            System.loadLibrary("CBJni");
        }
        catch (UnsatisfiedLinkError ule)
        {
            Log.e("CB::BeautifyNative",
                    "WARNING: Could not load libjni_secime natives");
        }
        // Static initialisers run in textual order, so the field initialiser below runs after this
        // block and also leaves the flag false.
        nFlag = false;
    }
    
    private static boolean nFlag = false;
    
    /**
     * True only after a native init call has returned 0.
     */
    public static boolean cbIsEngineinitialized()
    {
        return nFlag;
    }
    
    /*****************************************************************
    // 函数名: cbInitEngine
    // 功  能: 初始化引擎
    //
    // 备  注:
    *****************************************************************/
    public static int cbInitEngine()
    {
        int initFlag = nativeCBInitEngine();
        // A non-zero return leaves the flag as it was, so an earlier success is not cleared.
        if (initFlag == 0)
        {
            nFlag = true;
        }
        return initFlag;
    }
    
    /*****************************************************************
    // 函数名: cbLoadPDB
    // 功  能: 加载各个模块
    //
    // 备  注:
    *****************************************************************/
    public static int cbLoadPDB(int lenBytePBD, byte[] bytePdb)
    {
        return nativeCBLoadPDB(lenBytePBD, bytePdb);
    }
    
    /*****************************************************************
    // 函数名: cbSetRect
    // 功  能: 设置cb手写的画布大小
    //
    // 备  注:
    *****************************************************************/
    public static int cbSetRect(int width, int height, int densityDpi)
    {
        return nativeCBSetCbRect(width, height, densityDpi);
    }
    
    /*****************************************************************
    // 函数名: cbSetStyle
    // 功  能: 设置风格值
    //
    // 备  注:
    *****************************************************************/
    public static int cbSetStyle(int style)
    {
        return nativeCBSetStyle(style);
    }
    
    /*****************************************************************
    // 函数名: cbSetStyleParam
    // 功  能: 设置风格的细节值
    //
    // 备  注:
    *****************************************************************/
    public static int cbSetStyleParam(int styleChoice, int styleValue)
    {
        return nativeCBSetStyleParam(styleChoice, styleValue);
    }
    
    public static int cbSetSlantValue(int slantValue)
    {
        return nativeCBSetSlantValue(slantValue);
    }
    
    /*****************************************************************
    // 函数名: cbBeautifyStrokes
    // 功  能: 美化
    //
    // 备  注:
    *****************************************************************/
    public static synchronized ReturnInfo cbBeautifyStrokes(int[] yourPts,
            int numPts, int[] yourContour, int maxNumContour)
    {
        // Synchronized on the class so only one beautify call runs at a time; a null result passes
        // through the cast unchanged.
        return (ReturnInfo)nativeCBBeautifyStrokes(yourPts, numPts,
                yourContour, maxNumContour);
    }
    
    static native int nativeCBInitEngine();
    
    static native int nativeCBLoadPDB(int lenBytePDB, byte[] bytePdb);
    
    static native int nativeCBSetStyle(int value);
    
    static native int nativeCBSetStyleParam(int no, int value);
    
    static native int nativeCBSetSlantValue(int value);
    
    static native int nativeCBSetCbRect(int width, int height, int densityDpi);
    
    static native Object nativeCBBeautifyStrokes(int[] yourPts, int numPts,
            int[] yourContour, int maxNumContour);
            
}
