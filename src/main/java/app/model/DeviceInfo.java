/*
 * Mutable holder of customer, contact, location, count and timing fields, with getters and
 * setters. Its equals treats two instances as the same customer when customerId and customerName
 * match.
 */
package app.model;

/**
 * equals compares identity by customerId and customerName only. hashCode is not overridden, so
 * hash-based collections will not treat equal instances as the same key.
 */
public class DeviceInfo {

    public String codePlusNumber;
    public String countryCode;
    public int customerId;
    public String customerName;
    public String phone;

    public String date;
    public String location;
    /**
     * tractorCount and unseenAlertCount have no range checks, so their setters accept negative
     * values.
     */
    public int tractorCount;
    public boolean active;
    public String time;
    public long unixTime;
    public int unseenAlertCount;

    /**
     * Boxed Long initialized to 0L, so it is not null on a new instance. It has no getter or
     * setter and is reached only through the public field.
     */
    public Long lastSeen = 0L;

    /**
     * Sets nothing. Every field keeps its Java default (null, 0 or false), except lastSeen.
     */
    public DeviceInfo() {

    }

    public String getCodePlusNumber() {
        return codePlusNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getPhone() {
        return phone;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public int getTractorCount() {
        return tractorCount;
    }


    public String getTime() {
        return time;
    }

    public long getUnixTime() {
        return unixTime;
    }

    public int getUnseenAlertCount() {
        return unseenAlertCount;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object other) {
        // The identity check runs first, so an instance equals itself even when its customerName
        // is null.
        if (other == this) return true;
        // A null argument fails instanceof, so the method returns false.
        if (other instanceof DeviceInfo) {
            DeviceInfo aboutDevice = (DeviceInfo) other;
            // Throws NullPointerException when this instance has no customerName. A null
            // customerName on the other side gives false.
            return (this.customerId == aboutDevice.customerId && this.customerName.equals(aboutDevice.customerName));
        } else {
            return false;
        }
    }

    public void setCodePlusNumber(String codePlusNumber) {
        this.codePlusNumber = codePlusNumber;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTractorCount(int tractorCount) {
        this.tractorCount = tractorCount;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUnixTime(long unixTime) {
        this.unixTime = unixTime;
    }

    public void setUnseenAlertCount(int unseenAlertCount) {
        this.unseenAlertCount = unseenAlertCount;
    }
}
