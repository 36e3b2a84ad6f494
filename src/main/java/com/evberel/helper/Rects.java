package com.evberel.helper;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialization of RectF, which is not Serializable: a flag for null, then left, top, right and
 * bottom. readRectF reads exactly what writeRectF wrote.
 */
public class Rects {

	public static void writeRectF(ObjectOutputStream out, RectF rect) throws IOException {
		out.writeBoolean(rect != null);
		if (rect != null) {
			out.writeFloat(rect.left);
			out.writeFloat(rect.top);
			out.writeFloat(rect.right);
			out.writeFloat(rect.bottom);
		}
	}

	public static RectF readRectF(ObjectInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		return new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}
}
