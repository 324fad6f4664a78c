/*
 * Wraps the main API's reads. Each method calls one telematicsBizAction through ApiInvoker and
 * maps the JSON with convert or convertList, or reads single fields with JsonGetUtils. The only
 * state is petroPricesCache: getPetroPrices fills it, getPetroPricesCache reads it and clearCache
 * empties it. It is a plain field with no synchronization, so it holds whatever the last fetch
 * stored.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.AssistService;
import com.prisavel.app.car.entity.BannerInfo;
import com.prisavel.app.car.entity.CarDriveInfo;
import com.prisavel.app.car.entity.CarLengthInfo;
import com.prisavel.app.car.entity.CarTypeInfo;
import com.prisavel.app.car.entity.DriveAction;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.entity.MonthOilwear;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.entity.PurchaseRecord;
import com.prisavel.app.car.entity.Question;
import com.prisavel.app.car.entity.SplashIcon;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.util.JsonGetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference and report data from the main API.
 */
public class DataServiceImpl implements DataService {

    private final ApiInvoker invoker;

    /**
     * The last list from getPetroPrices; null before the first fetch and after clearCache.
     */
    private List<PetroPrice> petroPricesCache;

    public DataServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    /**
     * Java null, JSON null and a missing node all count as no value and give null. Any mapping
     * failure becomes IllegalStateException, so callers face no checked exception.
     */
    private static <T> T convert(JsonNode node, Class<T> type) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        try {
            return ObjectMapperHelper.getObjectMapper().treeToValue(node, type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> List<T> convertList(JsonNode node, Class<T> type) {
        List<T> list = new ArrayList<T>();
        // Anything but a JSON array, including null or an object, gives an empty list, never null.
        // A JSON null element becomes a null entry, so [{...}, null] gives a two-element list
        // whose second entry is null.
        if (node != null && node.isArray()) {
            for (JsonNode item : node) {
                list.add(convert(item, type));
            }
        }
        return list;
    }

    @Override
    public MonthOilwear getfuelConsumptionByMonth(String accountNum, String deviceId, String month) {
        // Gives null when the server returns nothing for the month.
        return convert(invoker.invoke("telematicsBizAction.getfuelConsumptionByMonth",
                "CUserId", accountNum, "CDevCde", deviceId, "month", month), MonthOilwear.class);
    }

    @Override
    public List<BannerInfo> getBannerInfo() {
        return convertList(invoker.invoke("telematicsBizAction.getBannerInfo"), BannerInfo.class);
    }

    @Override
    public List<PetroPrice> getPetroPrices(String areaCode) {
        List<PetroPrice> prices = convertList(invoker.invoke("telematicsBizAction.getPetroPrices", "areaCode", areaCode),
                PetroPrice.class);
        // Replaces the cache on every successful call, even with an empty list. A call whose
        // invoke throws never reaches this line and leaves the old cache.
        petroPricesCache = prices;
        return prices;
    }

    @Override
    public DriveAction getDriveAction(String deviceId, String date) {
        return convert(invoker.invoke("telematicsBizAction.getDriveAction", "CDevCde", deviceId, "date", date),
                DriveAction.class);
    }

    @Override
    public List<CarTypeInfo> getCarTypeInfos() {
        return convertList(invoker.invoke("telematicsBizAction.getCarTypeInfos"), CarTypeInfo.class);
    }

    @Override
    public List<AssistService> getAssistServices() {
        return convertList(invoker.invoke("telematicsBizAction.getAssistServices"), AssistService.class);
    }

    @Override
    public List<CarDriveInfo> getCarDrivingInfo(String date, String deviceId, String type) {
        return convertList(invoker.invoke("telematicsBizAction.getCarDrivingInfo", "date", date, "CDevCde", deviceId,
                "type", type), CarDriveInfo.class);
    }

    @Override
    public List<FuelConsumption> getFuelConsumpation(String accountNum, String deviceId, String from, String to) {
        return convertList(invoker.invoke("telematicsBizAction.getFuelConsumpation", "CUserId", accountNum,
                "CDevCde", deviceId, "btime", from, "etime", to), FuelConsumption.class);
    }

    @Override
    public List<CarLengthInfo> getCarLengthInfos() {
        return convertList(invoker.invoke("telematicsBizAction.getCarLengthInfos"), CarLengthInfo.class);
    }

    @Override
    public List<FuelConsumption> getFuelConsumpationByDate(String accountNum, String deviceId, String from, String to) {
        return convertList(invoker.invoke("telematicsBizAction.getFuelConsumpationByDate", "CUserId", accountNum,
                "CDevCde", deviceId, "btime", from, "etime", to), FuelConsumption.class);
    }

    @Override
    public List<PurchaseRecord> getPurchaseRecords() {
        return convertList(invoker.invoke("telematicsBizAction.getPurchaseRecords"), PurchaseRecord.class);
    }

    @Override
    public void clearCache() {
        petroPricesCache = null;
    }

    @Override
    public String getMallAddress() {
        // Reads the reply's "url" field, with null as the fallback.
        return JsonGetUtils.getAsString(invoker.invoke("telematicsBizAction.getMallAddress"), "url", null);
    }

    @Override
    public List<PetroPrice> getPetroPricesCache() {
        // Null until getPetroPrices has run, and again after clearCache.
        return petroPricesCache;
    }

    @Override
    public String getAreaInfoCode(String province) {
        // Reads the reply's "code" field, with null as the fallback.
        return JsonGetUtils.getAsString(invoker.invoke("telematicsBizAction.getAreaInfoCode", "province", province),
                "code", null);
    }

    @Override
    public List<Question> getQuestionList() {
        return convertList(invoker.invoke("telematicsBizAction.getQuestionList"), Question.class);
    }

    @Override
    public List<String> checkFake(String plateNumber) {
        List<String> lines = new ArrayList<String>();
        JsonNode result = invoker.invoke("telematicsBizAction.checkFake", "plateNumber", plateNumber);
        if (result != null) {
            // Each element is read with asText: numbers come back in string form, and nested
            // objects or arrays as empty strings.
            for (JsonNode line : result) {
                lines.add(line.asText());
            }
        }
        return lines;
    }

    @Override
    public SplashIcon getSplashIcon() {
        JsonNode result = invoker.invoke("telematicsBizAction.getSplashIcon");
        // Null or JSON null gives no icon. Any other reply builds one, even when both fields are
        // missing, which leaves them null.
        if (result == null || result.isNull()) {
            return null;
        }
        SplashIcon icon = new SplashIcon();
        // Only "id" and "url" are read, set by hand rather than mapped through convert.
        icon.setPictureId(JsonGetUtils.getAsString(result, "id", null));
        icon.setUrl(JsonGetUtils.getAsString(result, "url", null));
        return icon;
    }

    @Override
    public VersionInfo getLatestVersionInfo(String appType) {
        // Null when the reply is null, JSON null or missing.
        return convert(invoker.invoke("telematicsBizAction.getLatestVersionInfo", "appType", appType),
                VersionInfo.class);
    }
}
