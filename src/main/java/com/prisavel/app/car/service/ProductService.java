package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.ValueText;

import java.util.List;

/**
 * Goods of the shop.
 */
public interface ProductService {

    /**
     * Puts num of the goods into the cart of the shop session; returns the shop's code: 200 added,
     * 2618 out of stock, anything else failed.
     */
    int joinCar(String goodsId, String sessionId, String num, String specId);

    /**
     * Goods whose name holds the keyword: value is the goods id, text its name.
     */
    List<ValueText> searchGoods(String keyword);
}
