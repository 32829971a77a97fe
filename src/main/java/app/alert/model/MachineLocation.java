/*
 * Declares abstract getters and setters for one machine position report: date and time Strings,
 * double latitude and longitude, a long fixTime, a String vehicle speed, an int isQ3, and the
 * machine's id, name and device number; DefaultMachineLocation backs them with fields.
 */
package app.alert.model;

public abstract class MachineLocation {

    public abstract String getDate();

    public abstract int getIsQ3();

    /**
     * Coordinates are plain doubles, with no range set by the contract.
     */
    public abstract double getLatitude();

    public abstract double getLongitude();

    public abstract int getMachineId();

    public abstract String getMachineName();

    public abstract String getTeleDeviceNo();

    public abstract String getVehicleSpeed();

    public abstract long getFixTime();

    public abstract String getTime();

    public abstract void setDate(String date);

    public abstract void setIsQ3(int isQ3);

    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);

    public abstract void setMachineId(int machineId);

    public abstract void setMachineName(String machineName);

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    public abstract void setVehicleSpeed(String vehicleSpeed);

    public abstract void setFixTime(long fixTime);

    public abstract void setTime(String time);
}
