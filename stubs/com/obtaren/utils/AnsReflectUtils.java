// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AnsReflectUtils {
    public static Object getField(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable e) {
                ExceptionUtil.exceptionPrint(e);
                return null;
            }
        }
        return null;
    }

    public static Object invokeMethod(Object obj, String name, Class<?>[] types, Object[] args) {
        try {
            Method method = obj.getClass().getMethod(name, types);
            return method.invoke(obj, args);
        } catch (Throwable e) {
            ExceptionUtil.exceptionPrint(e);
            return null;
        }
    }
}
