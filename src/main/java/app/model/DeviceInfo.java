package app.model;

/**
 * equals compares identity by deviceId and serialNumber only. hashCode is not overridden, so
 * hash-based collections will not treat equal instances as the same key.
 */
public class DeviceInfo {

    public String name;
    public String address;
    public int deviceId;
    public String serialNumber;
    public String phone;

    public String model;
    public String owner;
    public int status;
    public boolean active;
    public String firmware;
    public long uptime;
    public int messageType;

    /**
     * Boxed so it can be null. It starts at 0 until set.
     */
    public Long lastSeen = 0L;

    public DeviceInfo() {

    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getPhone() {
        return phone;
    }

    public String getModel() {
        return model;
    }

    public String getOwner() {
        return owner;
    }

    public int getStatus() {
        return status;
    }


    public String getFirmware() {
        return firmware;
    }

    public long getUptime() {
        return uptime;
    }

    public int getMessageType() {
        return messageType;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof DeviceInfo) {
            DeviceInfo aboutDevice = (DeviceInfo) other;
            // Throws NullPointerException when this instance has no serialNumber. A null
            // serialNumber on the other side gives false.
            return (this.deviceId == aboutDevice.deviceId && this.serialNumber.equals(aboutDevice.serialNumber));
        } else {
            return false;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
