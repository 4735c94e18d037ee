/*
 * Chains several SingleTasks into one queue entry. It registers itself as each child's OnTaskEnd
 * and forwards the executor's onWritten and onResponse only to the child at index. It advances
 * when that child ends with success, and when index passes the end it ends itself with SUCCESS.
 */
package com.dravanex.blecenter.feature;

import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.exception.LibResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its tasks in order as one task. The first one that fails ends it with that failure, and
 * the rest are not started.
 */
public class ComposeTask extends SingleTask implements SingleTask.OnTaskEnd {

    private final List<SingleTask> tasks;
    private int index;

    public ComposeTask(List<SingleTask> tasks) {
        // Copied so that later changes to the caller's list do not alter the running order.
        this.tasks = new ArrayList<>(tasks);
    }

    @Override
    public void start() {
        index = 0;
        startCurrent();
    }

    private void startCurrent() {
        // An empty list ends at once with SUCCESS.
        if (index >= tasks.size()) {
            acceptResponse(LibCommonResponse.SUCCESS);
            return;
        }
        SingleTask task = tasks.get(index);
        task.setOnTaskEnd(this);
        task.start();
    }

    @Override
    public void onWritten() {
        if (index < tasks.size()) {
            tasks.get(index).onWritten();
        }
    }

    @Override
    public void onResponse(String notifyKey, byte[] data) {
        if (index < tasks.size()) {
            tasks.get(index).onResponse(notifyKey, data);
        }
    }

    @Override
    public void onTaskEnd(SingleTask task, LibResponse response) {
        // Ignores late ends from a child that is no longer current, and any end that arrives after
        // the compose task itself has ended.
        if (isEnded() || index >= tasks.size() || task != tasks.get(index)) {
            return;
        }
        if (!response.isSuccess()) {
            acceptResponse(response);
            return;
        }
        index++;
        startCurrent();
    }
}
