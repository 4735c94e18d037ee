package core;

import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * The init file data that the SDK last accepted: app id, update time and authorized models.
 */
public class BuildInfo {
    public static String appId = "";
    public static long updateTimeStamp;
    public static List<FileData.ModelsBean> authModels = new ArrayList<>();
    /**
     * Only logged by the connect calls; no init path sets it.
     */
    public static String fmf;

    public static void saveFileData(FileData fileData) {
        appId = fileData.getAppId();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        authModels = fileData.getModels();
    }

    public static void save(FileData fileData) {
        saveFileData(fileData);
    }
}
