/*
 * Holds one forecast day for a city: strings for date, weekday, temperatures, wind, conditions and
 * icon, plus an integer air quality index.
 */
package com.prisavel.app.car.entity;

/**
 * One day of a weather forecast.
 */
public class WeatherForm {

    private String city;
    private String ddate;
    private String week;
    /**
     * temp and realTemp are separate strings, both kept as given with no parsing and no units
     * added.
     */
    private String temp;
    private String wind;
    private String weather;
    private String img;
    private String realTemp;
    /**
     * An int, so an unset index reads 0, which can't be told apart from a reported 0.
     */
    private int aqi;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDdate() {
        return ddate;
    }

    public void setDdate(String ddate) {
        this.ddate = ddate;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getRealTemp() {
        return realTemp;
    }

    public void setRealTemp(String realTemp) {
        this.realTemp = realTemp;
    }

    public int getAqi() {
        return aqi;
    }

    public void setAqi(int aqi) {
        this.aqi = aqi;
    }
}
