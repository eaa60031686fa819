/*
 * Holds one vehicle's latest tracking record as plain fields with getters and setters, read by
 * TrackingAdapter when it binds a row. Most values, including coordinates and flags such as state,
 * power_status and dlt_synch, are kept as strings that callers compare with equals. For that
 * reason the no-argument constructor starts every string at "" rather than null. The full
 * constructor takes track1 but not track3 or dlt_synch, which stay at "" and "0" until their
 * setters are called.
 */
package com.quaririo.tracker;

public class TrackingData {

    private int no;
    private String imei;
    private String data_date;
    private String plate_no;
    /**
     * Coordinates as text; "" means no position, and the adapter parses them with
     * Double.parseDouble only when they are non-empty.
     */
    private String lat, lng;
    private String state, gps_status;
    private int speed, heading;
    private String fuel_left;
    private String temp;
    private String iconPath;
    /**
     * Minutes since the last report; above 30 the adapter shows the connection-loss icon.
     */
    private int diff_minute;
    private String in1, in2, power_status;
    private String address, license, track1, track3;
    /**
     * The adapter compares ext_power <= engine_volt, and engine_volt -1 skips that comparison; the
     * no-argument constructor leaves both at 0.0.
     */
    private double engine_volt, ext_power;
    /**
     * Initialised here so that both constructors start it at "0", which hides the driver ID icon.
     */
    private String dlt_synch = "0";

    public TrackingData() {
        this.no = 0;
        this.imei = "";
        this.data_date = "";
        this.plate_no = "";
        this.lat = "";
        this.lng = "";
        this.state = "";
        this.gps_status = "";
        this.speed = 0;
        this.heading = 0;
        this.fuel_left = "";
        this.temp = "";
        this.iconPath = "";
        this.diff_minute = 0;
        this.in1 = "";
        this.in2 = "";
        this.power_status = "";
        this.address = "";
        this.license = "";
        this.track1 = "";
        this.track3 = "";

    }

    /**
     * The parameter order differs from the field order: engine_volt and ext_power come right after
     * state.
     */
    public TrackingData(int _no, String _imei, String _data_date, String _plate_no,
                        String _lat, String _lng, String _state,
                        double _engine_volt, double _ext_power,
                        String _gps_status, int _speed, int _heading,
                        String _fuel_left, String _temp, String _iconPath, int _diff_minute,
                        String _in1, String _in2, String _power_status, String _address,
                        String _license, String _track1
                        ) {
        this.no = _no;
        this.imei = _imei;
        this.data_date = _data_date;
        this.plate_no = _plate_no;
        this.lat = _lat;
        this.lng = _lng;
        this.state = _state;
        this.gps_status = _gps_status;
        this.speed = _speed;
        this.heading = _heading;
        this.fuel_left = _fuel_left;
        this.temp = _temp;
        this.iconPath = _iconPath;
        this.diff_minute = _diff_minute;
        this.in1 = _in1;
        this.in2 = _in2;
        this.power_status = _power_status;
        this.address = _address;
        this.license = _license;
        this.track1 = _track1;
        // track3 is not a parameter, so it starts as "" and the license rows stay hidden until
        // setTrack3 gives it a value.
        this.track3 = "";
        this.engine_volt = _engine_volt;
        this.ext_power = _ext_power;

    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getData_date() {
        return data_date;
    }

    public void setData_date(String data_date) {
        this.data_date = data_date;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public void setPlate_no(String plate_no) {
        this.plate_no = plate_no;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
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

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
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

    public String getIconPath() {
        // A null iconPath is returned as "", so callers can call length() on the result.
        return iconPath == null ? "" : iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getDiff_minute() {
        return diff_minute;
    }

    public void setDiff_minute(int diff_minute) {
        this.diff_minute = diff_minute;
    }

    public String getIn1() {
        return in1;
    }

    public void setIn1(String in1) {
        this.in1 = in1;
    }

    public String getIn2() {
        return in2;
    }

    public void setIn2(String in2) {
        this.in2 = in2;
    }

    public String getPower_status() {
        return power_status;
    }

    public void setPower_status(String power_status) {
        this.power_status = power_status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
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

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getDlt_synch() {
        return dlt_synch;
    }

    public void setDlt_synch(String dlt_synch) {
        this.dlt_synch = dlt_synch;
    }
}
