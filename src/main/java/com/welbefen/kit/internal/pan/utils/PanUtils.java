/*
 * Lazily created process-wide singleton holding one UI change listener and a boolean move mark.
 * The mark stays set from saveMoveRefreshMark until clearMoveRefreshMark, and checkMoveRefreshMark
 * only reads it.
 */
package com.welbefen.kit.internal.pan.utils;

public class PanUtils {
    private PanUiChangeListener panUiChangeListener;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PanUtils panUtils;
    /**
     * Starts false; checkMoveRefreshMark does not reset it.
     */
    private boolean moveRefreshFlag = false;

    //单例模式
    public static PanUtils getInstance() {
        if (panUtils == null) {
            panUtils = new PanUtils();
        }
        return panUtils;
    }


    /**
     * 移动文件、文件夹，标记自己移动后，其他主页刷新
     */
    public void saveMoveRefreshMark() {
        moveRefreshFlag = true;
    }

    public void clearMoveRefreshMark() {
        moveRefreshFlag = false;
    }

    public boolean checkMoveRefreshMark() {
        return moveRefreshFlag;
    }


    public PanUiChangeListener getPanUiChangeListener() {
        return panUiChangeListener;
    }

    /**
     * Only one listener is held, so a new one replaces the previous one and null clears it.
     */
    public void setPanUiChangeListener(PanUiChangeListener panUiChangeListener) {
        this.panUiChangeListener = panUiChangeListener;
    }


    public interface PanUiChangeListener {
        void refreshData();


        void move(int soucedID, String targetTitle, String targetID);

        /**
         * @param operationType 上传or下载
         */
        void transmit(int operationType);
    }
}
