package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * The result of the user's real-name check as the host app keeps it; an empty certificate number
 * means the check failed.
 */
public class RealCheckInfo implements Serializable {

    private String certificateNo;

    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }
}
