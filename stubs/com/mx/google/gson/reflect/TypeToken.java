// Stand-in for the repackaged Gson TypeToken (com.mx.google.gson.reflect): a subclass written as
// new TypeToken<X>() {} hands its type X to Gson.fromJson.
package com.mx.google.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {

    private final Type type;

    protected TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("TypeToken must be created with a type argument: new TypeToken<X>() {}");
        }
        type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
