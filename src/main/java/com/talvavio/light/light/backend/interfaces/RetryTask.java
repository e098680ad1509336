/*
 * Single method for re-running a task, so callers can retry work generically.
 */
package com.talvavio.light.light.backend.interfaces;

public interface RetryTask {
    void runTask();
}
