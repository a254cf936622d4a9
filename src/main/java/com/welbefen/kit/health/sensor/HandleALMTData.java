/*
 * Counts steps from raw accelerometer samples by finding peaks in the acceleration magnitude, and
 * adds them to the current user's stored daily total. judgeStep passes each sample to
 * inspectionPeak, which tracks rising and falling runs. An accepted peak goes to countStep, which
 * counts only once ten closely spaced steps have formed a run. recordStep then adds the steps to
 * the stored "day,total" string and notifies the listener. The peak threshold adapts through
 * autoCalcuThreshold and averageValue, and all detection state lives in instance fields that carry
 * over from one sample to the next.
 */
package com.welbefen.kit.health.sensor;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.health.utils.SpUtils;
import com.welbefen.kit.health.utils.StringUtils;
import com.welbefen.kit.plugin.android.pedometer.PedometerActivity;
import com.welbefen.kit.utils.logutils.MXLog;

public class HandleALMTData {


    private static HandleALMTData handleALMTData;

    /**
     * Public, so instances other than the one from getInstance can exist, each with its own
     * detection state.
     */
    public HandleALMTData() {
    }

    public static HandleALMTData getInstance() {
        if (handleALMTData == null) {
            handleALMTData = new HandleALMTData();
        }
        return handleALMTData;
    }

    private float gravityOld = (float) 0.0;
    private final int minTimeInterval = 250;
    private long timeOfLastPeak = 0;
    private long timeOfThisPeak = 0;
    private long timeOfNow = 0;
    /**
     * This is the minimum peak-to-valley amplitude for a peak to count as a step. It starts at 2.0
     * and is replaced by autoCalcuThreshold.
     */
    private float thresholdValue = (float) 2.0;
    /**
     * A peak's amplitude must exceed this smaller value before it is fed into threshold
     * adaptation.
     */
    final float initialThresholdValue = (float) 1.3;
    private PedometerActivity.StepListener listener;

    private int continueUpCount = 0;

    private int continueUpFormerCount = 0;

    private final int minContinueUpCount = 2;

    private boolean isDirectionUp = false;

    private boolean lastStatus = false;

    private float peakOfWave = 0;

    private float valleyOfWave = 0;

    /**
     * A peak at or above this magnitude is accepted even without two consecutive rises before it.
     */
    private final float minPeakValueOfWave = 20;

    private final int valueNum = 4;
    /**
     * Holds the last four qualifying amplitudes, oldest first, from which the next threshold is
     * derived.
     */
    private float[] tempValue = new float[valueNum];

    private int tempCount = 0;

    public void judgeStep(float[] values, Context context) {
        // The vector magnitude does not depend on how the device is oriented.
        float gravityNew = (float) Math.sqrt(values[0] * values[0]
                + values[1] * values[1] + values[2] * values[2]);
        if (gravityOld == 0) {
            gravityOld = gravityNew;
        } else {
            if (inspectionPeak(gravityNew, gravityOld)) {
                // timeOfThisPeak advances only for accepted peaks, so the 250 ms gap is measured
                // from the last counted step, not from the last raw peak.
                timeOfLastPeak = timeOfThisPeak;
                timeOfNow = System.currentTimeMillis();
                if (timeOfNow - timeOfLastPeak > minTimeInterval
                        && (peakOfWave - valleyOfWave) > thresholdValue) {
                    timeOfThisPeak = timeOfNow;
                    // recordStep uses spUtils without a null check, so it has to be created before
                    // countStep runs.
                    if (spUtils == null) {
                        spUtils = new SpUtils(context);
                    }
                    countStep(context);
                }
                // This check is separate from the step check, so peaks with an amplitude between
                // 1.3 and the current threshold still tune the threshold.
                if (timeOfNow - timeOfLastPeak > minTimeInterval
                        && (peakOfWave - valleyOfWave) > initialThresholdValue) {
                    thresholdValue = autoCalcuThreshold(peakOfWave - valleyOfWave);
                }
            }
            gravityOld = gravityNew;
        }
    }


