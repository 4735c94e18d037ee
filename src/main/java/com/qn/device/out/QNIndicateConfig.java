package com.qn.device.out;

import com.dravanex.scale.model.IndicateConfig;

/**
 * The indicators a user scale shows with the weight; handed to buildUser, kept by QNUser and
 * passed to the scale as its IndicateConfig.
 */
public class QNIndicateConfig extends IndicateConfig {
}
