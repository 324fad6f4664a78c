/*
 * Mutable holder for one driving report. It keeps text for a possible abnormality, a tip, the
 * driving time and the date, plus Float values for total mileage and average speed; it has no
 * behaviour beyond its getters and setters.
 */
package com.prisavel.app.car.entity;

public class CarDriveReport {
	private String maybeAbn;
	private String tipInfo;
	/**
	 * The Float fields are boxed, so they stay null until a setter fills them, and callers must
	 * check for null before unboxing.
	 */
	private Float totalMileage;
	private String drivieTime;
	private Float avgSpeed;
	private String driveDate;
	
	public String getMaybeAbn() {
		return maybeAbn;
	}
	public void setMaybeAbn(String maybeAbn) {
		this.maybeAbn = maybeAbn;
	}
	public String getTipInfo() {
		return tipInfo;
	}
	public void setTipInfo(String tipInfo) {
		this.tipInfo = tipInfo;
	}
	public Float getTotalMileage() {
		return totalMileage;
	}
	public void setTotalMileage(Float totalMileage) {
		this.totalMileage = totalMileage;
	}
	public String getDrivieTime() {
		return drivieTime;
	}
	public void setDrivieTime(String drivieTime) {
		this.drivieTime = drivieTime;
	}
	public Float getAvgSpeed() {
		return avgSpeed;
	}
	public void setAvgSpeed(Float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}
	public String getDriveDate() {
		return driveDate;
	}
	public void setDriveDate(String driveDate) {
		this.driveDate = driveDate;
	}
	
}
