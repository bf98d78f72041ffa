/*
 * A single-method callback that is handed a task result string to process.
 */
package com.calvovex.poster.util;

public interface TaskHelper {
    void process(String taskResult);
}
