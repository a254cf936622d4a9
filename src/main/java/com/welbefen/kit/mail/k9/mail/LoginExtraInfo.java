/*
 * Serializable holder pairing one mail user name with a list of mail domains, read and written
 * through plain getters and setters that do no checks.
 */
package com.welbefen.kit.mail.k9.mail;

import java.io.Serializable;
import java.util.List;

public class LoginExtraInfo implements Serializable {
    private String mStrMailUserName;
    private List<String> mStrMailDomains;

    public String getmStrMailUserName() {
        return mStrMailUserName;
    }

    public void setmStrMailUserName(String mStrMailUserName) {
        this.mStrMailUserName = mStrMailUserName;
    }

    /**
     * Returns the stored list reference itself, so a caller's changes to it show up here.
     */
    public List<String> getmStrMailDomains() {
        return mStrMailDomains;
    }

    public void setmStrMailDomains(List<String> mStrMailDomains) {
        this.mStrMailDomains = mStrMailDomains;
    }

}
