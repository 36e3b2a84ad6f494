/*
 * Beautifies handwriting strokes through the native engine and turns the engine's contour output
 * into android Paths. A constructor starts a background thread that initialises the engine, loads
 * the ChnTrial.pdb data from the app assets or from the classpath, then passes the canvas size to
 * the engine. createHTHPathFromPointArray sends interleaved x,y stroke points to the engine and
 * hands the filled contour buffer to getPathFromContourData. The static context and the static
 * CANVAS_WIDTH and CANVAS_HEIGHT are shared by all instances and must be set before initialisation
 * runs, because the thread reads them then.
 */
package com.caltevan.HwBeautify;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/************************************************************************
// 类    名: BeautifyManager
// 功    能:
//
// 备    注: CANVAS_WIDTH CANVAS_HEIGHT 画布宽高
************************************************************************/
public class BeautifyManager
{
	private static Context context;
    
    public static int CANVAS_WIDTH;
    public static int CANVAS_HEIGHT;
    /**
     * This constructor does not check whether the engine is already initialised and uses whatever
     * context an earlier constructor stored; with no context, the resulting exception is swallowed
     * by the catch.
     */
    public BeautifyManager(){
    	new Thread(new Runnable() {
    		public void run() {
    			try {
    				initEngineAndLoadPdb();//初始化美化引擎
    			} catch (Exception e) {
    			}
    		}
    	}).start();
	}
	public BeautifyManager(Context con){
		context = con;
		new Thread(new Runnable() {
    		public void run() {
    			try {
    				// Holding the class lock, which is also the lock of the static synchronized
    				// init method, makes the check and the init one step, so two managers created
    				// at once initialise the engine only once.
    				synchronized (BeautifyManager.class) {
    					if (!BeautifyNative.cbIsEngineinitialized()){
    						initEngineAndLoadPdb();
    					}
    				}
    			} catch (Exception e) {
    			}
    		}
    	}).start();
	}
    /******************************************************
     * 功 能: 用传进来的点集数组进行美化,生成美化后的路径 
     * 输 入: 需要美化的点集数组
     * 输 出: 美化后的路径 
     *
     ******************************************************/
    public synchronized Path createHTHPathFromPointArray(int[] pointArray)
    {
    	Path path = new Path();
    	// The input interleaves coordinates, so 6 ints give 3 points.
    	int pointNum = pointArray.length / 2;
    	int resultValue = -1;
    	int contourNum = -1;
    	int cBOutLen = 65536;
    	int[] cBContour = new int[cBOutLen];
    	new StringBuilder("[createHandwritePathFromPointArray] pointNum is=")
    			.append(pointNum);
    	if (pointNum == 0)
    	{
    		return path;
    	}
    	ReturnInfo info = BeautifyNative.cbBeautifyStrokes(pointArray,
							pointNum, cBContour, cBOutLen);
    	if(info!=null)
    	{
    		resultValue=info.resultValue;
    		new StringBuilder("[createHTHPathFromPointArray]resultValue = ").append(resultValue);
    		contourNum=info.contourNum;
    		new StringBuilder("[createHTHPathFromPointArray]contourNum = ").append(contourNum);
    	}
    	// If the engine returned no info, resultValue stays -1 and the empty path is returned.
    	if (resultValue == 0)
    	{
    		path = getPathFromContourData(cBContour, contourNum);
    		return path;
    	}
    	return path;
    }
    
