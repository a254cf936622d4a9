/*
 * Server endpoint paths and key names shared by the attendance code.
 */
package com.welbefen.kit.attendance;

public interface AttendConstants {

    String URL_ATTEND = "/api/v2/attendance/punch";
    String URL_GET_ATTENDANCE_STATE = "/api/v2/attendance/state";

    String IS_ATTEND = "is_attend";
    String CUR_TIME = "current_date";

}
