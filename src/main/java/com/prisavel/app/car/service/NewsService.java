package com.prisavel.app.car.service;

/**
 * Official news pushed to the app.
 */
public interface NewsService {
}
