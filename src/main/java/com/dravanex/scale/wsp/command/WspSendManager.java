/*
 * Builds the byte frames for a Bluetooth scale and hands each one to the WspCommandSender, wrapped
 * in a WspCmd that carries a characteristic UUID, the payload and, for per-user writes, a user
 * index. Frames sent on the 0000ffe2 characteristic start with an opcode and end with a one-byte
 * additive checksum. Frames on the other 16-bit UUIDs carry raw fields with the low byte first.
 * Frames on 0000fff2 are passed in ready-made or built by CommandPacketBuilder. setUserInfo,
 * deleteUser and deleteUsers send visitUser for a user before that user's other commands; the only
 * state kept is the sender.
 */
package com.dravanex.scale.wsp.command;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CommandPacketBuilder;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.WspCommandSender;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class WspSendManager {
    /**
     * Every command goes out through this sender; it is set once in the constructor and never
     * replaced.
     */
    private WspCommandSender bleSender;

    public WspSendManager(WspCommandSender bleSender) {
        this.bleSender = bleSender;
    }

    // 同步时间

    /**
     * 同步时间
     *
     * @param currentDate 当前日期
     */
    public void syncTime(Date currentDate) {
        // The frame is 10 bytes: a two-byte year, month, day, hour, minute, second, weekday and
        // two zero bytes; no user index is set.
        WspCmd op = new WspCmd();

        op.setUuid("00002a2b-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // 设置成0时区
        cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
        // 把当前时间装入集合
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1 on the wire.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so subtracting 1 gives 0 for Sunday, which
        // the next assignment maps to 7, giving Monday=1 through Sunday=7.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;// 星期几
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // 系统是以星期日开始，星期日改为7
        dayOfWeek = dayOfWeek == 0 ? 7 : dayOfWeek;

        // 年（低字节)-（高字节)月-日-时-分-秒-星期-1/0\星期信息
        temp.add((byte) (year & 0xFF));
        temp.add((byte) ((year >> 8) & 0xFF));
        temp.add((byte) month);
        temp.add((byte) day);
        temp.add((byte) hour);
        temp.add((byte) minute);
        temp.add((byte) second);
        temp.add((byte) dayOfWeek);
        temp.add((byte) 0x00);
        temp.add((byte) 0x00);

        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "同步时间命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        QNLogUtils.logAndWrite("WspSendManager", "同步时间命令:" + cal.getTime().getTime());
        bleSender.sendCommand(op);
    }

    // 注册用户

    public void registerUser(int userKey) {
        WspCmd op = new WspCmd();

        // This characteristic also carries visitUser (opcode 2) and deleteUser (opcode 3); the
        // first payload byte tells them apart.
        op.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        // Opcode 1 takes a 16-bit parameter, so userKey is sent as two bytes, low byte first.
        // This command does not set a user index on the WspCmd.
        temp.add((byte) 1);
        temp.add((byte) (userKey & 0xFF));
        temp.add((byte) ((userKey >> 8) & 0xFF));
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "注册用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * visitUser is sent first so that the five attribute writes after it, all tagged with the same
     * user index, follow the visit frame in the sender's order.
     */
    public void setUserInfo(UserInfo userInfo) {
        QNLogUtils.logAndWrite("WspSendManager", "设置用户信息如下命令");
        //访问用户
        visitUser(userInfo.getUserIndex(), userInfo.getKey());
        //性别
        setUserGender(userInfo.getUserIndex(), userInfo.getGender());
        //身高
        setUserHeight(userInfo.getUserIndex(), userInfo.getHeight());
        //生日
        setUserBirthday(userInfo.getUserIndex(), userInfo.getBirthday());
        //年龄
        setUserAge(userInfo.getUserIndex(), userInfo.getAge());
        //算法
        setUserAlgorithm(userInfo.getUserIndex(), userInfo.getAlgorithm(), userInfo.getSportLevel());
    }

    /**
     * 访问用户命令
     *
     * @param userIndex 用户索引
     * @param userKey   用户key
     */
    public void visitUser(int userIndex, int userKey) {
        WspCmd op = new WspCmd();
        op.setUserIndex(userIndex);

        op.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        // Frame is opcode 2, the index as one byte, then the key low byte first; for example index
        // 1 and key 0x1234 give 02 01 34 12.
        temp.add((byte) 2);
        temp.add((byte) userIndex);
        temp.add((byte) (userKey & 0xFF));
        temp.add((byte) ((userKey >> 8) & 0xFF));
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "访问用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 设置用户性别命令
     *
     * @param userIndex 用户索引
     * @param gender    性别
     */
    public void setUserGender(int userIndex, int gender) {
        WspCmd op = new WspCmd();
        op.setUuid("00002a8c-0000-1000-8000-00805f9b34fb");
        op.setUserIndex(userIndex);
        List<Byte> temp = new ArrayList<>();
        temp.add((byte) gender);
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置用户性别命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 设置用户身高命令
     *
     * @param userIndex 用户索引
     * @param height    40-240
     */
    public void setUserHeight(int userIndex, int height) {
        // Heights are clamped to 40..240, so the high byte written below is always 0; for example
        // 175 is sent as AF 00.
        if (height < 40) {
            QNLogUtils.logAndWrite("WspSendManager", "设置用户身高，用户身高为" + height + ",改为40");
            height = 40;
        } else if (height > 240) {
            QNLogUtils.logAndWrite("WspSendManager", "设置用户身高，用户身高为" + height + ",改为240");
            height = 240;
        }
        WspCmd op = new WspCmd();
        op.setUserIndex(userIndex);
        op.setUuid("00002a8e-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        temp.add((byte) (height & 0xFF));
        temp.add((byte) ((height >> 8) & 0xFF));
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置用户身高命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 设置用户生日命令
     *
     * @param userIndex 用户索引
     */
    public void setUserBirthday(int userIndex, Date date) {
        WspCmd op = new WspCmd();
        op.setUserIndex(userIndex);
        op.setUuid("00002a85-0000-1000-8000-00805f9b34fb");
        // Unlike syncTime, no zone is set here, so year, month and day come from the default time
        // zone of Calendar.getInstance(); MONTH is again shifted from 0-based to 1-based.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        List<Byte> temp = new ArrayList<>();
        // 年（低字节)-（高字节)-月-日
        temp.add((byte) (year & 0xFF));
        temp.add((byte) ((year >> 8) & 0xFF));
        temp.add((byte) month);
        temp.add((byte) day);
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置用户出生日期命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 设置用户年龄命令
     *
     * @param userIndex 用户索引
     * @param age       3-80；
     */
    public void setUserAge(int userIndex, int age) {
        // Ages are clamped to 3..80 and fit in the single byte sent.
        if (age < 3) {
            QNLogUtils.logAndWrite("WspSendManager", "设置用户年龄，用户年龄为" + age + ",改为3岁");
            age = 3;
        } else if (age > 80) {
            QNLogUtils.logAndWrite("WspSendManager", "设置用户年龄，用户年龄为" + age + ",改为80岁");
            age = 80;
        }
        WspCmd op = new WspCmd();
        op.setUserIndex(userIndex);
        op.setUuid("00002a80-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        temp.add((byte) age);
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置用户年龄命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 设置用户算法命令
     *
     * @param userIndex 用户索引
     */
    public void setUserAlgorithm(int userIndex, int algorithmId, int algorithmDegree) {
        WspCmd op = new WspCmd();
        op.setUserIndex(userIndex);
        op.setUuid("00002aff-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        // Both values are cast to one byte each, so only their low 8 bits are sent.
        temp.add((byte) algorithmId);
        temp.add((byte) algorithmDegree);
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置用户算法命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 删除用户命令
     *
     * @param userIndex 用户索引
     */
    public void deleteUser(int userIndex, int userKey) {

        // The visit frame for the same index and key is sent before the opcode-3 frame, which
        // itself carries no index or key in its payload.
        visitUser(userIndex, userKey);

        WspCmd op = new WspCmd();
        op.setUserIndex(userIndex);
        op.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        temp.add((byte) 3);
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 移除访客用户命令
     */
    public void removeVisitUsers(ArrayList<VisitUser> visitUsers) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        // User index n sets bit n-1 and indexes of 0 or below are skipped; for example indexes 1
        // and 3 give mask 0x05 and frame 05 05 00 0A, and an empty list gives 05 00 00 05.
        int userMask = 0x00;
        for (VisitUser visitUser : visitUsers) {
            if (visitUser.getUserIndex() > 0) {
                userMask = userMask | (1 << (visitUser.getUserIndex() - 1));
            }
        }
        java.util.List<Byte> temp = new java.util.ArrayList<>();
        temp.add((byte) 5);
        // Only the low 16 bits of the mask are written, so only indexes 1..16 reach the scale.
        temp.add((byte) (userMask & 0xFF));
        temp.add((byte) ((userMask >> 8) & 0xFF));
        // 计算校验和

        int sum = 0x00;
        // The Byte values are signed, but masking the sum with 0xFF gives the same low byte as an
        // unsigned sum, because both differ only by multiples of 256.
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }

        byte check = (byte) (sum & 0xFF);
        temp.add(check);
        op.setData(ConvertUtils.listToBytes(temp));

        QNLogUtils.logAndWrite("WspSendManager", "自定义协议删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    public void deleteUsers(ArrayList<VisitUser> visitUsers) {
        // Each user produces two frames, its visit then its delete, in list order.
        for (VisitUser visitUser : visitUsers) {
            deleteUser(visitUser.getUserIndex(), visitUser.getKey());
        }
    }

    /**
     * 读取体重支持特征
     */
    public void readBodyWeightFeatures() {
        // Carries only the UUID and no data, as do the three methods that follow.
        WspCmd op = new WspCmd();
        op.setUuid("00002a9e-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite("WspSendManager", "读取体重支持特征命令");
        bleSender.sendCommand(op);
    }


    /**
     * 读取人体成分支持特征
     */
    public void readBodyCompositionFeatures() {
        WspCmd op = new WspCmd();
        op.setUuid("00002a9b-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite("WspSendManager", "读取人体成分支持特征命令");
        bleSender.sendCommand(op);
    }

    /**
     * 使能体重数据
     */
    public void enableBodyWeightData() {
        WspCmd op = new WspCmd();
        op.setUuid("00002a9d-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite("WspSendManager", "使能体重数据命令");
        bleSender.sendCommand(op);
    }

    /**
     * 使能人体成分数据
     */
    public void enableBodyCompositionData() {
        WspCmd op = new WspCmd();
        op.setUuid("00002a9c-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite("WspSendManager", "使能人体成分数据命令");
        bleSender.sendCommand(op);
    }

    public void sendWifiConfig(byte[] data) {
        WspCmd op = new WspCmd();
        op.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        op.setData(data);
        // 配置数据可能含有WIFI密码，只记录长度
        QNLogUtils.logAndWrite("WspSendManager", "发送WIFI配置或者服务配置数据命令：" + (data == null ? 0 : data.length) + " bytes");
        bleSender.sendCommand(op);
    }

    /**
     * 设置体重单位
     */
    public void setWeightUnit(int weightUnit) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        java.util.List<Byte> temp = new java.util.ArrayList<>();

        // The second byte is always 0; for example weightUnit 1 gives 03 00 01 and checksum 04.
        temp.add((byte) 3);
        temp.add((byte) 0);
        temp.add((byte) weightUnit);
        // 计算校验和
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }
        byte check = (byte) (sum & 0xFF);
        temp.add(check);

        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 查询WIFI连接
     */
    public void queryWifiConnection() {
        WspCmd op = new WspCmd();
        op.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        // Built from command code 0x76 with an empty int array; the frame layout is decided by
        // CommandPacketBuilder.
        byte[] temp = CommandPacketBuilder.buildCommand(0x76, 1, new int[0]);
        op.setData(temp);
        QNLogUtils.logAndWrite("WspSendManager", "查询WIFI连接命令：" + ConvertUtils.bytesToHexStr(temp));
        bleSender.sendCommand(op);
    }

    /**
     * 通知秤息屏连接时间
     */
    public void notifyScreenConnectTime() {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        java.util.List<Byte> temp = new java.util.ArrayList<>();
        // The frame is constant: 06 01 00 and checksum 07.
        temp.add((byte) 6);
        temp.add((byte) 1);
        temp.add((byte) 0);
        // 计算校验和
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }
        byte check = (byte) (sum & 0xFF);
        temp.add(check);

        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "通知秤息屏连接时间：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 更新用户最新测量记录
     *
     * @param userIndex 用户索引
     * @param weight    用户体重
     */
    public void updateLatestMeasurement(int userIndex, double weight) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        // The weight becomes a count of 0.05 steps and the cast truncates toward zero; for example
        // 12.34 gives 246.8, then 246 = 0xF6, so index 1 yields 07 01 F6 00 with checksum 7+1-10 =
        // -2, masked to 0xFE.
        int weightValue = (int) (weight / 0.05);

        int weight_L = weightValue & 0xff;
        int weight_H = (weightValue >> 8) & 0xff;

        java.util.List<Byte> temp = new java.util.ArrayList<>();
        temp.add((byte) 7);
        temp.add((byte) userIndex);
        temp.add((byte) weight_L);
        temp.add((byte) weight_H);
        // 计算校验和
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }
        byte check = (byte) (sum & 0xFF);
        temp.add(check);

        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "更新用户最新测量记录：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * 设置秤端位置信息
     *
     * @param longitude 经度
     * @param latitude  纬度
     */
    public void setLocation(String longitude, String latitude) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        // Latitude bytes go first and longitude bytes second, the reverse of the parameter order;
        // no length or separator is written between them, so the receiver must split them by other
        // means.
        temp.add((byte) 8);
        byte[] latitudeBytes = ConvertUtils.strToAscii(latitude);
        for (int i = 0; i < latitudeBytes.length; i++) {
            temp.add(latitudeBytes[i]);
        }
        byte[] longitudeBytes = ConvertUtils.strToAscii(longitude);
        for (int i = 0; i < longitudeBytes.length; i++) {
            temp.add(longitudeBytes[i]);
        }
        // 计算校验和
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }
        byte check = (byte) (sum & 0xFF);
        temp.add(check);
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置秤端位置信息：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        QNLogUtils.logAndWrite("WspSendManager", "longitude=" + longitude + "，latitude=" + latitude);
        bleSender.sendCommand(op);
    }

    /**
     * 设置秤端用户名
     */
    public void setScaleUserName(int userIndex, int length, String userName) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> temp = new ArrayList<>();
        temp.add((byte) 9);
        temp.add((byte) userIndex);
        // The length byte is taken from the argument capped at 5, not from the name, so it can
        // differ from the number of name bytes that follow.
        if (length > 5) {
            length = 5;
        }
        temp.add((byte) length);
        // The name is upper-cased and at most its first 5 characters' bytes are copied; for
        // example "anna" with length 4 sends 09, the index, 04, then the four bytes of "ANNA" and
        // the checksum.
        userName = userName.toUpperCase();
        if (userName.length() > 0) {
            byte[] nameBytes = ConvertUtils.strToAscii(userName);

            int nameLength = 0;
            if (userName.length() > 5) {
                nameLength = 5;
            } else {
                nameLength = userName.length();
            }

            for (int i = 0; i < nameLength; i++) {
                temp.add(nameBytes[i]);
            }
        }
        // 计算校验和
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }
        byte check = (byte) (sum & 0xFF);
        temp.add(check);

        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置秤端用户名：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }


    /**
     * 用户可控制显示指标
     *
     * @param userIndex 用户索引
     * @param config    用户可控制指标内容
     */
    public void setDisplayIndicators(int userIndex, IndicateConfig config) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        // Nine flags map to bits 0..8; bit 8 (weightExtend) lands in the second byte, so showing
        // the user name, fat and weight extend gives code 0x109, written as 09 01.
        int indicatorCode = 0x00;

        if (config.isShowUserName()) {
            indicatorCode = indicatorCode | 0x01;
        }
        if (config.isShowBmi()) {
            indicatorCode = indicatorCode | 0x02;
        }
        if (config.isShowBone()) {
            indicatorCode = indicatorCode | 0x04;
        }
        if (config.isShowFat()) {
            indicatorCode = indicatorCode | 0x08;
        }
        if (config.isShowMuscle()) {
            indicatorCode = indicatorCode | 0x10;
        }
        if (config.isShowWater()) {
            indicatorCode = indicatorCode | 0x20;
        }
        if (config.isShowHeartRate()) {
            indicatorCode = indicatorCode | 0x40;
        }
        if (config.isShowWeather()) {
            indicatorCode = indicatorCode | 0x80;
        }
        if (config.isWeightExtend()) {
            indicatorCode = indicatorCode | 0x100;
        }
        java.util.List<Byte> temp = new java.util.ArrayList<>();

        temp.add((byte) 10);
        temp.add((byte) userIndex);
        temp.add((byte) (indicatorCode & 0xFF));
        temp.add((byte) ((indicatorCode >> 8) & 0xFF));

        // 计算校验和
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }

        byte check = (byte) (sum & 0xFF);
        temp.add(check);

        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "APP设置/读取秤端控制显示指标：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }


    public void setOtaCommand(int system_version, long file_size) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        java.util.List<Byte> temp = new java.util.ArrayList<>();
        // The frame is opcode 4, a fixed 1, the version as one byte, four size bytes and the
        // checksum, 8 bytes in all.
        temp.add((byte) 4);
        temp.add((byte) 1);
        temp.add((byte) system_version);

        // The file size goes out big-endian, unlike the other multi-byte fields. sizeByte1 keeps bits
        // 24 and up, and the cast to byte drops everything above bit 31. For example, 74565
        // (0x012345) becomes 00 01 23 45.
        int sizeByte1 = (int) ((file_size & ~0xffffffL) >> 24);
        int sizeByte2 = (int) ((file_size & 0xff0000L) >> 16);
        int sizeByte3 = (int) ((file_size & 0xff00L) >> 8);
        int sizeByte4 = (int) ((file_size & 0xffL));

        temp.add((byte) sizeByte1);
        temp.add((byte) sizeByte2);
        temp.add((byte) sizeByte3);
        temp.add((byte) sizeByte4);

        // 计算校验和
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }

        byte check = (byte) (sum & 0xFF);
        temp.add(check);


        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置OTA命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);

    }

    /**
     * 恢复出厂设置: 34 on 0000fff2, answered with 35 (1 success), as the height scales that share
     * these Wi-Fi frames do it.
     */
    public void restoreFactorySettings() {
        WspCmd op = new WspCmd();
        op.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        // Uses the two-argument form of buildCommand, with no extra values.
        byte[] temp = CommandPacketBuilder.buildCommand(0x34, 1);
        op.setData(temp);
        QNLogUtils.logAndWrite("WspSendManager", "恢复出厂设置命令：" + ConvertUtils.bytesToHexStr(temp));
        bleSender.sendCommand(op);
    }

    /**
     * 用户秤设置: 0B, then 1/0 for fat measurement closed, the setting kept, baby carrying on,
     * then the checksum; answered with 20 0B and 0 for success.
     */
    public void setUserScaleConfig(boolean closeMeasureFat, boolean effectDurable, boolean babyMeasure) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        java.util.List<Byte> temp = new java.util.ArrayList<>();
        temp.add((byte) 0x0B);
        // Each flag becomes a 0/1 byte; for example true, false, true gives 0B 01 00 01 and
        // checksum 0D.
        temp.add((byte) (closeMeasureFat ? 1 : 0));
        temp.add((byte) (effectDurable ? 1 : 0));
        temp.add((byte) (babyMeasure ? 1 : 0));
        int sum = 0x00;
        for (int i = 0; i < temp.size(); i++) {
            sum += temp.get(i);
        }
        temp.add((byte) (sum & 0xFF));
        op.setData(ConvertUtils.listToBytes(temp));
        QNLogUtils.logAndWrite("WspSendManager", "设置用户秤配置：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(temp)));
        bleSender.sendCommand(op);
    }

    /**
     * One packet of a firmware image (see FirmwareSplitter) or its end packet, as it is.
     */
    public void sendOtaPacket(byte[] packet) {
        WspCmd op = new WspCmd();
        op.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        // The packet is sent on the same characteristic as setOtaCommand without adding a checksum
        // and without logging, so its bytes must already be complete.
        op.setData(packet);
        bleSender.sendCommand(op);
    }

    /**
     * 读取SN
     */
    public void readSerialNumber() {
        WspCmd op = new WspCmd();
        // Like the other read methods, only the UUID is set and no payload is attached.
        op.setUuid("00002a25-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite("WspSendManager", "读取SN命令");
        bleSender.sendCommand(op);
    }
}
