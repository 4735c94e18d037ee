/*
 * Each constant pairs a numeric code with an English message, read through getCode and getMsg.
 * Codes are grouped by hundreds: 0 for success, 1001 to 1006 for initialization and arguments,
 * 1101 to 1103 for the phone's Bluetooth and permissions, 1201 and 1202 for missing listeners,
 * 1301 to 1309 for user fields, 1401 to 1404 for the device, and 1501 to 1503 for resistance
 * encryption and hmac checks.
 */
package com.qn.device.constant;

/**
 * The result of an SDK call: OK, or the reason it was refused, each with its own code and
 * message.
 */
public enum CheckStatus {
    /**
     * OK is the only status with code 0, so getCode() == 0 tells success from every refusal.
     */
    OK(0, "Success"),
    ERROR_NOT_INIT_SDK(1001, "The SDK has not been initialized"),
    ERROR_FIRST_DATA_FILE_URI(1002, "The init file cannot be read"),
    ERROR_INIT_FILE(1003, "The init file content is invalid"),
    ERROR_INVALIDATE_APP_ID(1004, "The appId does not match the init file"),
    ERROR_PACKAGE_NAME(1005, "The package name is not allowed by the init file"),
    ERROR_ILLEGAL_ARGUMENT(1006, "Illegal argument"),
    ERROR_BLUETOOTH_UNSUPPORTED(1101, "The phone does not support Bluetooth LE"),
    ERROR_BLUETOOTH_CLOSED(1102, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1103, "The location permission is missing"),
    ERROR_MISS_DISCOVERY_LISTENER(1201, "No discovery listener is set"),
    ERROR_MISS_DATA_LISTENER(1202, "No data listener is set"),
    ERROR_USER_ID_EMPTY(1301, "The user id is empty"),
    ERROR_USER_GENDER(1302, "The gender must be male or female"),
    ERROR_USER_BIRTHDAY(1303, "The birthday is invalid"),
    ERROR_USER_ATHLETE_TYPE(1304, "The athlete type must be 0 or 1"),
    ERROR_USER_SHAPE_GOAL_TYPE(1305, "No algorithm matches the user shape and goal"),
    ERROR_USER_INDEX(1306, "The user index is invalid"),
    ERROR_USER_SECRET(1307, "The user secret is invalid"),
    ERROR_WSP_USER_INDEX(1308, "The Wi-Fi scale user index is invalid"),
    ERROR_WSP_USER_SECRET(1309, "The Wi-Fi scale user secret is invalid"),
    ERROR_DEVICE_TYPE(1401, "The device type does not support this call"),
    ERROR_DEVICE_NOSUPPORT_FUNCTION(1402, "The device does not support this function"),
    ERROR_REGISTER_DEVICE(1403, "The device registration failed"),
    ERROR_WIFI_PARAMS(1404, "The Wi-Fi parameters are invalid"),
    /**
     * The 15xx group concerns encrypted resistances and hmac-checked data, the form in which
     * DataParser reads measurements.
     */
    SHOULD_ENABLE_RES_ENCRYPT(1501, "Resistance encryption must be enabled"),
    INVALIDATE_HMAC(1502, "The hmac is invalid"),
    DATA_VALIDATION_FAILED(1503, "The data does not match its hmac");

    /**
     * No two constants share a code, so a code identifies exactly one status.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
