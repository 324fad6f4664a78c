/*
 * Sends the joinCar call for a goods item and searches goods by keyword, returning id and name
 * pairs as ValueText.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.util.JsonGetUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductServiceImpl implements ProductService {

    private final ApiInvoker invoker;

    public ProductServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public int joinCar(String goodsId, String sessionId, String num, String specId) {
        JsonNode result = invoker.invoke("telematicsBizAction.joinCar", "goodsId", goodsId, "sessionID", sessionId,
                "num", num, "specId", specId);
        // The server's code field is returned as is, or 0 when the field is absent.
        return JsonGetUtils.getAsInt(result, "code", 0);
    }

    @Override
    public List<ValueText> searchGoods(String keyword) {
        List<ValueText> list = new ArrayList<ValueText>();
        JsonNode result = invoker.invoke("telematicsBizAction.searchGoods", "keyword", keyword);
        // A null result yields an empty list. Each node's goodsId becomes the value, and a missing
        // goodsName becomes empty text rather than null.
        if (result != null) {
            for (JsonNode node : result) {
                ValueText goods = new ValueText();
                goods.setValue(JsonGetUtils.getAsString(node, "goodsId", null));
                goods.setText(JsonGetUtils.getAsString(node, "goodsName", ""));
                list.add(goods);
            }
        }
        return list;
    }
}
