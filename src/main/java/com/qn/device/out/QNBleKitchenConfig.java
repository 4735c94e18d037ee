/*
 * A single switch the app sets before kitchen-scale work. It starts false, meaning no one-to-one
 * pairing.
 */
package com.qn.device.out;

/**
 * The app's kitchen-scale settings: whether a two-way kitchen scale is paired one-to-one with
 * this phone, which then advertises to it.
 */
public class QNBleKitchenConfig {
    private boolean useDoubleFunction;

    public boolean isUseDoubleFunction() {
        return useDoubleFunction;
    }

    public void setUseDoubleFunction(boolean useDoubleFunction) {
        this.useDoubleFunction = useDoubleFunction;
    }
}
