package com.welbefen.kit.api.bean;

/**
 * A log the host app wants written: the logger name, the line pattern, the directory and whether
 * to log at all.
 */
public class MXLogBean {

    private String name;
    private String content;
    private String dir;
    private boolean needLog;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public boolean isNeedLog() {
        return needLog;
    }

    public void setNeedLog(boolean needLog) {
        this.needLog = needLog;
    }
}
