/*
 * Turns a HashMap or fastjson JSONObject into an instance of a bean class by reflection. mapToBean
 * creates the target with its no-argument constructor and walks the public setters. For each
 * setter it derives a key from the method name and passes any matching value to setValue, which
 * converts the value to the setter's parameter type. collectionConvert runs mapToBean over each
 * JSONObject in a List or JSONArray and recurses into nested arrays. Errors are logged through
 * MXLog instead of thrown, so a bad property is left unset while the rest are still filled.
 */
package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * POJO的基类, 提供将(Map, JSONObject)转换为POJO
 * 的方法
 */
public abstract class AbstractPO implements Serializable {
    /**
     * 用于序列化.
     */
    protected static final long serialVersionUID = 1L;

    /**
     * Map转换为POJO
     *
     * @param vals 待转换的Map
     * @return 目标POJO
     */
    public Object mapToBean(Object vals) {
        // Uses the runtime class of this instance, so calling it on a subclass builds that
        // subclass.
        return mapToBean(vals, this.getClass());
    }

    /**
     * Map转换为POJO
     *
     * @param vals 待转换的Map
     * @param pojo 目标POJO的类型
     * @return 目标POJO类的实例
     */
    @SuppressWarnings("rawtypes")
    public Object mapToBean(Object vals, Class<?> pojo) {
        Object result = null;
        // Null input returns null before any instance is created.
        if (vals == null)
            return result;

        try {
            // The target class needs an accessible no-argument constructor; instantiation errors
            // are logged and not rethrown.
            result = pojo.newInstance();
        } catch (InstantiationException e) {
            MXLog.e("mx_app_warning", e);
        } catch (IllegalAccessException e) {
            MXLog.e("mx_app_warning", e);
        }

        // getMethods returns public methods including inherited ones, so setters declared in
        // superclasses are filled as well.
        Method[] methods = pojo.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            String name = method.getName();
            if (!name.startsWith("set"))
                continue;

            Class[] types = method.getParameterTypes();
            // Only setters with exactly one parameter are used, because setValue passes a single
            // argument.
            if (types.length != 1)
                continue;
            // The simple name, such as "int", "Integer", "Date" or "byte[]", selects the
            // conversion branch in setValue.
            String type = types[0].getSimpleName();
            try {
                name = name.substring(3);
                // Drops the "set" prefix and lowercases the first letter, so setAvatar_url looks
                // up "avatar_url" and setUserName looks up "userName"; the lookup is exact and
                // case-sensitive.
                String methodName = name.substring(0, 1).toLowerCase()
                        + name.substring(1);
                // Only HashMap (and its subclasses) and JSONObject are read; any other input
                // yields an instance with no setter called.
                if (vals instanceof HashMap) {
                    if (((HashMap) vals).containsKey(methodName)) {
                        setValue(type, ((HashMap) vals).get(methodName), i,
                                methods, result);
                    }
                } else if (vals instanceof JSONObject) {
                    // containsKey is true even when the stored value is null, and setValue then
                    // ignores that value.
                    if (((JSONObject) vals).containsKey(methodName)) {
                        if (((JSONObject) vals).containsKey("attachments")) {
                            setValue(type, ((JSONObject) vals).get(methodName),
                                    i, methods, result);
                        } else {
                            setValue(type, ((JSONObject) vals).get(methodName),
                                    i, methods, result);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one property is logged and the loop moves on to the next setter.
                MXLog.e("mx_app_warning", e);
            }
        }
        return result;
    }

    /**
     * JSONArray转换为List<?>
     *
     * @param vals JSONArray值
     * @param pojo 目标POJO的类型
     * @return 转换完成的List
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> collectionConvert(Object vals, Class<T> pojo) {
        // Input that is neither a List nor a JSONArray yields an empty list, not null.
        List<Object> result = new ArrayList<>();
        if (vals instanceof List) {
            for (Object o : ((List<?>) vals)) {
                if (o instanceof JSONObject) {
                    // Elements that are neither JSONObject nor JSONArray are dropped, so the
                    // result can be shorter than the input.
                    result.add(mapToBean(o, pojo));
                } else if (o instanceof JSONArray) {
                    // A nested array becomes a nested List element, so the returned list may hold
                    // Lists as well as beans of type T.
                    result.add(collectionConvert(o, pojo));
                }
            }
        } else if (vals instanceof JSONArray) {
            for (Object v : (JSONArray) vals) {
                if (v instanceof JSONObject) {
                    result.add(mapToBean(v, pojo));
                } else if (v instanceof JSONArray) {
                    result.add(collectionConvert(v, pojo));
                }
            }
        }
        return (List<T>) result;
    }

    /**
     * i indexes m to pick the setter to call, and r is the object it is called on.
     */
    private static void setValue(String type, Object obj, int i, Method[] m,
                                 Object r) {
        // Null and empty-string values leave the property at its current value.
        if (obj == null || obj.equals("")) {
            return;
        }
        try {
            if (type.equals("String")) {
                if (obj instanceof java.lang.Integer) {
                    // Integers become their decimal text, so 42 is passed as "42"; other
                    // non-String values are passed as they are.
                    m[i].invoke(r, String.valueOf(((Integer) obj).intValue()));
                } else {
                    m[i].invoke(r, obj);
                }
            } else if (type.equals("int") || type.equals("Integer")) {
                // Converting through the string form accepts both 12 and "12"; a value like "12.5"
                // throws NumberFormatException, which is logged.
                m[i].invoke(r, new Integer("" + obj));
            } else if (type.equals("long") || type.equals("Long")) {
                m[i].invoke(r, new Long("" + obj));
            } else if (type.equals("boolean") || type.equals("Boolean")) {
                // Boolean.valueOf gives true only for the text "true" in any letter case, so 1 or
                // "yes" set false.
                m[i].invoke(r, Boolean.valueOf("" + obj));
            } else if (type.equals("Date")) {

                Date date = null;
                if (obj.getClass().getName().equals("java.util.Date")) {
                    date = (Date) obj;
                } else {
                    // A String with a colon after its first character is parsed with the
                    // date-and-time pattern, otherwise with the date-only pattern; a value that is
                    // neither Date nor String fails the cast and is logged.
                    String pattern = ((String) obj).indexOf(":") > 0 ? "yyyy-M-d HH:mm"
                            : "yyyy-M-d";
                    date = WBSysUtils.parseDateTime(obj + "", pattern);
                }

                // When parsing gives no date, the setter is not called.
                if (date != null) {
                    m[i].invoke(r, date);
                }
            } else if (type.equals("byte[]")) {
                // The bytes come from String.getBytes() with the platform default charset, wrapped
                // so invoke receives the array as its one argument.
                m[i].invoke(r, new Object[]{new String("" + obj).getBytes()});
            } else {
                // Other types are passed unchanged, so the value must already be an instance of
                // the parameter type or invoke throws and the error is logged.
                m[i].invoke(r, obj);
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

}
