package util;

import com.qn.device.bean.FileData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the unpacked init file, a JSON object with app_id, package_name_array, server_type,
 * update_time_stamp, models [{internal_model, model}], support_physique and resistance_encrypt.
 */
public class FileDataParser {

    /**
     * Returns null for null text, text that is not such an object, or one without an app_id.
     */
    public static FileData parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            List<FileData.ModelsBean> models = new ArrayList<>();
            JSONArray array = object.optJSONArray("models");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject model = array.getJSONObject(i);
                models.add(new FileData.ModelsBean(model.optString("internal_model"), model.optString("model")));
            }
            FileData fileData = new FileData(object.getString("app_id"), object.optString("package_name_array"),
                    object.optInt("server_type"), object.optLong("update_time_stamp"), models);
            fileData.setSupportPhysique(object.optBoolean("support_physique"));
            fileData.setResistanceEncrypt(object.optBoolean("resistance_encrypt"));
            return fileData;
        } catch (JSONException e) {
            return null;
        }
    }
}
