/*
 * Carries one notification's five text fields (imei, plate number, message, event time and send
 * time) through plain getters and setters. Each field starts as an empty string, so a message
 * whose setters are never called binds as blank text rather than null.
 */
package model;

/**
 * One notification message of the signed-in user, as the notification endpoint lists it.
 */
public class NotificationMessage {

    private String imei = "";
    private String plateNo = "";
    private String msg = "";
    private String eventTime = "";
    private String sendTime = "";

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }
}
