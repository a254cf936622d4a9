/*
 * Poll attachment bean. It holds a title, an API address, start and end dates, the minimum and
 * maximum number of options a voter may pick, the selected index, a voter count, flags for
 * modifying, having voted and seeing results, and the option list. The options arrive either as a
 * fastjson array, which is converted into WBVoteOptionPO elements, or as a ready ArrayList.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;

/**
 * Poll attachment parsed from an "mmodule" attachment when app_type is "poll". The option limits
 * stay text as the server sends them.
 */
public class WBVoteAttachmentPO extends AbstractPO {

    /**
     * Fixed so that copies serialized earlier still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = 6779530452883937204L;

    private String title;
    private String api_url;
    /**
     * Both dates are kept as text, so comparing them with a time needs parsing first.
     */
    private String start_date;
    private String end_date;
    /**
     * Both limits are strings: "1" and "3" must be parsed before they can bound a pick count.
     */
    private String min_option_quantity;
    private String max_option_quantity;
    /**
     * Also kept as text, not as an index number.
     */
    private String select_index;
    private int users_voted;
    private boolean can_modify;
    private boolean has_voted;
    private boolean see_result;
    /**
     * Null until setOptions gets an accepted value.
     */
    private ArrayList<WBVoteOptionPO> options;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getMin_option_quantity() {
        return min_option_quantity;
    }

    public void setMin_option_quantity(String min_option_quantity) {
        this.min_option_quantity = min_option_quantity;
    }

    public String getMax_option_quantity() {
        return max_option_quantity;
    }

    public void setMax_option_quantity(String max_option_quantity) {
        this.max_option_quantity = max_option_quantity;
    }

    public String getSelect_index() {
        return select_index;
    }

    public void setSelect_index(String select_index) {
        this.select_index = select_index;
    }

    public int getUsers_voted() {
        return users_voted;
    }

    public void setUsers_voted(int users_voted) {
        this.users_voted = users_voted;
    }

    public boolean isCan_modify() {
        return can_modify;
    }

    public void setCan_modify(boolean can_modify) {
        this.can_modify = can_modify;
    }

    public boolean isHas_voted() {
        return has_voted;
    }

    public void setHas_voted(boolean has_voted) {
        this.has_voted = has_voted;
    }

    public boolean isSee_result() {
        return see_result;
    }

    public void setSee_result(boolean see_result) {
        this.see_result = see_result;
    }

    public ArrayList<WBVoteOptionPO> getOptions() {
        return options;
    }

    /**
     * The casts are unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    public void setOptions(Object object) {
        // A JSONArray is tested first and converted by collectionConvert into WBVoteOptionPO
        // elements. A ready ArrayList is stored as given, and it must hold WBVoteOptionPO
        // elements, because the cast does not check them. Any other value, such as null or a
        // LinkedList, leaves the options unchanged.
        if (object instanceof JSONArray) {
            this.options = (ArrayList<WBVoteOptionPO>) new WBVoteOptionPO().collectionConvert(object, WBVoteOptionPO.class);
        } else if (object instanceof ArrayList) {
            this.options = (ArrayList<WBVoteOptionPO>) object;
        }
    }
}
