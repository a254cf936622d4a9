/*
 * Copies the fields of one collection JSON object into a CollectionObject. Each key is copied only
 * when present, so a missing key leaves that field at the bean's default. Numeric fields are read
 * with getIntValue, created_at is converted from ISO 8601 text, and duration is rounded up.
 */
package com.welbefen.kit.internal.common.parser;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.utils.logutils.MXLog;

public class CollectionObjectParser {

    public CollectionObject parseCollection(JSONObject itemObj) {
        // Null input returns null instead of an empty object.
        if(itemObj == null){
            return null;
        }
        CollectionObject collection = new CollectionObject();

        if(itemObj.containsKey("id")){
            collection.setId(itemObj.getIntValue("id"));
        }
        if(itemObj.containsKey("message_id")){
            collection.setMessage_id(itemObj.getIntValue("message_id"));
        }
        if(itemObj.containsKey("message_type")){
            collection.setMessage_type(itemObj.getString("message_type"));
        }
        if(itemObj.containsKey("title")){
            collection.setTitle(itemObj.getString("title"));
        }
        if(itemObj.containsKey("url")){
            collection.setUrl(itemObj.getString("url"));
        }
        if(itemObj.containsKey("app_url")){
            collection.setApp_url(itemObj.getString("app_url"));
        }
        if(itemObj.containsKey("sender_id")){
            collection.setSender_id(itemObj.getIntValue("sender_id"));
        }
        if(itemObj.containsKey("created_at")){
            // created_at is converted from ISO 8601 text through SystemDateUtils, passing null as
            // the second argument.
            collection.setCreated_at(SystemDateUtils.iso8601ToCustomerDate(itemObj.getString("created_at"), null));
        }
        if(itemObj.containsKey("file_id")){
            collection.setFile_id(itemObj.getIntValue("file_id"));
        }
        if(itemObj.containsKey("download_url")){
            collection.setDownload_url(itemObj.getString("download_url"));
        }
        if(itemObj.containsKey("thumbnail_url")){
            collection.setThumbnail_url(itemObj.getString("thumbnail_url"));
        }
        if(itemObj.containsKey("owa_url")){
            collection.setOwa_url(itemObj.getString("owa_url"));
        }
        if(itemObj.containsKey("file_name")){
            collection.setFile_name(itemObj.getString("file_name"));
        }
        if(itemObj.containsKey("duration")){
            try {
                // Rounds the duration up to whole units, e.g. 12.3 becomes 13. A value that cannot
                // be read as a number, including null, sets 0 and logs the exception.
                collection.setDuration((int)Math.ceil(itemObj.getDouble("duration")));
            } catch (Exception e){
                collection.setDuration(0);
                MXLog.e("mx_app_warning", e);
            }
        }
        if(itemObj.containsKey("file_size")){
            collection.setFile_size(itemObj.getIntValue("file_size"));
        }
        if(itemObj.containsKey("app_type")){
            collection.setApp_type(itemObj.getString("app_type"));
        }
        if(itemObj.containsKey("content_type")){
            collection.setContent_type(itemObj.getString("content_type"));
        }
        if(itemObj.containsKey("conversation_id")){
            collection.setConversation_id(itemObj.getString("conversation_id"));
        }

        return collection;
    }

}
