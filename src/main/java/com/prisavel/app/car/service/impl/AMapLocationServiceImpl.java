package com.prisavel.app.car.service.impl;

import android.content.Context;

import com.prisavel.app.car.service.LocationService;

public class AMapLocationServiceImpl implements LocationService {

    private final Context context;

    public AMapLocationServiceImpl(Context context) {
        this.context = context;
    }
}
