/*
 * Turns cumulative readings from the step-counter sensor into increments on the current user's
 * stored daily total. The last reading is kept under "health_sp_init_step" plus the user ID. Each
 * event adds the difference from that reading to the "day,total" string and then saves the new
 * reading as the next baseline.
 */
package com.welbefen.kit.health.sensor;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.health.utils.SpUtils;
import com.welbefen.kit.health.utils.StringUtils;
import com.welbefen.kit.utils.logutils.MXLog;

public class HandleSCData {

    private static HandleSCData handleSCData;

    private SpUtils spUtils;

    private int recordCount = 0;

    private HandleSCData() {
    }

    public static HandleSCData getInstance() {
        if (handleSCData == null) {
            handleSCData = new HandleSCData();
        }
        return handleSCData;
    }


    public void judgeStep(float tSteps, Context context) {
        MXAPI mxApi = MXAPI.getInstance(context);
        MXCurrentUser user = mxApi.currentUser();
        String loginName = "";
        int currentUserID = 0;
        if (user != null) {
            currentUserID = user.getId();
            loginName = user.getLoginName();
        }
        if (spUtils == null) {
            spUtils = new SpUtils(context);
        }
        int initalStep = spUtils.getInt("health_sp_init_step" + currentUserID, 0);
        // On the first reading, or whenever the stored baseline is 0, this reading becomes the
        // baseline and no steps are added.
        if (initalStep == 0) {
            spUtils.saveInt("health_sp_init_step" + currentUserID, (int) tSteps);
        }
        String value = spUtils.getString("health_sp_today_step" + currentUserID, StringUtils.getDefaultVal());
        String[] values = StringUtils.handleSpValue(value);
        if (TextUtils.equals(values[0], String.valueOf(DateUtils.getcurrentDay()))) {

            int lastStep = Integer.parseInt(values[1]);
            int steps = 0;
            // A reading at or below the baseline adds nothing, for example after the counter
            // restarts lower. Otherwise a previous reading of 1500 and a new one of 1520 add 20.
            if (initalStep != 0 && tSteps > initalStep) {
                steps = (int) (tSteps - initalStep);
            }
            recordCount = recordCount + steps;
            // recordCount is reset after every event, so this only skips a single jump of 100000
            // or more.
            if (recordCount < 100000) {
                int total = lastStep + recordCount;
                spUtils.saveString("health_sp_today_step" + currentUserID, values[0] + "," + total);
                MXLog.log("pedometer", "TYPE_STEP_COUNTER ----- last step is [" + values[1] + "]------add steps is [" + recordCount + "]-----total step is-----[" + total + "]-----LoginName is [" + loginName + "]");
            }
            recordCount = 0;
        } else {
            // On a new day the stored total is reset and this event's steps are dropped.
            spUtils.saveString("health_sp_today_step" + currentUserID, StringUtils.getDefaultVal());
        }
        // This runs on both paths, so the baseline always follows the latest reading.
        spUtils.saveInt("health_sp_init_step" + currentUserID, (int) tSteps);
    }


}
