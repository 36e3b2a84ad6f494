/*
 * Callback pair reporting when a confirm-reading task rectangle gains focus and when it loses it;
 * losing focus also passes the next action to take.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.signature.ReadingTaskRectangle;

public interface ConfirmReadingTaskFocusListener
{
	public void onConfirmReadingTaskGotFocus(ReadingTaskRectangle confirmReadingRect);
	public void onConfirmReadingTaskLostFocus(ReadingTaskRectangle confirmReadingRect, ConfirmReadingNextAction nextAction);
}
