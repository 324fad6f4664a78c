/*
 * Declares lookups for the car app's data: fuel consumption by month or date range, driving
 * actions and info, petrol prices, banners, car types and lengths, assist services, purchase
 * records, questions, the splash icon and the latest version. Dates, months and ranges are passed
 * as strings, and clearCache is the only void method.
 */
package com.prisavel.app.car.service;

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

import java.util.List;

public interface DataService {

	/**
	 * Argument order is accountNum, deviceId, then month.
	 */
	MonthOilwear getfuelConsumptionByMonth(String accountNum,String deviceId,String month );

    List<BannerInfo> getBannerInfo();

    List<PetroPrice> getPetroPrices(String areaCode);

    /**
     * The device id comes first here and the date second, the reverse of getCarDrivingInfo.
     */
    DriveAction getDriveAction(String deviceId, String date);

    List<CarTypeInfo> getCarTypeInfos();

    List<AssistService> getAssistServices();

    /**
     * Takes the date first, then deviceId and type, unlike the other device queries, which take
     * the device id before any date.
     */
    List<CarDriveInfo> getCarDrivingInfo(String date, String deviceId, String type);

    /**
     * Shares its parameter list with getFuelConsumpationByDate below. Keep the order accountNum,
     * deviceId, from, to when calling either.
     */
    List<FuelConsumption> getFuelConsumpation(String accountNum, String deviceId, String from, String to);

    List<CarLengthInfo> getCarLengthInfos();

    List<FuelConsumption> getFuelConsumpationByDate(String accountNum, String deviceId, String from, String to);

    List<PurchaseRecord> getPurchaseRecords();

    void clearCache();

    String getMallAddress();

    /**
     * Returns PetroPrice lists like getPetroPrices, but takes no areaCode.
     */
    List<PetroPrice> getPetroPricesCache();

    String getAreaInfoCode(String province);

    List<Question> getQuestionList();

    /**
     * Takes a plate number and returns a list of strings.
     */
    List<String> checkFake(String plateNumber);

    SplashIcon getSplashIcon();

    VersionInfo getLatestVersionInfo(String app_type);
}
