package com.qn.device.out;

/**
 * The indicators a user scale shows with the weight; handed to buildUser and kept by QNUser.
 */
public class QNIndicateConfig {
}
