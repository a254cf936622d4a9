package com.welbefen.kit.api.bean;

/**
 * A circle group as the kit hands it to the host app: whether the current user may post there and
 * whether it is the main group.
 */
public class MXCircleGroup {

    private int groupId;
    private String name;
    private String type;
    private boolean isUnLimitPost;
    private boolean main;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsUnLimitPost(boolean isUnLimitPost) {
        this.isUnLimitPost = isUnLimitPost;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public boolean isUnLimitPost() {
        return isUnLimitPost;
    }
}
