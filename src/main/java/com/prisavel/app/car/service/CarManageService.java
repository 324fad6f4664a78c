package com.prisavel.app.car.service;

import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.CarInfo;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.SubmitCarInfo;

import java.util.List;

/**
 * Car binding and car data operations, keyed either by user id and plate number or by mobile
 * phone, CDevCde and plate code.
 */
public interface CarManageService {

	List<Car> getBindCar(String userId);

	void save(SubmitCarInfo carInfo);

	void unbindCar(String userId, String plateNumber);

	CarInfo getCarInfo(String userId, String plateNumber);


	Car updateCar(String userId, Car carInfo);

	List<CarUserInfo> getCarUserInfo(String userId, String plateNumber);

	Car updateDeviceInfo(String userId, Car car);

	/**
	 * applyBindDevice, bindDevice and checkBindingDevice take the same three arguments in the same
	 * order.
	 */
	void applyBindDevice(String mobilePhone, String CDevCde, String carPlateCode);

	void handleBindApply(BindApply carInfo, boolean handleResult);

	void bindDevice(String mobilePhone, String CDevCde, String carPlateCode);

	CheckBindResult checkBindingDevice(String mobilePhone, String CDevCde, String carPlateCode);

	List<BindApply> getBindApply(String userId);

	long getUnhandleApplyCount(String mobilePhone);

	void readApply(BindApply bindApply);

}
