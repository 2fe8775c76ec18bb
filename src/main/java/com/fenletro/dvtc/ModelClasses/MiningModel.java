/*
 * Holds one user's mining record as seven text fields, read and written through plain getters and
 * setters with no checks or conversion. Timestamps, currency total and speed are all kept as
 * strings, so any arithmetic or time comparison needs parsing by the caller.
 */
package com.fenletro.dvtc.ModelClasses;

public class MiningModel {

    /**
     * Fields are package-private, so classes in the same package can read or change them directly,
     * bypassing the setters.
     */
    String user_id, startTimeStamp, endTimeStamp, totalCurrency, currencySpeed, boosterStartTimeStamp, boosterEndTimeStamp;

    /**
     * Leaves every field null until the setters fill them in.
     */
    public MiningModel() {}

    /**
     * All seven parameters are String, so passing them in the wrong order still compiles; the
     * order must match the field list exactly.
     */
    public MiningModel(String user_id, String startTimeStamp, String endTimeStamp, String totalCurrency, String currencySpeed, String boosterStartTimeStamp, String boosterEndTimeStamp) {
        this.user_id = user_id;
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
        this.totalCurrency = totalCurrency;
        this.currencySpeed = currencySpeed;
        this.boosterStartTimeStamp = boosterStartTimeStamp;
        this.boosterEndTimeStamp = boosterEndTimeStamp;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(String startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public String getEndTimeStamp() {
        return endTimeStamp;
    }

    public void setEndTimeStamp(String endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    public String getTotalCurrency() {
        return totalCurrency;
    }

    public void setTotalCurrency(String totalCurrency) {
        this.totalCurrency = totalCurrency;
    }

    public String getCurrencySpeed() {
        return currencySpeed;
    }

    public void setCurrencySpeed(String currencySpeed) {
        this.currencySpeed = currencySpeed;
    }

    public String getBoosterStartTimeStamp() {
        return boosterStartTimeStamp;
    }

    public void setBoosterStartTimeStamp(String boosterStartTimeStamp) {
        this.boosterStartTimeStamp = boosterStartTimeStamp;
    }

    public String getBoosterEndTimeStamp() {
        return boosterEndTimeStamp;
    }

    public void setBoosterEndTimeStamp(String boosterEndTimeStamp) {
        this.boosterEndTimeStamp = boosterEndTimeStamp;
    }
}