    private boolean inspectionPeak(float gravityNew, float gravityOld) {
        boolean isPeak = false;
        lastStatus = isDirectionUp;
        if (gravityNew >= gravityOld) {
            isDirectionUp = true;
            continueUpCount++;
        } else {
            continueUpFormerCount = continueUpCount;
            continueUpCount = 0;
            isDirectionUp = false;
        }
        // A peak is where a rise turns into a fall, and the previous sample is its value. For
        // example, 9.6, 10.2, 11.0, 10.5 has two rises and then a fall, so 11.0 becomes the peak.
        // A turn from falling to rising records the previous sample as the valley.
        if (!isDirectionUp && lastStatus
                && (continueUpFormerCount >= minContinueUpCount || gravityOld >= minPeakValueOfWave)) {
            isPeak = true;
            peakOfWave = gravityOld;
        } else if (!lastStatus && isDirectionUp) {
            valleyOfWave = gravityOld;
        }
        return isPeak;
    }

    private float autoCalcuThreshold(float peakValleyDiff) {
        int valueNum = 4;
        float updateThreshold = thresholdValue;
        // The first four amplitudes only fill the buffer and leave the threshold unchanged. After
        // that, the buffer's average picks the new threshold, and then the oldest entry is shifted
        // out.
        if (tempCount < valueNum) {
            tempValue[tempCount] = peakValleyDiff;
            tempCount++;
        } else {
            updateThreshold = averageValue(tempValue, valueNum);

            for (int i = 1; i < valueNum; i++) {

                tempValue[i - 1] = tempValue[i];
            }

            tempValue[valueNum - 1] = peakValleyDiff;
        }
        return updateThreshold;
    }

    private float averageValue(float value[], int n) {
        float ave = 0;
        for (int i = 0; i < n; i++) {
            ave += value[i];
        }
        ave = ave / n;
        // Maps the mean amplitude to a fixed threshold band. For example, a buffer of 5, 5, 6, 6
        // averages 5.5 and yields 2.3.
        if (ave >= 8)
            ave = (float) 4.3;
        else if (ave >= 7 && ave < 8)
            ave = (float) 3.3;
        else if (ave >= 4 && ave < 7)
            ave = (float) 2.3;
        else if (ave >= 3 && ave < 4)
            ave = (float) 2.0;
        else {
            ave = (float) 1.3;
        }
        return ave;
    }


    private int mCount = 0;
    private int tmpCount = 0;
    private long timeOfLastRecord = 0;
    private long timeOfThisRecord = 0;
    private final int invalidCount = 10;
    private final int invalidTime = 3000;

    private void countStep(Context context) {
        timeOfLastRecord = timeOfThisRecord;
        timeOfThisRecord = System.currentTimeMillis();
        // A gap of 3 seconds or more starts a new run at 1.
        if (timeOfThisRecord - timeOfLastRecord >= invalidTime) {
            tmpCount = 1;
        } else {
            tmpCount++;
        }
        // Steps 1 to 9 of a run are never counted on their own. Reaching 10 credits all ten at
        // once, and each later step in the same run adds one.
        if (tmpCount == invalidCount) {
            mCount = mCount + tmpCount;
            recordStep(context);
        } else if (tmpCount > invalidCount) {
            mCount++;
            recordStep(context);
        }

    }

    private SpUtils spUtils;

    private void recordStep(Context context) {
        MXAPI mxApi = MXAPI.getInstance(context);
        MXCurrentUser user = mxApi.currentUser();
        String loginName = "";
        int currentUserID = 0;
        if (user != null) {
            currentUserID = user.getId();
            loginName = user.getLoginName();
        }
        String value = spUtils.getString("health_sp_today_step" + currentUserID, StringUtils.getDefaultVal());
        String[] values = StringUtils.handleSpValue(value);
        // The stored value holds the day and the total separated by a comma, and steps are added
        // only when that day is today.
        if (TextUtils.equals(values[0], String.valueOf(DateUtils.getcurrentDay()))) {
            int lastStep = Integer.parseInt(values[1]);
            // A pending count of 1000 or more is dropped instead of being added.
            if (mCount < 1000) {
                int total = lastStep + mCount;
                spUtils.saveString("health_sp_today_step" + currentUserID, values[0] + "," + total);
                MXLog.log("pedometer", "TYPE_ACCELEROMETER ----- last step is [" + values[1] + "]------add steps is [" + mCount + "]--------total step is-----[" + total + "]---------LoginName is [" + loginName + "]");
                if (listener != null) {
                    listener.stepChange(total);
                }
            }
            mCount = 0;
        } else {
            // On a new day the stored value is reset but mCount is not cleared, so pending steps
            // remain for the next call.
            spUtils.saveString("health_sp_today_step" + currentUserID, StringUtils.getDefaultVal());
        }
    }

    public void setListener(PedometerActivity.StepListener listener) {
        this.listener = listener;
    }
}
