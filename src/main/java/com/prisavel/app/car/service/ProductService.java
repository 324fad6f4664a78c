package com.prisavel.app.car.service;

/**
 * Goods of the shop.
 */
public interface ProductService {
}
