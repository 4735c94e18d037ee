/*
 * Has a single method that gets one ScaleInfo for each report a decoder makes.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * Told what a scale reported about itself (unit, versions, type) as the decoders read it.
 */
public interface RealScaleInfoListener {
    void onScaleInfo(ScaleInfo scaleInfo);
}
