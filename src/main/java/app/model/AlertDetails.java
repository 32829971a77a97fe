package app.model;

/**
 * equals uses only deviceId, destination and mobileNumber. Every other field is ignored, and
 * hashCode is not overridden.
 */
public class AlertDetails {

    public String messageBody;
    public String registrationStatus;
    public int statusCode;

    public String hourMeter;
    public String engineCode;
    public String command;
    public String extra;
    public int responseType;
    public int retries;
    public int flags;

    public int attempts;
    public int errorCode;
    public int fuelLevel;
    public String mobileNumber;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setFuelLevel(int fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String destination;
    public String checksum;
    public int deviceId;
    public long timestamp;

    public int getStatusCode() {
        return statusCode;
    }

    public String getHourMeter() {
        return hourMeter;
    }

    public String getEngineCode() {
        return engineCode;
    }

    public String getCommand() {
        return command;
    }

    public String getExtra() {
        return extra;
    }

    public int getResponseType() {
        return responseType;
    }

    public int getRetries() {
        return retries;
    }

    public int getFlags() {
        return flags;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getDestination() {
        return destination;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPriority() {
        return priority;
    }

    public int getSequence() {
        return sequence;
    }

    public int priority;
    public int sequence;

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof AlertDetails) {
            AlertDetails alert = (AlertDetails) other;
            // destination and mobileNumber on this instance must be non-null, or the comparison
            // throws NullPointerException.
            return ((this.deviceId == alert.deviceId) &&
                    (this.destination.equals(alert.destination)) &&
                    (this.mobileNumber.equals(alert.mobileNumber)));
        } else {
            return false;
        }
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * Ignores its argument and changes no state.
     */
    public void noOp(String status) {

    }

    public void setRegistrationStatus(String status) {
        this.registrationStatus = status;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }

    /**
     * Stores the value as given. Any scaling happens elsewhere, for example in
     * SmsUtils.getScaledHourMeterValue2.
     */
    public void setHourMeter(String hourMeterValue) {
        hourMeter = hourMeterValue;
    }

    public void setEngineCode(String engineCode) {
        this.engineCode = engineCode;
    }

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public String getMessageBody() {
        return messageBody;
    }
}
