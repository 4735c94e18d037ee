/*
 * Sorts BLE scan results from scales into integer type codes and pulls fields out of their
 * advertisement bytes. checkScaleType does the sorting. It branches first on the advertised local
 * name and then on service UUIDs, checks the first manufacturer-data key against two accepted
 * company IDs, and tests fixed byte offsets; -1 means nothing matched. Most other public methods
 * call checkScaleType again on the same ScanResult and only read bytes when it returns the code
 * they expect, so their offsets rely on the checks made there. All methods are static and keep no
 * state; progress and failures are logged through QNLogUtils.
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.WspOTAInfo;

import java.util.List;
import java.util.UUID;

public class ScaleBleUtils {

  /**
   * 判断是否是QN-Scale秤
   *
   * @return true 代表是QN-Scale秤
   */
  public static boolean isQNScale(ScanResult scanResult) {
    //忽略空的广播
    if (scanResult.getLocalName() != null &&
        ("QN-Scale".equals(scanResult.getLocalName()) || "QN-Scale1".equals(scanResult.getLocalName()) || isYolandaCS10C(scanResult))) {
      return true;
    }
    // A null name, or any name other than the three accepted above, is classified from the
    // advertisement; any code other than -1 counts as a scale.
    return checkScaleType(scanResult) != -1;
  }


  /**
   * 判断广播名是否为Yolanda-CS10C
   */
  private static boolean isYolandaCS10C(ScanResult scanResult) {
    // Null-guarded exact match; checkScaleType also runs this after all its branches, so this name
    // overrides whatever code they set.
    if (scanResult.getLocalName() != null &&
        scanResult.getLocalName().equals("Yolanda-CS10C")) {
      return true;
    }
    return false;
  }

  /**
   * Returns the key of the first manufacturer-specific entry, or 0 when the record has none; later
   * entries are ignored. The raw record is logged as hex before decoding.
   */
  public static int decodeCompanyID(ScanRecord scanRecord) {
    int companyID = 0;
    QNLogUtils.logAndWrite("ScaleBleUtils","广播数据:"+QNLogUtils.byte2hex(scanRecord.getBytes()));
    SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
    if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
      companyID = manufacturerSpecificData.keyAt(0);
    }
    QNLogUtils.logAndWrite("ScaleBleUtils","decodeCompanyID:"+ Integer.toHexString(companyID));
    return companyID;
  }


  /**
   * 根据广播判断秤的类型，不是公司的秤返回-1
   *
   * @param scanResult 扫描结果
   */
  public static int checkScaleType(ScanResult scanResult) {

    // Starts at -1, so any branch whose checks fail reports a non-company device; only the
    // Yolanda-CS10C check at the end can still overwrite it.
    int type = -1;
    String deviceName = scanResult.getLocalName();
    // Branches are chosen by exact local name; a name matching none of them falls through to the
    // service-UUID check in the final else.
    if (!TextUtils.isEmpty(deviceName) && deviceName.equals("QN-S3")) {
      SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();

      if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
        int companyID = decodeCompanyID(scanResult.getScanRecord());
        // Two company IDs are accepted, compared as ints parsed from hex: 0xFFFF is 65535 and
        // 0x01A8 is 424.
        boolean isCompanyId = companyID == Integer.parseInt("ffff", 16) ||
            companyID == Integer.parseInt("01a8", 16);
        if (isCompanyId) {
          byte[] broadCastBytes = scanResult.getScanRecord().getBytes();
          // A length above 30 covers the five prefix bytes and the read at raw index 20.
          if (broadCastBytes != null && broadCastBytes.length > 30) {
            // The first five raw record bytes become a ten-character uppercase hex string, e.g.
            // bytes 02 01 06 06 09 give "0201060609".
            String prefix = String.format("%02X%02X%02X%02X%02X", broadCastBytes[0], broadCastBytes[1], broadCastBytes[2], broadCastBytes[3], broadCastBytes[4]);
            QNLogUtils.logAndWrite("ScaleBleUtils", "普通广播秤前缀=" + prefix);
            if (prefix.equals("0201060609")) {
              // Bit 7 of raw byte 20 picks 121 or 120. Java bytes are signed, so 0x80 is -128;
              // -128 >> 7 is -1, and -1 & 1 is 1, giving 121.
              boolean isConnectable = ((broadCastBytes[20] >> 7) & 1) == 1;
              if (isConnectable) {
                type = 121;
              } else {
                type = 120;
              }
            }
          } else {
            QNLogUtils.logAndWrite("ScaleBleUtils", "普通广播秤广播数据为空或者长度不对");
          }
        } else {
          QNLogUtils.logAndWrite("ScaleBleUtils", "checkScaleType,非公司companyID");
        }
      }

    } else if (!TextUtils.isEmpty(deviceName) && "QS1".equals(deviceName)) {
      SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();

      if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
        int companyID = decodeCompanyID(scanResult.getScanRecord());
        boolean isCompanyId = companyID == Integer.parseInt("ffff", 16) ||
            companyID == Integer.parseInt("01a8", 16);
        if (isCompanyId) {
          byte[] broadCastBytes = scanResult.getScanRecord().getBytes();
          String prefix = String.format("%02X%02X%02X%02X%02X", broadCastBytes[0], broadCastBytes[1], broadCastBytes[2], broadCastBytes[3], broadCastBytes[4]);
          // Code 124 needs both this five-byte record prefix and one of two two-byte markers at
          // raw indexes 7 and 8.
          if (prefix.equals("0201061BFF")) {
            String prefix2 = String.format("%02X%02X", broadCastBytes[7], broadCastBytes[8]);
            if (prefix2.equals("AABB") || prefix2.equals("AACC")) {
              type = 124;
            }
          }
        }
      }

    } else if (!TextUtils.isEmpty(deviceName) && "OKOK".equals(deviceName)) {
      byte[] broadCastBytes = scanResult.getScanRecord().getBytes();
      if(broadCastBytes != null  && broadCastBytes.length > 16) {
        // Only raw bytes 2 and 3 are tested; decodeInternalModel later reads indexes 8 and 9 of
        // this record under the same length bound.
        String prefix = String.format("%02X%02X", broadCastBytes[2], broadCastBytes[3]);
        QNLogUtils.logAndWrite("ScaleBleUtils", "okok广播秤前缀=" + prefix);
        if ("AA75".equalsIgnoreCase(prefix)) {
          type = 122;
        }
      }else{
        QNLogUtils.logAndWrite("ScaleBleUtils", "okok广播秤广播数据为空或者长度不对");
      }

    } else if (!TextUtils.isEmpty(deviceName) && "KitchenScale".equals(deviceName)) {
      byte[] broadCastBytes = scanResult.getScanRecord().getBytes();
      if(broadCastBytes != null && broadCastBytes.length > 16) {
        String oldPrefix = String.format("%02X%02X", broadCastBytes[2], broadCastBytes[3]);
        String newPrefix = String.format("%02X%02X", broadCastBytes[7], broadCastBytes[8]);
        QNLogUtils.logAndWrite("ScaleBleUtils", "厨房广播秤前缀=" + oldPrefix+",双向前缀："+newPrefix);
        // The two marker positions are tried in order: bytes 2–3 give 123, and bytes 7–8 are
        // checked for 125 only when they don't match, so a record matching both is 123.
        if ("7A5F".equalsIgnoreCase(oldPrefix)) {
          type = 123;
        } else if("7A60".equalsIgnoreCase(newPrefix)){
          type = 125;
        }
      }else{
        QNLogUtils.logAndWrite("ScaleBleUtils", "厨房广播秤广播数据为空或者长度不对");
      }

    } else if (HeightScaleConstant.HEIGHT_SCALE_NAME.equals(deviceName) || HeightScaleConstant.HEIGHT_SCALE_NAME_TWO.equals(deviceName)) {
      // Either height-scale name gives 160 without any look at the advertisement bytes.
      type = 160; //身高体重一体机
    } else {
      // Any name not handled above, including null or empty, reaches this check, which needs at
      // least one of four service UUIDs to be advertised.
      List<ParcelUuid> serviceUUidList = scanResult.getScanRecord().getServiceUuids();
      if (serviceUUidList != null &&
          (serviceUUidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) ||
              serviceUUidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)) ||
              serviceUUidList.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES)) ||
              serviceUUidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {
        SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();

        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
          int companyID = decodeCompanyID(scanResult.getScanRecord());
          boolean isCompanyId = companyID == Integer.parseInt("ffff", 16)
              || companyID == Integer.parseInt("01a8", 16);
          if (isCompanyId) {
            // Code 131 needs the 0x181D service UUID, company ID 0xFFFF exactly (0x01A8 does not
            // qualify) and more than 14 manufacturer bytes; the WSP readers below read offsets up
            // to 8 after seeing 131.
            if (serviceUUidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))) &&
                companyID == Integer.parseInt("ffff", 16) &&
                manufacturerSpecificData.valueAt(0).length > 14) {
              type = 131; //wsp广播
            } else {
              byte[] mBytes = manufacturerSpecificData.valueAt(0);
              // A twelfth manufacturer byte of ASCII '0' (0x30) or '1' (0x31) gives 130; any other
              // value, or shorter data, gives 100.
              if (mBytes != null && mBytes.length > 11 && (mBytes[11] == 0x30 || mBytes[11] == 0x31)) {
                type = 130; //广播第12字节为'0'或'1'
              } else {
                type = 100; //普通广播
              }
            }
          } else {
            QNLogUtils.logAndWrite("ScaleBleUtils", "checkScaleType,非公司companyID");
          }
        } else {
          QNLogUtils.logAndWrite("ScaleBleUtils", "设备广播数据为空");
        }
      } else {
        QNLogUtils.logAndWrite("ScaleBleUtils", "不是qnScale--scanResult:" + scanResult);
      }
    }
    // Runs after every branch, so the Yolanda-CS10C name forces code 1 even over -1 or a code set
    // above.
    if (isYolandaCS10C(scanResult)) {
      QNLogUtils.logAndWrite("ScaleBleUtils",
          "getLocalName=" + scanResult.getLocalName() + ",deviceName=" + scanResult.getDevice().getName());
      type = 1;
    }

    return type;
  }

  /**
   * 解析广播中的内部型号，每个秤型所在位置不一样
   */
  public static String decodeInternalModel(ScanResult scanResult){
    // Classifies the result again and picks a byte pair by type code; each successful path formats
    // two bytes as four uppercase hex characters.
    int scaleType = checkScaleType(scanResult);
    // Kept when the scale is recognised but its data is too short for the offsets below; an
    // unrecognised device returns "" instead.
    String internalModel = "0000";
    if(scaleType == -1){
      QNLogUtils.logAndWrite("ScaleBleUtils", "解析内部型号时，校验设备为非公司设备");
      return "";
    }
    if(scaleType == 120 || scaleType == 121){
      SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();

      if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0 ) {
        byte[] mBytes = manufacturerSpecificData.valueAt(0);
        if(mBytes != null && mBytes.length > 16){
          // Manufacturer bytes are read with the higher index first: mBytes[13]=0x34 and
          // mBytes[14]=0x12 give "1234".
          internalModel = String.format("%02X%02X", mBytes[14], mBytes[13]);
        }
      }
    }else if(scaleType == 124){
      SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();

      if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0 ) {
        byte[] mBytes = manufacturerSpecificData.valueAt(0);
        if(mBytes != null && mBytes.length > 23){
          internalModel = String.format("%02X%02X", mBytes[21], mBytes[20]);
        }
      }
    }else if(scaleType == 122 || scaleType == 123){
      byte[] broadCastBytes = scanResult.getScanRecord().getBytes();
      if(broadCastBytes != null  && broadCastBytes.length > 16){
        // These two codes read the raw record rather than manufacturer data, in index order 8 then
        // 9.
        internalModel = String.format("%02X%02X", broadCastBytes[8], broadCastBytes[9]);
      }
    }else if(scaleType == 125){
      byte[] broadCastBytes = scanResult.getScanRecord().getBytes();
      if(broadCastBytes != null && broadCastBytes.length > 26){
        internalModel = String.format("%02X%02X", broadCastBytes[22], broadCastBytes[23]);
      }
    }else{
      // All remaining codes (100, 130, 131, 160 and 1) land here and use the first two
      // manufacturer bytes in order; without manufacturer data the result stays "0000".
      SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();

      if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0 ) {
        byte[] mBytes = manufacturerSpecificData.valueAt(0);
        if(mBytes != null && mBytes.length > 1){
          internalModel = String.format("%02X%02X", mBytes[0], mBytes[1]);
        }
      }
    }
    QNLogUtils.logAndWrite("ScaleBleUtils", "decodeInternalModel:" + internalModel);
    return internalModel;
  }

  /**
   * 厂商数据第4字节为1时返回false，否则返回true
   */
  public static boolean decodeState(ScanRecord scanRecord) {
    // Stays true when there is no manufacturer data or it has fewer than four bytes.
    boolean mState = true;
    SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
    if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
      byte[] mBytes = manufacturerSpecificData.valueAt(0);
      if (mBytes != null && mBytes.length > 3) {
        mState = (mBytes[3] != 0x01);
      }
    }
    return mState;
  }

  /**
   * wsp广播中的总数 offset=2
   */
  public static int getWSPToTalNumber(ScanResult scanResult) {
    // Non-131 devices return 0. The value is the signed byte at index 2, so 0xFF comes back as -1.
    int result = 0;

    int scaleType = checkScaleType(scanResult);

    if (scaleType == 131) {
      byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
      QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",总数为：" + bytes[2]);

      result = bytes[2];
    }
    return result;
  }

  /**
   * wsp广播中的已注册数 offset=3
   */
  public static int getWSPRegisterNumber(ScanResult scanResult) {
    // Same pattern as the total count, reading the signed byte at index 3; a value above 127 comes
    // back negative.
    int result = 0;

    int scaleType = checkScaleType(scanResult);

    if (scaleType == 131) {
      byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
      QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",已注册数为：" + bytes[3]);

      result = bytes[3];
    }
    return result;
  }

  /**
   * 是否支持bow协议 offset =8
   */
  public static boolean getWspSupprotBow(ScanResult scanResult) {
    boolean isSupportBow = false;

    int scaleType = checkScaleType(scanResult);

    if (scaleType == 131) {
      byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
      // Bit 3 of the byte at index 8, e.g. 0x08 gives (0x08 >> 3) & 1 = 1, true; the same byte
      // holds the heart-rate flag (bit 1) and the eight-electrode flag (bit 4).
      isSupportBow = ((bytes[8] >> 3) & 1) == 1;

      QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",是否支持bow协议：" + isSupportBow);
    }
    return isSupportBow;
  }
  /**
   * 获取wsp广播ota信息
   */
  public static WspOTAInfo getWspOTAInfo(ScanResult scanResult) {
    // Returns null both for non-131 devices and for WSP data of 16 bytes or fewer, so callers have
    // to handle null.
    int scaleType = checkScaleType(scanResult);

    if (scaleType == 131) {
      WspOTAInfo otaInfo = new WspOTAInfo();

      byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
      QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
      if (bytes.length > 16) {
        // Big-endian 16-bit value from bytes 15 and 16, each masked to unsigned: 0x01 and 0x02
        // give 256 + 2 = 258.
        int mHardwareModel = ((0xff & bytes[15]) << 8) + (0xff & bytes[16]);
        int mCurrentFirmwareVersion = 0xff & bytes[5];
        int mScaleVersion = 0xff & bytes[6];

        otaInfo.setHardware_model(mHardwareModel);
        // decodeInternalModel classifies again and, for code 131, takes manufacturer bytes 0 and
        // 1.
        otaInfo.setInternal_model(decodeInternalModel(scanResult));
        otaInfo.setCurrent_firmware_version(mCurrentFirmwareVersion);
        otaInfo.setScaleVersion(mScaleVersion);
        otaInfo.setMac(scanResult.getMac());
      } else {
        QNLogUtils.logAndWrite("ScaleBleUtils", "wsp秤广播异常，无法获取OTA信息");
        return null;
      }
      return otaInfo;
    }
    return null;
  }

  /**
   * 是否支持心率测量,offset == 8
   */
  public static boolean isWspSupportHeartRate(ScanResult scanResult) {
    boolean isSupportHeartRate = false;

    int scaleType = checkScaleType(scanResult);

    if (scaleType == 131) {
      byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);

      QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
      if (bytes.length > 8) {
        // Bit 1 of the byte at index 8: 0x02 gives true, while 0x05 gives false because (5 >> 1) &
        // 1 = 0.
        isSupportHeartRate = ((bytes[8] >> 1) & 1) == 1;
      } else {
        QNLogUtils.logAndWrite("ScaleBleUtils", "wsp秤广播异常，无法获取是否支持心率");
      }
    }
    return isSupportHeartRate;
  }

  /**
   * 是否支持八电极,offset == 8
   */
  public static boolean isWspSurpportEight(ScanResult scanResult) {
    boolean isSupportEight = false;

    int scaleType = checkScaleType(scanResult);

    if (scaleType == 131) {
      byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);

      QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
      if (bytes.length > 8) {
        // Bit 4 of the byte at index 8: 0x10 gives true, 0x0F gives false.
        isSupportEight = ((bytes[8] >> 4) & 1) == 1;
      } else {
        QNLogUtils.logAndWrite("ScaleBleUtils", "wsp秤广播异常，无法获取是否支持八电极");
      }
    }
    return isSupportEight;
  }

  /**
   * 阻抗是否有干扰值,offset == 7
   */
  public static boolean isWspResistanceDisrupt(ScanResult scanResult) {
    boolean isDisrupt = false;

    int scaleType = checkScaleType(scanResult);

    if (scaleType == 131) {
      byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);

      QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
      if (bytes.length > 7) {
        // The byte at index 7, masked to unsigned, must equal exactly 1; any other value, such as
        // 2, means no interference.
        isDisrupt = ((0xff & bytes[7]) == 1);
      } else {
        QNLogUtils.logAndWrite("ScaleBleUtils", "wsp秤广播异常，无法获取是否阻抗扰乱");
      }
    }
    return isDisrupt;
  }

  /**
   * 广播中的MAC后三位既不是FFFFFF也不是本机蓝牙MAC后三位时返回true
   */
  public static boolean checkoutBroadCastConnected(ScanResult scanResult) {
    // Only codes 124 and 125 are examined; every other device returns false.
    boolean isConnected = false;
    String boundMac = "";
    String localmac = "";
    int scaleType = checkScaleType(scanResult);
    if (scaleType == 124) {
      byte[] broadCastBytes = scanResult.getScanRecord().getBytes();

      if (broadCastBytes.length > 21) {
        // Raw bytes 21, 20, 19 are formatted in reverse order to line up with the local MAC's last
        // three octets, which are also joined in reverse (octets 5, 4, 3).
        boundMac = String.format("%02X%02X%02X", broadCastBytes[21], broadCastBytes[20], broadCastBytes[19]);
        //本机蓝牙MAC地址后三位，与广播中的MAC比较
        String macs[] = MacUtils.getMacFromHardware().split(":");
        localmac = macs[5] + macs[4] + macs[3];

        // The result is true only when the advertised value is neither the all-FF value nor this
        // device's own octets, i.e. the scale reports a binding to some other device.
        if (boundMac.equals("FFFFFF")) {
          isConnected = false;
        } else if (!boundMac.equals("FFFFFF") && boundMac.equals(localmac)) {
          isConnected = false;
        } else {
          isConnected = true;
        }

      } else {
        QNLogUtils.logAndWrite("ScaleBleUtils", "广播秤广播异常，无法获取是否已连接");
      }
    }else if(scaleType == 125){
      byte[] broadCastBytes = scanResult.getScanRecord().getBytes();

      if (broadCastBytes.length > 19) {
        // Same comparison as the 124 branch, using the octets at raw indexes 18, 17 and 16.
        boundMac = String.format("%02X%02X%02X", broadCastBytes[18], broadCastBytes[17], broadCastBytes[16]);
        //本机蓝牙MAC地址后三位，与广播中的MAC比较
        String macs[] = MacUtils.getMacFromHardware().split(":");
        localmac = macs[5] + macs[4] + macs[3];

        if (boundMac.equals("FFFFFF")) {
          isConnected = false;
        } else if (!boundMac.equals("FFFFFF") && boundMac.equals(localmac)) {
          isConnected = false;
        } else {
          isConnected = true;
        }

      } else {
        QNLogUtils.logAndWrite("ScaleBleUtils", "厨房秤广播异常，无法获取是否已连接");
      }
    }
    return isConnected;
  }

  /**
   * 广播秤广播第23字节的bit4，其它秤返回-1
   */
  public static int checkBroadCastType(ScanResult scanResult) {
    // Returns -1 for anything but code 124, otherwise bit 4 of raw byte 22: 0x10 gives 1, and 0xEF
    // (signed -17, shifted to -2) gives 0.
    int broadCastType = -1;
    int scaleType = checkScaleType(scanResult);
    if (scaleType == 124) {
      byte[] broadCastBytes = scanResult.getScanRecord().getBytes();

      if (broadCastBytes.length > 22) {
        broadCastType = ((broadCastBytes[22] >> 4) & 1);
      }
    }
    return broadCastType;
  }
}