    /**********************************************************
     * 功	   能: 由轮廓点数据生成路径
     * 输 	   入: 轮廓点的数组，轮廓点的个数
     * 输       出:  
     * 备       注:  
     * 
     *********************************************************/
    public Path getPathFromContourData(int[] contourData, int contourPointsNum)
    {
    	new StringBuilder("[getPathFromContourData] contourPointsNum="
    			).append(contourPointsNum);
    	// The same count sizes this scratch array and bounds the int index into contourData below.
    	Point[] contourPoints = new Point[contourPointsNum];
    	for (int i = 0; i < contourPointsNum; i++)
    	{
    		contourPoints[i] = new Point(0, 0);
    	}
    	Path path = new Path();
    	path.rewind();
    	BasicBezier bezier;
    	int doLoop = 1;
    	int index = 0;
    	// Data is read as x,y pairs: (65535,0) closes the current contour and (65535,65535) or the
    	// end of the data stops everything. For example,
    	// 10,20,30,40,50,60,70,80,65535,0,65535,65535 with count 12 gives one contour:
    	// moveTo(10,20), then cubicTo through the three following points. Points gathered after
    	// the last (65535,0) are never drawn.
    	while (doLoop != 0)
    	{
    		int i = 0;
    		bezier = new BasicBezier();
    		while (true)
    		{
    			// (65535, 65535) 或数据结束表示全部轮廓结束
    			if ((index + 1) >= contourPointsNum
    					|| (contourData[index] == 65535 && contourData[index + 1] == 65535))
    			{
    				doLoop = 0;
    				break;
    			}
    			// (65535, 0) 表示一个轮廓结束
    			if (contourData[index] == 65535 && contourData[index + 1] == 0)
    			{
    				bezier.clearPath();
    				bezier.setBezierContour(contourPoints, i);
    				
    				path.addPath(bezier.getPath());
    				index += 2;
    				break;
    			}
    			// The scratch points are reused, and i restarts at 0 for each contour.
    			contourPoints[i].set(contourData[index], contourData[index + 1]);
    			i++;
    			
    			index += 2;
    		}
    	}
    	return path;
    }
    
    /**********************************************************
     * 方法功能：将inputStream 转换成byte[].
     * @param inputStream
     * @param length byte长度.
     * @return byte[].
     *********************************************************/
    public static byte[] getByteFromInputStream(InputStream inputStream,
    		int length) 
	{
		// Allocates first, then keeps reading until the buffer is full or the stream ends. A short
		// stream leaves trailing zeros, and a read error returns the partly filled buffer.
		byte buffer[] = new byte[length];
		if (inputStream == null) {
			return null;
		}
		try {
			int offset = 0;
			int count;
			while (offset < buffer.length
					&& (count = inputStream.read(buffer, offset, buffer.length - offset)) != -1) {
				offset += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is always closed here, so callers must not use it afterwards.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		new StringBuilder("[getByteFromInputStream] byte lenght:").append(length);
		return buffer;
	}
    /*初始化美化引擎并导入pdb数据*/
	private static synchronized void initEngineAndLoadPdb() {
		BeautifyNative.cbInitEngine();

		AssetManager am = context.getAssets();
		InputStream in = null;
		try {
			in = (AssetManager.AssetInputStream) am.open("ChnTrial.pdb");
			// The stream's available() count is taken as the full data length.
			byte[] bytePdb = getByteFromInputStream(in, in.available());//pdb字库的长度
			BeautifyNative.cbLoadPDB(bytePdb.length, bytePdb);
		} catch (Exception e) {
			// The classpath fallback is tried only when the asset could not be opened; a failure
			// after opening skips it.
			if (null == in) {
				URL url_res = BeautifyManager.class.getResource("/resource/ChnTrial.pdb");
				try {
					if (url_res != null) {
						in = url_res.openStream();
						byte[] bytePdb = getByteFromInputStream(in, in.available());
						BeautifyNative.cbLoadPDB(bytePdb.length, bytePdb);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		DisplayMetrics dm = new DisplayMetrics();
		int canvasWidth = BeautifyManager.CANVAS_WIDTH;
		int canvasHeight = BeautifyManager.CANVAS_HEIGHT;
		// Converts dots per inch to dots per centimetre, so 480 dpi gives 188; the canvas size is
		// sent even if no pdb data was loaded.
		int densityDpi = (int) (context.getResources().getDisplayMetrics().densityDpi/2.54f);
		BeautifyNative.cbSetRect(canvasWidth, canvasHeight, densityDpi);
	} 
}
