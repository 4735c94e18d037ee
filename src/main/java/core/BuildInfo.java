/*
 * Keeps the accepted data in static fields shared by the whole process. saveFileData, or its alias
 * save, overwrites all five values in one call, and the getters read the last saved state. Until a
 * save, both options read false and no models are listed.
 */
package core;

import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * The init file data that the SDK last accepted: app id, update time, authorized models and the
 * body-data options.
 */
public class BuildInfo {
    public static String appId = "";
    public static long updateTimeStamp;
    public static List<FileData.ModelsBean> authModels = new ArrayList<>();
    /**
     * Only logged by the connect calls; no init path sets it.
     */
    public static String fmf;
    private static boolean supportPhysique;
    private static boolean resistanceEncrypt;

    public static void saveFileData(FileData fileData) {
        appId = fileData.getAppId();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        // The list from fileData is stored as given, replacing the previous one rather than adding
        // to it.
        authModels = fileData.getModels();
        supportPhysique = fileData.isSupportPhysique();
        resistanceEncrypt = fileData.isResistanceEncrypt();
    }

    public static void save(FileData fileData) {
        saveFileData(fileData);
    }

    public static boolean supportsPhysiqueCalculation() {
        return supportPhysique;
    }

    /**
     * Whether the scales' resistances reach the app encrypted.
     */
    public static boolean isResistanceEncrypted() {
        return resistanceEncrypt;
    }

    public static boolean isResistanceEncryptEnabled() {
        return isResistanceEncrypted();
    }
}
