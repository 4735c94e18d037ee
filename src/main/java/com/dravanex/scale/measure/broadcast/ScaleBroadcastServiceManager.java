/*
 * Two static maps keyed by scale MAC. Being static, they outlive every decoder and session, and
 * ConcurrentHashMap allows reads and updates from several threads without outside locking.
 */
package com.dravanex.scale.measure.broadcast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the broadcast measurement remembers of each scale, by MAC, beyond one session: the serial
 * of the last stable reading delivered and when it was delivered (in seconds), so that a reading
 * the scale keeps advertising is delivered once even when a new session builds a new decoder.
 */
public class ScaleBroadcastServiceManager {
    public static final Map<String, Integer> measureCountMap = new ConcurrentHashMap<>();
    public static final Map<String, Long> lastMeasureTimeMap = new ConcurrentHashMap<>();
}
