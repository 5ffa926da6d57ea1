package app.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvoker {
	/**
	 * Walks up from targetClass until a superclass declares a method with this name and argTypes,
	 * then calls it with a null receiver and args. Static private methods are reachable this way.
	 */
	public static synchronized Object invokeStaticMethod(Class targetClass, String methodName, Class<?>[] argTypes, Object[] args)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		Class clz = targetClass;
		while (true) {
			try {
				Method method = clz.getDeclaredMethod(methodName, argTypes);

				boolean flagSave = method.isAccessible();
				method.setAccessible(true);
				Object ret = method.invoke(null, args);
				method.setAccessible(flagSave);
				return ret;

			} catch (NoSuchMethodException e) {
				clz = clz.getSuperclass();
				if (clz == null) {
					throw e;
				}
			}
		}
	}

	/**
	 * Searches o's runtime class, then each superclass, for a declared method matching methodName
	 * and argTypes. Private inherited methods are found this way, unlike getMethod.
	 */
	public static synchronized Object invokeMethod(Object o, String methodName, Class<?>[] argTypes, Object[] args)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		Class clz = o.getClass();

		while (true) {
			try {
				Method method = clz.getDeclaredMethod(methodName, argTypes);

				boolean flg = method.isAccessible();
				method.setAccessible(true);
				Object ret = method.invoke(o, args);
				method.setAccessible(flg);

				return ret;

			} catch (NoSuchMethodException e) {
				clz = clz.getSuperclass();
				if (clz == null) {
					throw e;
				}
			}
		}
	}
}
