/*
 * Models the JSON body of the attendance state response: a "msg" status plus a "data" object
 * holding the policy. The fastjson annotations map the JSON keys "data", "place" and "wifiInfo"
 * onto differently named fields. The nested types describe places, Wi-Fi access points, time slots
 * and punch records. Integer flags from the server are read as booleans that are true only for the
 * value 1. AttendModel uses the places, Wi-Fi list and auto check-in window to validate a punch.
 */
package com.welbefen.kit.attendance.model.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class PolicyInfo implements Serializable {

    private static final long serialVersionUID = 7989565877564243159L;

    /**
     * The JSON key "data" fills this field, so getPolicy() returns the server's data object.
     */
    @JSONField(name = "data")
    private Policy policy;
    /**
     * AttendModel checks "msg" on the raw JSON itself rather than through this field.
     */
    private String msg;

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Holds one attendance group's rules. Its time-window strings and its place and Wi-Fi lists
     * drive AttendModel's validate methods.
     */
    public static class Policy implements Serializable {

        private static final long serialVersionUID = -5583060334064187992L;

        /**
         * The int flags here are exposed through boolean getters that test for 1, so 0 and any
         * other value such as 2 read as false.
         */
        private int needAutoCheckIn;//是否开启自动打卡(0未开启,1开启)
        private int needCheckIn;
        private int placeUnLimit;//是否允许无限制打卡(0不允许,1允许)
        private long timestamp;
        private String autoCheckInTimeStart;//区间开始时间
        private String autoCheckInTimeEnd;// 区间结束时间
        private String groupName;//分组名称
        private int isRest;//是否是休息日，1休息，0非休息
        /**
         * The setters for these two lists are named setPlace and setWifiInfo, matching the JSON
         * keys rather than the field names.
         */
        @JSONField(name = "place")
        private List<Place> placeList;//地点信息
        @JSONField(name = "wifiInfo")
        private List<WifiInfo> wifiInfoList;//WIFI信息
        private List<Items> items;//时间段信息
        private List<PunchInfo> punchInfos;//打卡信息

        public boolean isNeedAutoCheckIn() {
            return needAutoCheckIn == 1;
        }

        public void setNeedAutoCheckIn(int needAutoCheckIn) {
            this.needAutoCheckIn = needAutoCheckIn;
        }

        public boolean isNeedCheckIn() {
            return needCheckIn == 1;
        }

        public void setNeedCheckIn(int needCheckIn) {
            this.needCheckIn = needCheckIn;
        }

        public String getAutoCheckInTimeStart() {
            return autoCheckInTimeStart;
        }

        public void setAutoCheckInTimeStart(String autoCheckInTimeStart) {
            this.autoCheckInTimeStart = autoCheckInTimeStart;
        }

        public String getAutoCheckInTimeEnd() {
            return autoCheckInTimeEnd;
        }

        public void setAutoCheckInTimeEnd(String autoCheckInTimeEnd) {
            this.autoCheckInTimeEnd = autoCheckInTimeEnd;
        }

        public List<Place> getPlaceList() {
            return placeList;
        }

        public void setPlace(List<Place> placeList) {
            this.placeList = placeList;
        }

        public List<WifiInfo> getWifiInfoList() {
            return wifiInfoList;
        }

        public void setWifiInfo(List<WifiInfo> wifiInfoList) {
            this.wifiInfoList = wifiInfoList;
        }

        public List<PunchInfo> getPunchInfos() {
            return punchInfos;
        }

        public void setPunchInfos(List<PunchInfo> punchInfos) {
            this.punchInfos = punchInfos;
        }

        public List<Items> getItems() {
            return items;
        }

        public void setItems(List<Items> items) {
            this.items = items;
        }

        public boolean isPlaceUnLimit() {
            return placeUnLimit == 1;
        }

        public void setPlaceUnLimit(int placeUnLimit) {
            this.placeUnLimit = placeUnLimit;
        }

        public boolean isRest() {
            return isRest == 1;
        }

        public void setRest(int rest) {
            isRest = rest;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * A location where punching is allowed. The device counts as inside when the distance to
     * lat/lon is at most range.
     */
    public static class Place implements Serializable {
        private static final long serialVersionUID = 1804974977090635585L;

        /**
         * Latitude and longitude are stored as strings and parsed on every read.
         */
        private String lat;
        private String lon;
        /**
         * The range is compared directly with AttendUtils.getDistance, so it has to use the same
         * unit as that method.
         */
        private double range;//范围
        private String address;

        /**
         * Double.parseDouble turns "31.23" into 31.23. A non-numeric string throws
         * NumberFormatException and a null one throws NullPointerException, and either escapes
         * AttendModel.validateLocation.
         */
        public double getLat() {
            return Double.parseDouble(lat);
        }

        public void setLat(double lat) {
            this.lat = String.valueOf(lat);
        }

        public double getLon() {
            return Double.parseDouble(lon);
        }

        public void setLon(double lon) {
            this.lon = String.valueOf(lon);
        }

        public double getRange() {
            return range;
        }

        public void setRange(double range) {
            this.range = range;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * A permitted access point. Only macAddress takes part in validation, compared without regard
     * to case.
     */
    public static class WifiInfo implements Serializable {
        private static final long serialVersionUID = -5643122653975846692L;

        private String macAddress;
        private String wifiName;

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getWifiName() {
            return wifiName;
        }

        public void setWifiName(String wifiName) {
            this.wifiName = wifiName;
        }
    }

    /**
     * One time slot in the schedule. startTime and endTime bound the punch period, and the int
     * flags read as true only when equal to 1.
     */
    public static class Items implements Serializable {
        private static final long serialVersionUID = -8488452503875925111L;

        private int id;
        private String name;
        private String startTime;//用于打卡的起始时间
        private String startTimeName;//具体的名字
        private String endTime;//用于打卡的结束时间
        private String endTimeName;//具体的名字
        private int lateTime;
        private int remindTime;
        private int sort;
        private int scheduleId;
        private int enable;
        private int allowLate;//是否允许迟到
        private int allowRemind;//是否允许提醒(1-开启，0-关闭)

        public boolean isAllowRemind() {
            return allowRemind == 1;
        }

        /**
         * The boolean setters store 1 or 0, so each flag reads back the value that was set.
         */
        public void setAllowRemind(boolean isAllowRemind) {
            this.allowRemind = isAllowRemind ? 1 : 0;
        }

        public void setAllowLate(boolean allowLate) {
            this.allowLate = allowLate ? 1 : 0;
        }

        /**
         * The getter for allowLate, paired with setAllowLate above.
         */
        public boolean isAlloLate() {
            return allowLate == 1;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getStartTimeName() {
            return startTimeName;
        }

        public void setStartTimeName(String startTimeName) {
            this.startTimeName = startTimeName;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getEndTimeName() {
            return endTimeName;
        }

        public void setEndTimeName(String endTimeName) {
            this.endTimeName = endTimeName;
        }

        public int getLateTime() {
            return lateTime;
        }

        public void setLateTime(int lateTime) {
            this.lateTime = lateTime;
        }

        public int getRemindTime() {
            return remindTime;
        }

        public void setRemindTime(int remindTime) {
            this.remindTime = remindTime;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public int getScheduleId() {
            return scheduleId;
        }

        public void setScheduleId(int scheduleId) {
            this.scheduleId = scheduleId;
        }

        public boolean isEnable() {
            return enable == 1;
        }

        /**
         * Unlike allowRemind and allowLate, enable takes the raw int, so passing 2 makes
         * isEnable() return false.
         */
        public void setEnable(int enable) {
            this.enable = enable;
        }
    }
}
