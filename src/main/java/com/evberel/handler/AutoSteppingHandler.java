package com.evberel.handler;

import android.view.View;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Auto stepping: after the play button, the open tasks of the current workstep are started one
 * after the other. Each finished or skipped task calls autoStepNext, a cancelled one
 * autoStepCanceled. While a sync runs in between, stepping is paused; the next autoStepNext
 * resumes it.
 */
public class AutoSteppingHandler {

	public static boolean sAutostepping = false;
	public static boolean sAutosteppingPaused = false;

	/** Ids of the tasks started in this run, so a skipped task is not started again. */
	private static final HashSet<String> sVisitedTaskIds = new HashSet<>();

	public static void startAutoStepping() {
		WorkstepDocument workstep = WorkstepDocumentHandler.mWorkstepDocument;
		if (workstep == null || !workstep.hasTasksAvailable()) {
			SIGNificantLog.d("AutoSteppingHandler, startAutoStepping, no tasks available.");
			return;
		}

		sVisitedTaskIds.clear();
		sAutostepping = true;
		sAutosteppingPaused = false;
		autoStepNext();
	}

	/**
	 * Starts the next open task that was not started in this run. Does nothing when auto
	 * stepping is neither running nor paused; ends it when no task is left.
	 */
	public static void autoStepNext() {
		if (!sAutostepping && !sAutosteppingPaused)
			return;

		sAutostepping = true;
		sAutosteppingPaused = false;

		Task next = getNextTask();
		if (next == null || AppContext.mCurrentDocumentImage == null) {
			SIGNificantLog.d("AutoSteppingHandler, autoStepNext, no further task, auto stepping ends.");
			stop();
			return;
		}

		SIGNificantLog.d("AutoSteppingHandler, autoStepNext, starting task " + next.mID);
		sVisitedTaskIds.add(next.mID);
		AppContext.mCurrentDocumentImage.executeNextTask(next, true, false);
	}

	public static void autoStepCanceled() {
		SIGNificantLog.d("AutoSteppingHandler, autoStepCanceled");
		stop();
	}

	/** Stepping waits, e.g. for a sync before a signature; autoStepNext continues it. */
	public static void pauseAutoStepping() {
		if (sAutostepping) {
			sAutostepping = false;
			sAutosteppingPaused = true;
		}
	}

	/**
	 * The skip button of a task's screen is shown only while auto stepping and only for a task
	 * that isn't required.
	 */
	public static int getSkippingButtonVisibility(String taskId) {
		if (!sAutostepping && !sAutosteppingPaused)
			return View.GONE;

		Task task = getTask(taskId);
		return (task != null && !task.mIsRequired) ? View.VISIBLE : View.GONE;
	}

	public static void onDestroy() {
		stop();
	}

	private static void stop() {
		sAutostepping = false;
		sAutosteppingPaused = false;
		sVisitedTaskIds.clear();
	}

	private static ArrayList<Task> getTasks() {
		WorkstepDocument workstep = WorkstepDocumentHandler.mWorkstepDocument;
		if (workstep == null || workstep.mWorkstepInfo == null || workstep.mWorkstepInfo.mPolicyInfo == null
				|| workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks == null)
			return null;

		return workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks();
	}

	private static Task getTask(String taskId) {
		ArrayList<Task> tasks = getTasks();
		if (tasks == null || taskId == null)
			return null;

		for (Task task : tasks) {
			if (taskId.equals(task.mID))
				return task;
		}
		return null;
	}

	private static Task getNextTask() {
		ArrayList<Task> tasks = getTasks();
		if (tasks == null)
			return null;

		for (Task task : tasks) {
			if (task.mIsEnabled && !task.isCompleted() && !sVisitedTaskIds.contains(task.mID))
				return task;
		}
		return null;
	}
}
