/*
 * Uses an explicit code rather than the ordinal; GOAL_NONE, the only value, has code 0.
 */
package com.qn.device.constant;

public enum UserGoal {
    GOAL_NONE(0);

    private final int code;

    UserGoal(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
