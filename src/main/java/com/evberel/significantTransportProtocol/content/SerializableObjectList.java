package com.evberel.significantTransportProtocol.content;

import java.util.ArrayList;

/**
 * An object that is sent as a flat run of typed values. deserializeFrom reads by position, in the
 * order serializeTo writes, and returns the index just past the last value it consumed.
 */
public abstract class SerializableObjectList
{
	public abstract void serializeTo(ArrayList<DataType> dataList);

	public abstract int deserializeFrom(ArrayList<DataType> dataList, int index);
}
