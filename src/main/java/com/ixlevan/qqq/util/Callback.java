/*
 * Task hooks: a run step reporting success, plus before/after notifications.
 */
package com.ixlevan.qqq.util;

public interface Callback {
    boolean onRun();
    void onBefore();
    void onAfter(boolean success);
}
