/*
 * Finds a public method on a view class by name, argument values and expected return type, and
 * throws NoSuchMethodException when none fits. Boxed types are mapped to primitives on both sides
 * before assignability checks, so an Integer argument value can select an int parameter.
 */
package app.view.tracking;

import java.lang.reflect.Method;

/**
 * 视图方法反射.
 */
public class ViewMethodReflector {
    public final String methodName;
    public final Class<?> returnType;
    public final Method method;
    public final Class<?> declaringClass;
    public final Object[] paramTypes;

    public ViewMethodReflector(Class<?> classOfView, String methodName, Object[] paramsType, Class<?> retType) throws NoSuchMethodException {
        this.methodName = methodName;
        this.returnType = retType;
        this.paramTypes = paramsType;

        // Parameter types are the runtime classes of the given values, so an element must be a
        // non-null object: for example, [5, "a"] gives Integer and String.
        final Class[] paramsClass = new Class[paramsType.length];
        for (int i = 0; i < paramTypes.length; i++) {
            paramsClass[i] = paramTypes[i].getClass();
        }
        // getMethods() covers public methods, inherited ones included; the first acceptable method
        // wins, and the JDK does not specify the order.
        Method[] classMethods = classOfView.getMethods();
        Method retMethod = null;
        for (Method classMethod : classMethods) {
            String classMethodName = classMethod.getName();
            Class[] classMethodClass = classMethod.getParameterTypes();
            // A method qualifies only if the name and arity match and the return type can be
            // assigned to the requested one; a requested Object accepts any reference return but
            // not a primitive or void one.
            if (classMethodName.equals(this.methodName) && classMethodClass.length == paramTypes.length && toPrimitive(this.returnType).isAssignableFrom(toPrimitive(classMethod.getReturnType()))) {
                boolean isMethod = true;
                for (int i = 0; i < classMethodClass.length && isMethod; i++) {
                    Class<?> p1 = toPrimitive(classMethodClass[i]);
                    Class<?> p2 = toPrimitive(paramsClass[i]);
                    // isAssignableFrom does no primitive widening, so an Integer value (int)
                    // matches an int parameter but not a long one; a String value matches a
                    // CharSequence or Object parameter.
                    isMethod &= p1.isAssignableFrom(p2);
                }

                if (isMethod) {
                    retMethod = classMethod;
                    break;
                }
            }
        }

        method = retMethod;
        if (null == method) {
            StringBuilder methodStringBuilder = new StringBuilder();
            methodStringBuilder.append("Method ").append(classOfView.getName()).append(".");
            methodStringBuilder.append(this.methodName);
            methodStringBuilder.append(" not exists");
            throw new NoSuchMethodException(methodStringBuilder.toString());
        }

        // Set only after a match, since the constructor has already thrown otherwise.
        declaringClass = method.getDeclaringClass();
    }

    /**
     * Maps each of the eight wrapper classes to its primitive and returns any other class,
     * primitives included, unchanged.
     */
    public static Class<?> toPrimitive(Class<?> origin) {
        if (origin == Byte.class) {
            return byte.class;
        } else if (origin == Short.class) {
            return short.class;
        } else if (origin == Integer.class) {
            return int.class;
        } else if (origin == Long.class) {
            return long.class;
        } else if (origin == Float.class) {
            return float.class;
        } else if (origin == Double.class) {
            return double.class;
        } else if (origin == Boolean.class) {
            return boolean.class;
        } else if (origin == Character.class) {
            return char.class;
        } else {
            return origin;
        }
    }

    @Override
    public String toString() {
        return "[ViewMethodReflector " + methodName + "(" + paramTypes + ")]";
    }
}
