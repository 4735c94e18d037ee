package core;

/**
 * The name some callers give {@link BuildInfo}.
 */
public class FileDataManager extends BuildInfo {
}
