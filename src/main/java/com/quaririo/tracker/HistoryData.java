/*
 * Holds one recorded history point of a vehicle as plain fields with getters and setters, which
 * the history adapters read to fill a list row. Strings start as "" and numbers as 0, and
 * Serializable lets an instance go through Java serialization since every field is a primitive or
 * a String.
 */
package com.quaririo.tracker;

import java.io.Serializable;

public class HistoryData implements Serializable {

    private int no = 0;
    private int gpsdata_id = 0;
    private String data_date ="";
    private double lat;
    private double lng;
    /**
     * The adapters call equals on state, gps_status, ext_power_status and track3, so these must
     * stay non-null; state "1" selects the green, yellow_n or acc_on icons and allows the driver
     * card.
     */
    private String state = "";
    /**
     * A value of "V" makes the adapters show the gpsv icon regardless of the other fields.
     */
    private String gps_status = "";
    private String ext_power_status = "";
    private int speed = 0;
    private int speed_limited = 0;
    /**
     * Mapped by the adapters to one of eight suffixes; only 0 to 360 gets a suffix.
     */
    private int heading = 0;
    private String car_status = "";
    /**
     * An empty track3 hides the license rows; track1 is shown only alongside it.
     */
    private String track3 = "";
    private String track1 = "";
    /**
     * 0 hides the driver card, 1 shows the on icon, higher values the off icon.
     */
    private int driver_id_status = 0;
    private String fuel_left = "";
    private String temp = "";
    /**
     * With both voltages left at 0.0, a stopped item in state "1" gets acc_on, since 0.0 is
     * neither -1 nor below ext_power; -1 here forces yellow_n.
     */
    private double engine_volt;
    private double ext_power;

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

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

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getState() { return state; }

    public void setState(String state) {
        this.state = state;
    }

    public String getGps_status() { return gps_status; }

    public void setGps_status(String gps_status) {
        this.gps_status = gps_status;
    }

    public String getExt_power_status() {
        return ext_power_status;
    }

    public void setExt_power_status(String ext_power_status) {
        this.ext_power_status = ext_power_status;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed_limited() {
        return speed_limited;
    }

    public void setSpeed_limited(int speed_limited) {
        this.speed_limited = speed_limited;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public String getCar_status() {
        return car_status;
    }

    public void setCar_status(String car_status) {
        this.car_status = car_status;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getFuel_left() {
        return fuel_left;
    }

    public void setFuel_left(String fuel_left) {
        this.fuel_left = fuel_left;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public double getEngine_volt() {
        return engine_volt;
    }

    public void setEngine_volt(double engine_volt) {
        this.engine_volt = engine_volt;
    }

    public double getExt_power() {
        return ext_power;
    }

    public void setExt_power(double ext_power) {
        this.ext_power = ext_power;
    }

    public int getDriver_id_status() {
        return driver_id_status;
    }

    public void setDriver_id_status(int driver_id_status) {
        this.driver_id_status = driver_id_status;
    }

}
