/*
 * Applies a synced JSON array to one field of obj, through the public setter named after that
 * field. String and int fields take the first element. String[] fields are replaced, merged or
 * pruned, depending on which SystemSyncMessageHandler method name is passed. Other field types and
 * other method names leave obj unchanged. Any exception, such as a missing field, a missing setter
 * or an empty array, is logged and swallowed.
 */
package com.welbefen.kit.internal.common.util;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.core.push.handle.SystemSyncMessageHandler;
import com.welbefen.kit.utils.logutils.MXLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectUtil{
	
	public static void update(String method,Object obj, Class<?> clazz,String filed,JSONArray value) {
		try {
			// getDeclaredField finds only fields that clazz itself declares, not inherited ones.
			Field fieldObj= clazz.getDeclaredField(filed);
            fieldObj.setAccessible(true);
			Class<?> types=fieldObj.getType();
			// The setter takes exactly the field's type, so a field "title" of type String needs
			// setTitle(String).
			Method set = clazz.getMethod(parSetName(fieldObj.getName()), types);
			// 给obj的属性赋值 
			if(fieldObj
			.getGenericType().toString().equals("class java.lang.String")) { //如果type是类类型，则前面包含"class "，后面跟类名 
			        set.invoke(obj, value.getString(0)); // 调用invoke，给obj赋值 
			}else if(fieldObj.getGenericType().toString().equals("int")){
				// The text is parsed as a number, so "3" sets 3, and non-numeric text throws a
				// NumberFormatException that is logged.
				set.invoke(obj, Integer.parseInt(value.getString(0)));
			}else if(fieldObj.getGenericType().toString().equals("class [Ljava.lang.String;")){
			    int count = value.size();
			    String[] array = new String[count];
			    for (int i = 0; i < count; i++) {
                    array[i] = value.getString(i);
                }
			    if(method.equals(SystemSyncMessageHandler.METHOD_NAME_CHANGE)){
			        // The cast to Object makes invoke pass the whole array as the one argument,
			        // instead of spreading it as varargs.
			        set.invoke(obj, (Object) array);
			    }else if(method.equals(SystemSyncMessageHandler.METHOD_NAME_ADD)){
			        List<String> fileds = Arrays.asList(array);
			        Method get = clazz.getMethod(parGetName(fieldObj.getName()));
			        // If the getter returns null, Arrays.asList throws, the exception is logged
			        // and the field stays as it was.
			        String[] oldValues = (String[])get.invoke(obj);
			        List<String> oldItems = Arrays.asList(oldValues);
			        List<String> mergeTempList = new ArrayList<String>();
			        mergeTempList.addAll(oldItems);
			        for(String item : fileds){
			            // Old order is kept and only new items are added at the end, so [a,b] plus
			            // [b,c] gives [a,b,c].
			            if(!mergeTempList.contains(item)){
			                mergeTempList.add(item);
			            }
			        }
			        String[] mangeValues = mergeTempList.toArray(new String[mergeTempList.size()]);
			        set.invoke(obj, (Object) mangeValues);
			    }else if(method.equals(SystemSyncMessageHandler.METHOD_NAME_DELETE)){
			        List<String> fileds = Arrays.asList(array);
			        Method get = clazz.getMethod(parGetName(fieldObj.getName()));
                    String[] oldValues = (String[])get.invoke(obj);
                    List<String> oldItems = Arrays.asList(oldValues);
                    List<String> mergeTempList = new ArrayList<String>();
                    for(String item : oldItems){
                        // Drops every occurrence of each listed item, so [a,b,a] minus [a] gives
                        // [b].
                        if(!fileds.contains(item)){
                            mergeTempList.add(item);
                        }
                    }
                    String[] mangeValues = mergeTempList.toArray(new String[mergeTempList.size()]);
                    set.invoke(obj, (Object) mangeValues);
			    }
			}
		} catch(Exception e) {
			MXLog.e("mx_app_warning", e);
		}
	}
	
	
    /**
     * Capitalizes the first letter, so "name" gives "setName". Null or empty input gives null.
     */
    public static String parSetName(String fieldName) {
        if (null == fieldName || "".equals(fieldName)) {
            return null;
        }
        return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }
    
    public static String parGetName(String fieldName){
        if (null == fieldName || "".equals(fieldName)) {
            return null;
        }
        return "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }
}
