package com.evberel.helper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasHelper {
	public static void drawWatermark(Canvas canvas) {

		int canvasheight = canvas.getHeight();
		int canvaswidth = canvas.getWidth();
		Paint watermarkpaint = new Paint();
		Rect textbounds = new Rect();

		watermarkpaint.setColor(Color.RED);
		watermarkpaint.setStyle(Paint.Style.FILL);
		// The text height is a tenth of the shorter side, by integer division: 1080 gives 108.
		watermarkpaint.setTextSize(Math.min(canvasheight, canvaswidth)/10);

		String watermarkstring = "For demonstration only!";

		watermarkpaint.getTextBounds(watermarkstring, 0,
				watermarkstring.length(), textbounds);

		int textheight = textbounds.height();
		int textwidth = textbounds.width();

		// save the current ui area
		canvas.save();
		
		// now rotate the virtual display against the drawing context

		int middlex = canvaswidth / 2;
		int middley = canvasheight / 2;

		float rotationangle = -25;
		// The negative angle turns counterclockwise about the centre; the restore below keeps the
		// rotation out of later drawing.
		canvas.rotate(rotationangle, middlex, middley);

		int xposition = middlex - (textwidth / 2);
		int yposition = middley - (textheight / 2);

		// proof that the coordinates are within (visible)
		// canvas view section
		xposition = xposition >= 0 && xposition <= canvaswidth ? xposition : 0;
		// Out-of-range positions fall back to the left edge and the bottom, since drawText takes y
		// as the baseline.
		yposition = yposition >= 0 && yposition <= canvasheight ? yposition: canvasheight;

		// add the watermark itself
		canvas.drawText(watermarkstring, xposition, yposition, watermarkpaint);
		
		// restore the saved, unrotated canvas state
		canvas.restore();
	}

}
