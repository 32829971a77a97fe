/*
 * Holds a count of alerts against a machine key and a country name, with public fields and plain
 * getters and setters that do no checking.
 */
package app.alert.model;

// -------------------------------------------------------------------------------------------------
public class AlertPair {

    // ---------------------------------------------------------------------------------------------
    // core identity fields
    public String machineKey;

    // context fields
    public String countryName;

    // counter field
    public int alertCount;

    // ---------------------------------------------------------------------------------------------
    public int getAlertCount() {

        // alertCount starts at 0 and changes only by assignment; nothing here increments it.
        return alertCount;
    }

    // ---------------------------------------------------------------------------------------------
    public String getCountryName() {

        return countryName;
    }

    // ---------------------------------------------------------------------------------------------
    public String getMachineKey() {

        // machineKey is a String, distinct from the int machine ids used by the alert types.
        return machineKey;
    }

    // ---------------------------------------------------------------------------------------------
    public void setAlertCount(int alertCount) {

        this.alertCount = alertCount;
    }

    // ---------------------------------------------------------------------------------------------
    public void setCountryName(String countryName) {

        // Stored as given; a null name stays null.
        this.countryName = countryName;
    }

    // ---------------------------------------------------------------------------------------------
    public void setMachineKey(String machineKey) {

        this.machineKey = machineKey;
    }
}
