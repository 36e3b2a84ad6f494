/*
 * Callback receiving the spinner's selection as one boolean flag per item index.
 */
package com.evberel.helper.listeners;

public interface MultiSelectionSpinnerListener
{
	public void onSelectionChanged(boolean[] selectedIndices);
}
