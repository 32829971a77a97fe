/*
 * Gives AlertSource one field per value; each setter stores its argument and each getter returns
 * it unchanged. The fields are public, so code can read or write them directly and bypass the
 * accessors. It adds setEngineUtiId, the one method outside the abstract contract. Nothing
 * converts or checks the String values, and the numeric fields start at 0 or 0L.
 */
package app.alert.model;

public class DefaultAlertSource extends AlertSource {

    /**
     * date and time stay null until set; they are not derived from unixTime.
     */
    public String date;

    public String time;

    public String machineName;

    public String teleDeviceNo;

    /**
     * engineUti1 through engineUti7 are independent Strings; no total or cross-check is kept.
     */
    public String engineUti1;

    public String engineUti2;

    public String engineUti3;

    public String engineUti4;

    public String engineUti5;

    public String engineUti6;

    public String engineUti7;

    /**
     * The cumuEngineUti values are stored apart from the engineUti ones; setting an engineUti
     * value does not change its cumuEngineUti counterpart.
     */
    public String cumuEngineUti1;

    public String cumuEngineUti2;

    public String cumuEngineUti3;

    public String cumuEngineUti4;

    /**
     * Defaults to zero; only setEngineUtiId, which is not part of AlertSource, changes it.
     */
    public int engineUtiId;

    /**
     * Defaults to 0 until setMachineId is called or the field is written.
     */
    public int machineId;

    public String cumuEngineUti5;

    public String cumuEngineUti6;

    public String cumuEngineUti7;

    /**
     * Defaults to 0L; changed only through setUnixTime or the public field.
     */
    public long unixTime;

    @Override
    public void setEngineUti2(String engineUti2) {

        // Plain assignment, null included; any earlier value is overwritten.
        this.engineUti2 = engineUti2;
    }

    @Override
    public void setEngineUti3(String engineUti3) {

        this.engineUti3 = engineUti3;
    }

    @Override
    public void setEngineUti4(String engineUti4) {

        this.engineUti4 = engineUti4;
    }

    @Override
    public void setEngineUti5(String engineUti5) {

        this.engineUti5 = engineUti5;
    }

    @Override
    public void setEngineUti6(String engineUti6) {

        this.engineUti6 = engineUti6;
    }

    @Override
    public void setEngineUti7(String engineUti7) {

        this.engineUti7 = engineUti7;
    }

    @Override
    public void setCumuEngineUti1(String cumuEngineUti1) {

        // Writes only the cumulative slot; engineUti1 is untouched.
        this.cumuEngineUti1 = cumuEngineUti1;
    }

    @Override
    public void setCumuEngineUti2(String cumuEngineUti2) {

        this.cumuEngineUti2 = cumuEngineUti2;
    }

    @Override
    public void setCumuEngineUti3(String cumuEngineUti3) {

        this.cumuEngineUti3 = cumuEngineUti3;
    }

    @Override
    public void setCumuEngineUti4(String cumuEngineUti4) {

        this.cumuEngineUti4 = cumuEngineUti4;
    }

    @Override
    public void setMachineId(int machineId) {

        this.machineId = machineId;
    }

    @Override
    public void setCumuEngineUti5(String cumuEngineUti5) {

        this.cumuEngineUti5 = cumuEngineUti5;
    }

    @Override
    public void setCumuEngineUti6(String cumuEngineUti6) {

        this.cumuEngineUti6 = cumuEngineUti6;
    }

    @Override
    public void setCumuEngineUti7(String cumuEngineUti7) {

        this.cumuEngineUti7 = cumuEngineUti7;
    }

    @Override
    public void setUnixTime(long unixTime) {

        // No check on sign or range; any long is stored.
        this.unixTime = unixTime;
    }

    /**
     * Not declared in AlertSource, so a caller holding an AlertSource reference must cast to
     * DefaultAlertSource to call it.
     */
    public void setEngineUtiId(int engineUtiId) {

        this.engineUtiId = engineUtiId;
    }

    @Override
    public String getDate() {

        return date;
    }

    @Override
    public String getTime() {

        return time;
    }

    @Override
    public String getMachineName() {

        return machineName;
    }

    @Override
    public String getTeleDeviceNo() {

        return teleDeviceNo;
    }

    @Override
    public String getEngineUti1() {

        // Returns null until setEngineUti1 has run or the field has been assigned.
        return engineUti1;
    }

    @Override
    public String getEngineUti2() {

        return engineUti2;
    }

    @Override
    public String getEngineUti3() {

        return engineUti3;
    }

    @Override
    public String getEngineUti4() {

        return engineUti4;
    }

    @Override
    public String getEngineUti5() {

        return engineUti5;
    }

    @Override
    public String getEngineUti6() {

        return engineUti6;
    }

    @Override
    public String getEngineUti7() {

        return engineUti7;
    }

    @Override
    public String getCumuEngineUti1() {

        // Returns the stored String; no arithmetic combines it with engineUti1.
        return cumuEngineUti1;
    }

    @Override
    public String getCumuEngineUti2() {

        return cumuEngineUti2;
    }

    @Override
    public String getCumuEngineUti3() {

        return cumuEngineUti3;
    }

    @Override
    public String getCumuEngineUti4() {

        return cumuEngineUti4;
    }

    /**
     * Returns zero unless setEngineUtiId was called on this concrete type.
     */
    @Override
    public int getEngineUtiId() {

        return engineUtiId;
    }

    @Override
    public int getMachineId() {

        return machineId;
    }

    @Override
    public String getCumuEngineUti5() {

        return cumuEngineUti5;
    }

    @Override
    public String getCumuEngineUti6() {

        return cumuEngineUti6;
    }

    @Override
    public String getCumuEngineUti7() {

        return cumuEngineUti7;
    }

    @Override
    public long getUnixTime() {

        // Returned as stored, with no unit conversion.
        return unixTime;
    }

    @Override
    public void setDate(String date) {

        this.date = date;
    }

    @Override
    public void setTime(String time) {

        this.time = time;
    }

    @Override
    public void setMachineName(String machineName) {

        this.machineName = machineName;
    }

    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {

        this.teleDeviceNo = teleDeviceNo;
    }

    @Override
    public void setEngineUti1(String engineUti1) {

        // Follows the contract's order, so this setter sits apart from setEngineUti2 to
        // setEngineUti7 at the top of the class.
        this.engineUti1 = engineUti1;
    }
}
