package com.welbefen.kit.internal.common.bean;

/**
 * The activities of a topic.
 */
public class TopicActivityDataBean {

    /**
     * One activity: its name, its content (HTML) and its picture.
     */
    public static class DataBean {

        /**
         * No setters: the fields stay null unless something writes them directly, such as a
         * reflective parser.
         */
        private String name;
        private String content;
        private String imageUrl;

        public String getName() {
            return name;
        }

        public String getContent() {
            return content;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
