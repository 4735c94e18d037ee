/*
 * Names the two unit-setting task kinds and marks only the automatic one unique; getName returns
 * the constant's name, for example SET_SCALE_UNIT.
 */
package com.dravanex.heightscale.constant;

import com.dravanex.blecenter.feature.TaskType;

public enum HeightTaskType implements TaskType {

    AUTO_SET_SCALE_UNIT(true),
    SET_SCALE_UNIT(false);

    private final boolean unique;

    HeightTaskType(boolean unique) {
        this.unique = unique;
    }

    @Override
    public String getName() {
        return toString();
    }

    @Override
    public boolean unique() {
        return unique;
    }
}
