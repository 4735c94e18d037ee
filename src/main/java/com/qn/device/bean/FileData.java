/*
 * Value object for an unpacked init file. The constructor fixes the identity, package, server and
 * model fields, which have only getters. The two feature flags are set afterwards through their
 * setters and stay false until then.
 */
package com.qn.device.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of the SDK's init file once unpacked: the app id it was issued for, the package
 * names allowed (one comma-separated string, empty for any), the server type (0 asks for an
 * online refresh), its update time, the scale models it authorizes, and whether it allows the
 * physique estimate and carries the scales' resistances encrypted.
 */
public class FileData {
    private String appId;
    /**
     * Held as a single string rather than a list; nothing in this class splits it.
     */
    private String packageNameArray;
    private int serverType;
    /**
     * Kept as a raw long; nothing here converts it or checks its unit.
     */
    private long updateTimeStamp;
    private List<ModelsBean> models = new ArrayList<>();
    private boolean supportPhysique;
    private boolean resistanceEncrypt;

    /**
     * The models list is stored as passed, not copied, and replaces the empty default, so later
     * changes to the caller's list show through getModels.
     */
    public FileData(String appId, String packageNameArray, int serverType, long updateTimeStamp,
                    List<ModelsBean> models) {
        this.appId = appId;
        this.packageNameArray = packageNameArray;
        this.serverType = serverType;
        this.updateTimeStamp = updateTimeStamp;
        this.models = models;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageNameArray() {
        return packageNameArray;
    }

    public int getServerType() {
        return serverType;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public List<ModelsBean> getModels() {
        return models;
    }

    public boolean isSupportPhysique() {
        return supportPhysique;
    }

    public void setSupportPhysique(boolean supportPhysique) {
        this.supportPhysique = supportPhysique;
    }

    public boolean isResistanceEncrypt() {
        return resistanceEncrypt;
    }

    public void setResistanceEncrypt(boolean resistanceEncrypt) {
        this.resistanceEncrypt = resistanceEncrypt;
    }

    /**
     * Prints the model count instead of the entries, so models must be non-null here.
     */
    @Override
    public String toString() {
        return "FileData{appId=" + appId + ", packageNameArray=" + packageNameArray + ", serverType="
                + serverType + ", updateTimeStamp=" + updateTimeStamp + ", models=" + models.size() + "}";
    }

    /**
     * One authorized scale: its internal model (as the scale advertises it) and its model name.
     */
    public static class ModelsBean {
        private final String internalModel;
        private final String model;

        /**
         * Both fields are final and set only here, so an entry never changes after it is created.
         */
        public ModelsBean(String internalModel, String model) {
            this.internalModel = internalModel;
            this.model = model;
        }

        public String getInternalModel() {
            return internalModel;
        }

        public String getModel() {
            return model;
        }
    }
}
