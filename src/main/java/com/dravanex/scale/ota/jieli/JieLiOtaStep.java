/*
 * OtaEventUtil always reports FIRST, which its broadcaster maps to step 1.
 */
package com.dravanex.scale.ota.jieli;

/**
 * The step of a firmware update that a progress value belongs to: FIRST, sending the image.
 */
public enum JieLiOtaStep {
    FIRST
}
