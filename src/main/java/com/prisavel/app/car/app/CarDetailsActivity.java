package com.prisavel.app.car.app;

public class CarDetailsActivity extends HeaderActivity {
}
