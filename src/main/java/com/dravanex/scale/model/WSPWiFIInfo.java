/*
 * Subclass of HeightScaleWiFIInfo that adds no fields, so its parcel layout is entirely the
 * parent's. Its own CREATOR lets a parcel that names this class come back as WSPWiFIInfo rather
 * than the parent type.
 */
package com.dravanex.scale.model;

import android.os.Parcel;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;

/**
 * Wi-Fi network and server addresses that a WSP scale is paired with: the same settings as a
 * height scale's, whose signal strength a WSP scale leaves unused.
 */
public class WSPWiFIInfo extends HeightScaleWiFIInfo {

    public WSPWiFIInfo() {
    }

    protected WSPWiFIInfo(Parcel in) {
        super(in);
    }

    public static final Creator<WSPWiFIInfo> CREATOR = new Creator<WSPWiFIInfo>() {
        @Override
        public WSPWiFIInfo createFromParcel(Parcel in) {
            return new WSPWiFIInfo(in);
        }

        @Override
        public WSPWiFIInfo[] newArray(int size) {
            return new WSPWiFIInfo[size];
        }
    };
}
