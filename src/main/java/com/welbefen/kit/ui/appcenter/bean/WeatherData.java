/*
 * Holds weather data read with fastjson: a city, a temperature range and day and night conditions.
 * The JSONField names map short JSON keys such as "cond" onto these fields, and Lombok @Data
 * generates the accessors, equals and hashCode.
 */
package com.welbefen.kit.ui.appcenter.bean;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data public class WeatherData {
    /**
     * 城市名称
     */
    private String city;
    /**
     * 气温
     */
    private TemBorder tmp;

    /**
     * 天气情况
     */
    @JSONField(name = "cond")
    private WeatherCondition weatherCondition;

    /**
     * Temperatures are kept as strings, so callers must parse them before comparing numbers.
     */
    @Data public static class TemBorder {
        /**
         * 最低气温
         */
        private String min;
        /**
         * 最高气温
         */
        private String max;
    }

    @Data public static class WeatherCondition {
        /**
         * 夜间天气情况
         */
        @JSONField(name = "txt_n")
        private String nightCondition;
        /**
         * 夜间天气编码
         */
        @JSONField(name = "code_n")
        private String nightConCode;

        /**
         * 白天天气情况
         */
        @JSONField(name = "txt_d")
        private String dayConCondition;

        /**
         * 白天天气编码
         */
        @JSONField(name = "code_d")
        private String dayConCode;
    }
}
