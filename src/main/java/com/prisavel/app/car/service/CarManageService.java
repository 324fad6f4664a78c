package com.prisavel.app.car.service;

import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.CarInfo;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.SubmitCarInfo;

import java.util.List;

/**
 * Car binding and car data operations, keyed either by user id and device id or by mobile
 * phone and CDevCde with the device password.
 */
public interface CarManageService {

	List<Car> getBindCar(String userId);

	void save(SubmitCarInfo carInfo);

	void unbindCar(String userId, String deviceId);

	CarInfo getCarInfo(String userId, String deviceId);


	Car updateCar(String userId, Car carInfo);

	List<CarUserInfo> getCarUserInfo(String deviceId, String userId);

	Car updateDeviceInfo(String userId, Car car);

	/**
	 * applyBindDevice, bindDevice and checkBindingDevice take the same three arguments in the same
	 * order.
	 */
	void applyBindDevice(String mobilePhone, String CDevCde, String devicePassword);

	void handleBindApply(BindApply apply, boolean agree);

	void bindDevice(String mobilePhone, String CDevCde, String devicePassword);

	CheckBindResult checkBindingDevice(String mobilePhone, String CDevCde, String devicePassword);

	List<BindApply> getBindApply(String userId);

	long getUnhandleApplyCount(String mobilePhone);

	void readApply(BindApply bindApply);

}
