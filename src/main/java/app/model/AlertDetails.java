/*
 * Mutable record of customer, device, registration and status fields, exposed as public fields
 * with matching getters and setters. Equality is keyed on machineId, teleDeviceNo and
 * serialNumber. Nothing in the class derives one field from another. For example, date, time and
 * unixTime stay in step only if whoever sets them keeps them so.
 */
package app.model;

/**
 * equals uses only machineId, teleDeviceNo and serialNumber. Every other field is ignored, and
 * hashCode is not overridden.
 */
public class AlertDetails {

    /**
     * countryCode and customerCountryCode are separate fields, and each is set only through its
     * own setter or by direct assignment.
     */
    public String countryCode;
    public String customerCountryCode;
    public int customerId;

    public String customerName;
    public String customerPhoneNo;
    public String date;
    public String hourMeterValue;
    /**
     * These int status fields have no range checks here. Any int is accepted, and fields that are
     * never set read 0.
     */
    public int i10SmsStatus;
    public int i12SmsStatus;
    public int factoryFit;

    public int ulsdFuelSenderOn;
    public int dealerRegistrationStatus;
    public int registrationStatus;
    public String serialNumber;

    public void setDate(String date) {
        this.date = date;
    }

    public void setHourMeterValue(String hourMeterValue) {
        this.hourMeterValue = hourMeterValue;
    }

    public void setI10SmsStatus(int i10SmsStatus) {
        this.i10SmsStatus = i10SmsStatus;
    }

    public void setI12SmsStatus(int i12SmsStatus) {
        this.i12SmsStatus = i12SmsStatus;
    }

    public void setFactoryFit(int factoryFit) {
        this.factoryFit = factoryFit;
    }

    public void setUlsdFuelSenderOn(int ulsdFuelSenderOn) {
        this.ulsdFuelSenderOn = ulsdFuelSenderOn;
    }

    public void setDealerRegistrationStatus(int dealerRegistrationStatus) {
        this.dealerRegistrationStatus = dealerRegistrationStatus;
    }

    public void setRegistrationStatus(int registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTeleDeviceNo(String teleDeviceNo) {
        this.teleDeviceNo = teleDeviceNo;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public void setUnixTime(long unixTime) {
        this.unixTime = unixTime;
    }

    public void setUnpairStatus(int unpairStatus) {
        this.unpairStatus = unpairStatus;
    }

    public void setAlertCount(int alertCount) {
        this.alertCount = alertCount;
    }

    public String teleDeviceNo;
    public String time;
    public int machineId;
    public long unixTime;

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhoneNo() {
        return customerPhoneNo;
    }

    public String getDate() {
        return date;
    }

    public String getHourMeterValue() {
        return hourMeterValue;
    }

    public int getI10SmsStatus() {
        return i10SmsStatus;
    }

    public int getI12SmsStatus() {
        return i12SmsStatus;
    }

    public int getFactoryFit() {
        return factoryFit;
    }

    public int getUlsdFuelSenderOn() {
        return ulsdFuelSenderOn;
    }

    public int getDealerRegistrationStatus() {
        return dealerRegistrationStatus;
    }

    public int getRegistrationStatus() {
        return registrationStatus;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getTeleDeviceNo() {
        return teleDeviceNo;
    }

    public String getTime() {
        return time;
    }

    public int getMachineId() {
        return machineId;
    }

    public long getUnixTime() {
        return unixTime;
    }

    public int getUnpairStatus() {
        return unpairStatus;
    }

    public int getAlertCount() {
        return alertCount;
    }

    /**
     * Like the other int fields, these read 0 until set.
     */
    public int unpairStatus;
    public int alertCount;

    @Override
    public boolean equals(Object other) {
        // The identity check runs before any field is read, so an instance with a null
        // teleDeviceNo or serialNumber still equals itself.
        if (other == this) {
            return true;
        }
        // A null argument fails instanceof, so the method returns false.
        if (other instanceof AlertDetails) {
            // A null teleDeviceNo or serialNumber on the other instance gives false, because
            // String.equals(null) returns false.
            AlertDetails alert = (AlertDetails) other;
            // teleDeviceNo and serialNumber on this instance must be non-null, or the comparison
            // throws NullPointerException.
            return ((this.machineId == alert.machineId) &&
                    (this.teleDeviceNo.equals(alert.teleDeviceNo)) &&
                    (this.serialNumber.equals(alert.serialNumber)));
        } else {
            return false;
        }
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Takes a status string and does nothing with it. Calling it changes no field.
     */
    public void noOp(String status) {

    }

    public void setCustomerCountryCode(String customerCountryCode) {
        this.customerCountryCode = customerCountryCode;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerPhoneNo(String customerPhoneNo) {
        this.customerPhoneNo = customerPhoneNo;
    }

    public String getCustomerCountryCode() {
        return customerCountryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
