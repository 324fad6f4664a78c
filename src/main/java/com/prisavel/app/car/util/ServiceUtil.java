package com.prisavel.app.car.util;

import android.content.Context;

import com.prisavel.app.car.app.AndroidApplication;

import java.lang.reflect.Field;

/**
 * Fills the @Resolve fields of an object with the application's services.
 */
public class ServiceUtil {

    private static ServiceUtil instance;

    public static ServiceUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceUtil();
        }
        return instance;
    }

    public void resolve(Object target) {
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Resolve.class)) {
                field.setAccessible(true);
                try {
                    field.set(target, AndroidApplication.getApplication().getService(field.getType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
