/*
 * Holds one tracking history record as a bean: an id, a date string, float coordinates, three
 * status strings, speed, heading and two power readings, each behind a getter and setter. It
 * implements Serializable, so instances can be written and read back through Java object
 * serialization. The string fields start as empty strings and the id, speed and heading start at
 * zero, so a new instance returns no null strings until a setter is given null.
 */
package com.quaririo.tracker;

import java.io.Serializable;

public class HistoryDataMap implements Serializable
{
    private int gpsdata_id = 0;
    private String data_date = "";
    private float lat;
    private float lng;
    private String state = "";
    private String gps_status = "";
    private String ext_power_status = "";
    private short speed = 0;
    private short heading = 0;
    private String car_status = "";
    private float engine_volt;
    private float ext_power;

    public int getGpsdata_id() {
        return gpsdata_id;
    }

    public void setGpsdata_id(int gpsdata_id) {
        this.gpsdata_id = gpsdata_id;
    }

    public String getData_date() {
        return data_date;
    }

    public void setData_date(String data_date) {
        this.data_date = data_date;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGps_status() {
        return gps_status;
    }

    public void setGps_status(String gps_status) {

        this.gps_status = gps_status;
    }

    public String getExt_power_status() {
        return ext_power_status;
    }

    public void setExt_power_status(String ext_power_status) {
        this.ext_power_status = ext_power_status;
    }

    /**
     * The value is stored as a short and widened to int on return, so a speed outside -32768 to
     * 32767 cannot be held.
     */
    public int getSpeed() {
        return speed;
    }

    public void setSpeed(short speed) {

        this.speed = speed;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(short heading) {
        this.heading = heading;
    }

    public String getCar_status() {
        return car_status;
    }

    public void setCar_status(String car_status) {
        this.car_status = car_status;
    }

    /**
     * The float field is widened to double on return; the setter below takes a short, so only
     * whole numbers can be stored, e.g. 12 reads back as 12.0.
     */
    public double getEngine_volt() {
        return engine_volt;
    }

    public void setEngine_volt(short engine_volt) {
        this.engine_volt = engine_volt;
    }

    public double getExt_power() {
        return ext_power;
    }

    /**
     * As with the engine reading, the short is widened to float and comes back from the getter as
     * a double.
     */
    public void setExt_power(short ext_power) {
        this.ext_power = ext_power;
    }

}
