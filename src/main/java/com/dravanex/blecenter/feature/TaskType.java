/*
 * Names a kind of task for the executor's queue; two types match when their names are equal, even
 * if they are different objects.
 */
package com.dravanex.blecenter.feature;

/**
 * Tags a task. A unique type is queued only when no task of the same type is waiting or running.
 */
public interface TaskType {

    String getName();

    boolean unique();

    default boolean match(TaskType taskType) {
        return null != taskType && getName().equals(taskType.getName());
    }
}
