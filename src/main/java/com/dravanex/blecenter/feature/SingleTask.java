/*
 * Base of the executor's queue entries. The executor starts a task once and passes it write
 * completions and notified replies. The task must eventually call acceptResponse, which sets ended
 * and calls its single OnTaskEnd listener, either the executor or a ComposeTask.
 */
package com.dravanex.blecenter.feature;

import com.dravanex.blecenter.exception.LibResponse;

/**
 * One step that the executor runs at a time: it starts a Bluetooth operation and ends with
 * {@link #acceptResponse(LibResponse)}, after which the next task starts.
 */
public abstract class SingleTask {

    /**
     * Hears the end of a task.
     */
    public interface OnTaskEnd {
        void onTaskEnd(SingleTask task, LibResponse response);
    }

    private TaskType taskType;
    private OnTaskEnd onTaskEnd;
    /**
     * Never reset, so a task object ends only once; calling start again does not let it report a
     * second time.
     */
    private boolean ended;

    public TaskType getTaskType() {
        return taskType;
    }

    protected void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public void setOnTaskEnd(OnTaskEnd onTaskEnd) {
        this.onTaskEnd = onTaskEnd;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Starts the Bluetooth operation of this task.
     */
    public abstract void start();

    /**
     * The Bluetooth operation that the task started has completed.
     */
    public void onWritten() {
    }

    /**
     * A notification on the characteristic bound to notifyKey; a task waiting for it handles it.
     */
    public void onResponse(String notifyKey, byte[] data) {
    }

    /**
     * Ends the task with the given outcome; later calls are ignored.
     */
    public void acceptResponse(LibResponse response) {
        if (ended) {
            return;
        }
        // Set before the listener is called, so a listener that reenters acceptResponse on this
        // task is ignored.
        ended = true;
        if (null != onTaskEnd) {
            onTaskEnd.onTaskEnd(this, response);
        }
    }
}
