package com.welbefen.kit.internal.common.bean.appstore;

/**
 * Where an app may be shown: in the app center, and in the chat footer or "more" panel of single,
 * group or public-account chats.
 */
public class DisplayLocation {

    /**
     * A plain boolean, false unless set. The two chat positions below are objects and may be null
     * instead.
     */
    private boolean appCenter;
    /**
     * Null until set. Check it before reading its flags, or the read throws NullPointerException.
     */
    private IMPosition imFooter;
    private IMPosition imMore;

    public boolean isAppCenter() {
        return appCenter;
    }

    public void setAppCenter(boolean appCenter) {
        this.appCenter = appCenter;
    }

    public IMPosition getImFooter() {
        return imFooter;
    }

    public void setImFooter(IMPosition imFooter) {
        this.imFooter = imFooter;
    }

    public IMPosition getImMore() {
        return imMore;
    }

    public void setImMore(IMPosition imMore) {
        this.imMore = imMore;
    }

    /**
     * The kinds of chat an app is shown in.
     */
    public static class IMPosition {

        /**
         * Each flag is false unless set, so by default an app is shown in no kind of chat.
         */
        private boolean imSingle;
        private boolean imMuti;
        private boolean ocu;

        public boolean isImSingle() {
            return imSingle;
        }

        public void setImSingle(boolean imSingle) {
            this.imSingle = imSingle;
        }

        public boolean isImMuti() {
            return imMuti;
        }

        public void setImMuti(boolean imMuti) {
            this.imMuti = imMuti;
        }

        public boolean isOcu() {
            return ocu;
        }

        public void setOcu(boolean ocu) {
            this.ocu = ocu;
        }
    }
}
