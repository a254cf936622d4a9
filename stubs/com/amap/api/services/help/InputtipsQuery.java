// Stand-in for AMap's InputtipsQuery: the text typed so far and the city to search in.
package com.amap.api.services.help;

public class InputtipsQuery {

    final String keyword;
    final String city;
    boolean cityLimit;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword == null ? "" : keyword;
        this.city = city == null ? "" : city;
    }

    /** With true, only places of the query's city are tipped (an empty city limits nothing). */
    public void setCityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
    }
}
