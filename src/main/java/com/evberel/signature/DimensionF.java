/*
 * Holds a float width and height that travel only by Java serialization, with no Parcel form.
 */
package com.evberel.signature;

import java.io.Serializable;

/**
 * Float width and height, e.g. the size of a document page in points.
 */
public class DimensionF implements Serializable {

	private static final long serialVersionUID = 6083405736127164181L;

	private float width;

	private float height;

	public DimensionF() {
	}

	public DimensionF(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Copies the two values, so later setter calls on either object leave the other unchanged.
	 */
	public DimensionF(DimensionF other) {
		this(other.width, other.height);
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
