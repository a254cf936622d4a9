/*
 * Holds one picture folder's id, name, picture count, thumbnail path and latest added date,
 * through plain accessors with no logic.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * A folder of pictures on the device, as the gallery lists it.
 */
public class GalleryGroupItem {

    /**
     * groupID is text, so compare it with equals.
     */
    private String groupID;
    private String name;
    /**
     * Plain int count that nothing here keeps in step with the folder's actual contents.
     */
    private int groupPictureCount;
    private String groupThumbnailPath;
    /**
     * An int, so values above 2,147,483,647 cannot be held; comparing two folders by it is plain
     * int comparison.
     */
    private int latestDateAdded;

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupPictureCount() {
        return groupPictureCount;
    }

    public void setGroupPictureCount(int groupPictureCount) {
        this.groupPictureCount = groupPictureCount;
    }

    public String getGroupThumbnailPath() {
        return groupThumbnailPath;
    }

    public void setGroupThumbnailPath(String groupThumbnailPath) {
        this.groupThumbnailPath = groupThumbnailPath;
    }

    public int getLatestDateAdded() {
        return latestDateAdded;
    }

    public void setLatestDateAdded(int latestDateAdded) {
        this.latestDateAdded = latestDateAdded;
    }
}
