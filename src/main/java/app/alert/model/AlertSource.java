/*
 * Declares only abstract getters and setters, with no fields or logic; DefaultAlertSource is the
 * concrete class that stores each value in a public field. Every engineUti and cumuEngineUti value
 * is a String, carried alongside date, time, machine name, device number, an int machine id and a
 * long unix time.
 */
package app.alert.model;

/**
 * Contract for one day's engine utilisation report of a machine: seven bands for the day and seven
 * cumulative; getEngineUtiId has no setter here.
 */
public abstract class AlertSource {

    /**
     * Setters and getters are declared in mixed order, and setEngineUti1 comes last, so the seven
     * engineUti setters are split across the class.
     */
    public abstract void setEngineUti2(String engineUti2);

    public abstract void setEngineUti3(String engineUti3);

    public abstract void setEngineUti4(String engineUti4);

    public abstract void setEngineUti5(String engineUti5);

    public abstract void setEngineUti6(String engineUti6);

    public abstract void setEngineUti7(String engineUti7);

    public abstract void setCumuEngineUti1(String cumuEngineUti1);

    public abstract void setCumuEngineUti2(String cumuEngineUti2);

    public abstract void setCumuEngineUti3(String cumuEngineUti3);

    public abstract void setCumuEngineUti4(String cumuEngineUti4);

    public abstract void setMachineId(int machineId);

    public abstract void setCumuEngineUti5(String cumuEngineUti5);

    public abstract void setCumuEngineUti6(String cumuEngineUti6);

    public abstract void setCumuEngineUti7(String cumuEngineUti7);

    public abstract void setUnixTime(long unixTime);

    /**
     * date and time are Strings kept separately from getUnixTime; the contract does not tie them
     * together.
     */
    public abstract String getDate();

    public abstract String getTime();

    public abstract String getMachineName();

    public abstract String getTeleDeviceNo();

    public abstract String getEngineUti1();

    public abstract String getEngineUti2();

    public abstract String getEngineUti3();

    public abstract String getEngineUti4();

    public abstract String getEngineUti5();

    public abstract String getEngineUti6();

    public abstract String getEngineUti7();

    public abstract String getCumuEngineUti1();

    public abstract String getCumuEngineUti2();

    public abstract String getCumuEngineUti3();

    public abstract String getCumuEngineUti4();

    /**
     * Read-only in this contract; implementers decide how engineUtiId is set.
     */
    public abstract int getEngineUtiId();

    /**
     * In DefaultAlertSource this reads 0 until it is set.
     */
    public abstract int getMachineId();

    public abstract String getCumuEngineUti5();

    public abstract String getCumuEngineUti6();

    public abstract String getCumuEngineUti7();

    /**
     * A long unixTime with no unit fixed by the contract.
     */
    public abstract long getUnixTime();

    public abstract void setDate(String date);

    public abstract void setTime(String time);

    public abstract void setMachineName(String machineName);

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    /**
     * With this method, each engineUti and cumuEngineUti slot has both a setter and a getter.
     */
    public abstract void setEngineUti1(String engineUti1);
}
