/*
 * Calls methods on an object by name through reflection, private ones included, and builds an
 * HttpResponseHandler through its public five-argument constructor. Each invokeMethod finds the
 * method with getDeclaredMethod, makes it accessible, invokes it, and logs any exception under the
 * object's class name.
 */
package com.zalbetro.pangchai.util;

import android.util.Log;

import com.zalbetro.pangchai.http.HttpResponseHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectUtils {

    private ReflectUtils() {
    }

    public static void invokeMethod(Object obj, String methodName, Object arg1, Class<?> argType) {
        try {
            Method method = getDeclaredMethod(obj, methodName, argType);
            method.setAccessible(true);
            method.invoke(obj, arg1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(obj.getClass().getSimpleName(), e.toString());
        }
    }

    public static void invokeMethod(Object obj, String methodName, Object arg1, Object arg2, Class<?>... argTypes) {
        try {
            Method method = getDeclaredMethod(obj, methodName, argTypes);
            method.setAccessible(true);
            method.invoke(obj, arg1, arg2);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(obj.getClass().getSimpleName(), e.toString());
        }
    }

    public static void invokeMethod(Object obj, String methodName) {
        try {
            Method method = getDeclaredMethod(obj, methodName);
            method.setAccessible(true);
            method.invoke(obj);
        } catch (Exception e) {
            Log.e(obj.getClass().getSimpleName(), e.toString());
        }
    }

    public static HttpResponseHandler constructHttpResponse(Object obj, Class<?> t, String className, String methodName, String params) throws Exception {
        // getConstructor finds public constructors only; lookup or construction failures propagate
        // to the caller.
        Constructor<HttpResponseHandler> constructor = HttpResponseHandler.class.getConstructor(Object.class, Class.class,String.class, String.class, String.class);
        return constructor.newInstance(obj, t, className, methodName, params);
    }

    private static Method getDeclaredMethod(Object obj, String methodName, Class<?>... argTypes) {
        // Searches the runtime class and then each superclass, stopping before Object, so methods
        // declared only on Object are never found. Parameter types must match exactly: a method
        // taking int needs int.class, not Integer.class.
        for (Class<?> superClass = obj.getClass(); superClass != Object.class; superClass = superClass.getSuperclass()) {
            try {
                return superClass.getDeclaredMethod(methodName, argTypes);
            } catch (Exception e) {
                // not declared here, try the superclass
            }
        }
        // NoSuchMethodError is an Error, not an Exception, so it passes through the callers' catch
        // blocks to their caller.
        throw new NoSuchMethodError(methodName);
    }

}
