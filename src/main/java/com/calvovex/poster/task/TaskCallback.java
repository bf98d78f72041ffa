package com.calvovex.poster.task;

import android.os.Bundle;

/**
 * Callbacks for a task's start and outcome, typed by the result the task produces. Each call also
 * carries the task's arguments as a Bundle.
 */
public interface TaskCallback<Result> {
    /**
     * Indicates that a task has been started.
     *
     * @param taskName The name of the task that has started
     * @param args     Arguments associated with the task
     */
    void onTaskStarted(String taskName, Bundle args);

    /**
     * Indicates that a task has completed successfully.
     *
     * @param result The result of the task
     * @param args   Arguments associated with the task
     */
    void onTaskSuccess(Result result, Bundle args);

    /**
     * Indicates that a task has completed with an error.
     *
     * @param error The exception captured for this task
     * @param args  Arguments associated with the task
     */
    void onTaskFailure(Throwable error, Bundle args);
}
