/*
 * A singleton tied to the application that fills an object's @Resolve fields from
 * AndroidApplication.getService, looked up by each field's declared type.
 */
package com.prisavel.app.car.util;

import android.content.Context;

import com.prisavel.app.car.app.AndroidApplication;

import java.lang.reflect.Field;

/**
 * Sets the @Resolve fields of an object to the app's registered services.
 */
public class ServiceUtil {
    /**
     * getInstance replaces it when a different application context is passed, so the cached app
     * matches the caller's.
     */
    private static ServiceUtil instance;
    private final AndroidApplication app;

    private ServiceUtil(Context context) {
        app = (AndroidApplication) context.getApplicationContext();
    }

    public static synchronized ServiceUtil getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new ServiceUtil(context);
        }
        return instance;
    }

    public void resolve(Object target) {
        // Only fields declared by the runtime class are scanned; @Resolve fields in superclasses
        // stay unset.
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Resolve.class)) {
                field.setAccessible(true);
                try {
                    field.set(target, app.getService(field.getType()));
                } catch (IllegalAccessException e) {
                    // An access failure is rethrown unchecked, wrapped in IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
