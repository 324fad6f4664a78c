/*
 * Serializable holder for a fault-detail record bound by Jackson. Each field is tied to its JSON
 * key through @JsonProperty, so the Java names can differ from the keys; for example, spnCoode
 * reads "spn_code" and licenseNo reads "car_id" as a list of strings. faultInfo holds the nested
 * CatFaultData entries.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class CarFaultDetailsApi implements Serializable {
	private static final long serialVersionUID = 7247714666080613223L;
	@JsonProperty(value = "faultType")
	private String faultType;
	@JsonProperty(value = "fmi_code")
	private String fmiCode;
	@JsonProperty(value = "spn_code")
	private String spnCoode;
	/**
	 * Binding follows the annotation value, not the field name, so renaming a field keeps the JSON
	 * mapping, but editing the value string changes which key is read.
	 */
	@JsonProperty(value = "car_id")
	private List<String> licenseNo;
	@JsonProperty(value = "faultInfo")
	private List<CatFaultData>faultInfo;
	public String getFaultType() {
		return faultType;
	}
	public void setFaultType(String faultType) {
		this.faultType = faultType;
	}
	public String getFmiCode() {
		return fmiCode;
	}
	public void setFmiCode(String fmiCode) {
		this.fmiCode = fmiCode;
	}
	public String getSpnCoode() {
		return spnCoode;
	}
	public void setSpnCoode(String spnCoode) {
		this.spnCoode = spnCoode;
	}
	public List<String> getLicenseNo() {
		return licenseNo;
	}
	public void setLicenseNo(List<String> licenseNo) {
		this.licenseNo = licenseNo;
	}
	public List<CatFaultData> getFaultInfo() {
		return faultInfo;
	}
	public void setFaultInfo(List<CatFaultData> faultInfo) {
		this.faultInfo = faultInfo;
	}
	
	
}
