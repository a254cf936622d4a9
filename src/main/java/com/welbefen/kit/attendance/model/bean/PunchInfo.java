package com.welbefen.kit.attendance.model.bean;

import java.io.Serializable;

/**
 * A clock-in record of an attendance policy, kept with the policy.
 */
public class PunchInfo implements Serializable {
}
