package util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the caller's init file and keeps the SDK's own copy of it in the app's files folder.
 */
public class FileUtils {
    private static final String LOCAL_FILE = "qn_first_data";

    public static boolean checkFile(Context context, String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isFileExist(Context context, String path) {
        return checkFile(context, path);
    }

    /**
     * The file's text, or "" when it cannot be read.
     */
    public static String readFile(Context context, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static String getLocalFilePath(Context context) {
        return new File(context.getFilesDir(), LOCAL_FILE).getAbsolutePath();
    }

    public static boolean writeFile(Context context, String content) {
        try (FileOutputStream out = new FileOutputStream(getLocalFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeLocalFile(Context context, String content) {
        return writeFile(context, content);
    }

    /**
     * Whether the SDK has kept a copy of its own.
     */
    public static boolean hasLocalFile(Context context) {
        return checkFile(context, getLocalFilePath(context));
    }
}
