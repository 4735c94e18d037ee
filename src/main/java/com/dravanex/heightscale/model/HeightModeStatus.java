/*
 * Bundles the user, work and storage modes of one reading so they can travel between Android
 * components as a Parcelable. Each mode is written as a Serializable, and the Parcel constructor
 * reads them back in the same order.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.constant.StorageMeaMode;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.constant.WorkMode;

/**
 * The modes a height scale reported with a reading; each may be null.
 */
public class HeightModeStatus implements Parcelable {
    private UserMode userMode;
    private WorkMode workMode;
    private StorageMeaMode storageMeaMode;

    public HeightModeStatus(UserMode userMode, WorkMode workMode, StorageMeaMode storageMeaMode) {
        this.userMode = userMode;
        this.workMode = workMode;
        this.storageMeaMode = storageMeaMode;
    }

    public UserMode getUserMode() {
        return userMode;
    }

    @Override
    public String toString() {
        return "HeightModeStatus{userMode=" + userMode + ", workMode=" + workMode
                + ", storageMeaMode=" + storageMeaMode + '}';
    }

    protected HeightModeStatus(Parcel in) {
        // The read order must match writeToParcel: user mode, then work mode, then storage mode.
        userMode = (UserMode) in.readSerializable();
        workMode = (WorkMode) in.readSerializable();
        storageMeaMode = (StorageMeaMode) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(userMode);
        dest.writeSerializable(workMode);
        dest.writeSerializable(storageMeaMode);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parceled.
        return 0;
    }

    /**
     * Required by Parcelable; Android uses it to rebuild single instances and arrays.
     */
    public static final Creator<HeightModeStatus> CREATOR = new Creator<HeightModeStatus>() {
        @Override
        public HeightModeStatus createFromParcel(Parcel in) {
            return new HeightModeStatus(in);
        }

        @Override
        public HeightModeStatus[] newArray(int size) {
            return new HeightModeStatus[size];
        }
    };
}
