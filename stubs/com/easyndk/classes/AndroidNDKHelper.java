// Stand-in for the easyndk AndroidNDKHelper (Java half of the engine's C++ bridge).
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class AndroidNDKHelper {

    private static final String TAG = "AndroidNDKHelper";

    /** Whoever plays the native (C++) side: the launcher or a test. */
    public interface NativeSide {
        void onMessage(String method, JSONObject params);
    }

    private static Object receiver;
    private static NativeSide nativeSide;

    public static void SetNDKReceiver(Object r) {
        receiver = r;
    }

    public static void setNativeSide(NativeSide side) {
        nativeSide = side;
    }

    /** Java to native. */
    public static void SendMessageWithParameters(String method, JSONObject params) {
        Log.d(TAG, "to native: " + method + " " + params);
        // The real helper hands the call to native code; here only an installed NativeSide sees
        // it, and without one the call is dropped.
        if (nativeSide != null) {
            nativeSide.onMessage(method, params);
        }
    }

    /** Native to Java: calls receiver.method(params) on the main thread. */
    public static void receiveCppMessage(final String method, final JSONObject params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object r = receiver;
                if (r == null) {
                    Log.d(TAG, "no receiver for " + method);
                    return;
                }
                Method m;
                try {
                    m = r.getClass().getMethod(method, JSONObject.class);
                } catch (NoSuchMethodException e) {
                    Log.d(TAG, "no method " + method);
                    return;
                }
                try {
                    m.invoke(r, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
