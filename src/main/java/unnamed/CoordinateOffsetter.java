/*
 * Corrects touch coordinates with a per-device, per-hand offset, all held in static state shared
 * by every caller. configure resets the transforms and then sets view, handedness, device name and
 * mode. updateOffsets then picks offsetX and offsetY from the tables. onMotionEvent replaces the
 * transforms with ones built from the latest event. adjustPoint maps a point forward, adds the
 * offsets, maps it back and clamps each offset axis to the bounds.
 */
package unnamed;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class CoordinateOffsetter {
    /**
     * Each array holds one value per handedness 0, 1 and 2. A device must be present in all four
     * maps, because setDevice checks only altXOffsets while updateOffsets indexes whichever pair
     * the mode selects.
     */
    static HashMap altXOffsets = new HashMap<String, Float[]>() ;
    static HashMap altYOffsets = new HashMap<String, Float[]>();
    static HashMap xOffsets = new HashMap<String, Float[]>();
    static HashMap yOffsets = new HashMap<String, Float[]>();

    static MotionEvent lastEvent;

    private static float offsetX;
    private static float offsetY;

    private static int maxX;
    private static int maxY;

    private static int handedness;

    private static View view;
    private static String deviceName = "default";

    private static int offsetMode = 0;

    private static CoordinateTransform mapper;
    private static CoordinateTransform deviceMapper;

    private static boolean calibrated = false;

    static {
        // per-device offsets, indexed by handedness
        xOffsets.put("default", new Float[]{ 0.0f, 0.0f, 0.0f});
        xOffsets.put("hammerhead", new Float[]{ -25f, -25f, 24.5f});
        xOffsets.put("razor", new Float[]{-18.96f, -18.96f, 15.92f});
        xOffsets.put("mondrianwifiue", new Float[]{22.68f, 22.68f, 6.34f});
        xOffsets.put("matissewifiue", new Float[]{1.64f, 1.64f, 2.71f});
        xOffsets.put("rubensltexx", new Float[]{-0.0f, 0.0f, 1.66f});

        yOffsets.put("default", new Float[]{ 0.0f, 0.0f, 0.0f});
        yOffsets.put("hammerhead", new Float[]{ 0.0f, 0.0f, 0.0f});
        yOffsets.put("razor", new Float[]{0.0f, 0.0f, 0.0f});
        yOffsets.put("mondrianwifiue", new Float[]{0.0f, 0.0f, 0.0f});
        yOffsets.put("matissewifiue", new Float[]{0.0f, 0.0f, 0.0f});
        yOffsets.put("rubensltexx", new Float[]{0.0f, 0.0f, 0.0f});


        altXOffsets.put("default", new Float[]{ 0.0f, 0.0f, 0.0f});
        altXOffsets.put("hammerhead", new Float[]{ -23.26f, -23.26f, 5.71f});
        altXOffsets.put("razor", new Float[]{-19.25f, -19.25f, 7.79f});
        altXOffsets.put("mondrianwifiue", new Float[]{-17.58f, -17.58f, 9.44f});
        altXOffsets.put("matissewifiue", new Float[]{-9.67f, -9.67f, 1.71f});
        altXOffsets.put("rubensltexx", new Float[]{-10.33f, -10.33f, 14.66f});

        altYOffsets.put("default", new Float[]{ 0.0f, 0.0f, 0.0f});
        altYOffsets.put("hammerhead", new Float[]{ 0.0f, 0.0f, 0.0f});
        altYOffsets.put("razor", new Float[]{0.0f, 0.0f, 0.0f});
        altYOffsets.put("mondrianwifiue", new Float[]{0.0f, 0.0f, 0.0f});
        altYOffsets.put("matissewifiue", new Float[]{0.0f, 0.0f, 0.0f});
        altYOffsets.put("rubensltexx", new Float[]{0.0f, 0.0f, 0.0f});
    }


    /**
     * Requires configure first, since mapper and deviceMapper start null. Clamping to 0..maxX or
     * 0..maxY applies only on an axis whose offset is non-zero, so in mode 0 points pass through
     * unclamped. For example, with offsetX 7.79 and maxX 1080, a mapped x of 1090 becomes 1080 and
     * -3 becomes 0.
     */
    public static PointF adjustPoint(PointF p) {
        PointF cal = mapper.mapPoint(p);
        cal = new PointF(cal.x + offsetX, cal.y + offsetY);

        PointF out =  CoordinateOffsetter.deviceMapper.mapPoint(cal);
        if(offsetX!=0) {
            if (out.x > maxX) {
                Log.e("CoordinateOfsetter", "over shot " + (out.x - maxX) + " maxX:" + maxX);
                out.x = maxX;
            }
            if ( out.x < 0 ) {
                out.x = 0;
            }
        }

        if(offsetY!=0) {
            if (out.y > maxY) {
                Log.e("CoordinateOfsetter", "over shot " + (out.y - maxX) + " maxX:" + maxY);
                out.y = maxY;
            }
            if ( out.y < 0 ) {
                out.y =0 ;
            }
        }

        return out;
    }

    /**
     * Stores the hand and recomputes the offsets; updateOffsets resets a value outside 0..2 to 0.
     */
    public static void setHandedness(int hand) {
        if ( hand != handedness ) {
            updateOffsets();
        }
        handedness = hand;
        updateOffsets();
    }

    /**
     * Both bounds start at 0, so before this is called any point on an axis with a non-zero offset
     * clamps to 0.
     */
    public static void setBounds(int width, int height) {
        maxX = width;
        maxY = height;
    }

    /**
     * Installs m as the forward transform and its inverse as deviceMapper; if inverse throws
     * EventException, deviceMapper keeps its earlier value.
     */
    private static void setMappers(CoordinateTransform m ) {
        view.getWidth();
        view.getHeight();

        mapper = m;
        m.matrix.toString();

        try {
           deviceMapper  = mapper.inverse();
        }
        catch(EventException e) {
            e.printStackTrace();
        }

    }


    /**
     * Rebuilds the transforms only when a view is set, so adjustPoint follows the geometry of the
     * latest event.
     */
    public static void onMotionEvent(MotionEvent event) {
        lastEvent = event;
        if ( view != null ) {
            setMappers( new CoordinateTransform(event,view) );
        }
    }

    public static void setView( View v) {
        view = v;
        lastEvent = null;
        if ( view == null) {
            Log.e("CoordinateOfsetter","view is null");
            return;
        }
        view.getWidth();
        view.getHeight();

    }

    /**
     * Unknown names fall back to "default", whose offsets are all zero.
     */
    private static void setDevice(String name) {
        if(!altXOffsets.containsKey(name)) {
            Log.w("CoordinateOfsetter", "unknown device name, setting to default device");
            name = "default";
        } else {
            Log.i("CoordinateOfsetter", "found device " + name);

        }
        CoordinateOffsetter.deviceName = name ;
    }

    /**
     * Starts from a default CoordinateTransform and its inverse, so adjustPoint works before any
     * event arrives. The final updateOffsets applies device and mode together, because
     * setHandedness ran while the earlier device and mode were still set.
     */
    public static void configure(String deviceName, int mode , int handedness, View view  ) {

            lastEvent = null;
            CoordinateOffsetter.mapper = new CoordinateTransform();
            try {
                CoordinateOffsetter.deviceMapper = CoordinateOffsetter.mapper.inverse();
            }
            catch(EventException e) {
                e.printStackTrace();
            }
            CoordinateOffsetter.setView(view);
            CoordinateOffsetter.setHandedness(handedness);

            CoordinateOffsetter.setDevice(deviceName);

            CoordinateOffsetter.setMode(mode);

            updateOffsets();
    }

    /**
     * Mode 0 zeroes both offsets, mode 2 reads the alt tables and any other mode reads the primary
     * ones. For example, mode 2 with device razor and handedness 2 gives offsetX 7.79 and offsetY
     * 0; mode 1 with handedness 0 gives -18.96.
     */
    private static void updateOffsets() {
        if ( handedness > 2 || handedness < 0) {
            Log.e("CoordinateOfsetter", "Bad handedness " + handedness);
            handedness = 0 ;
        }

        if(offsetMode ==0) {
            offsetX = 0;
            offsetY = 0;

        }
        else {
            HashMap allX = xOffsets;
            HashMap allY = yOffsets;

            if(offsetMode==2) {
                allX = altXOffsets;
                allY = altYOffsets;
            }

            Float[] xData = (Float[]) allX.get(deviceName);
            Float[] yData = (Float[]) allY.get(deviceName);

            offsetX = xData[handedness];
            offsetY = yData[handedness];
        }
    }

    public static void setMode( int mode ) {
        offsetMode = mode;
        updateOffsets();
    }
}
