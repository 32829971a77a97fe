/*
 * Holds a name, an alert list, a primary alert and a flag; the constructor keeps the passed list
 * reference, not a copy.
 */
package app.alert.model;

import java.util.ArrayList;

public class AlertBatch {

    public String name;

    public ArrayList<AlertBase> alerts;

    public AlertBase primaryAlert;

    public boolean flagged;

    public AlertBatch(String name, ArrayList<AlertBase> alerts, AlertBase primaryAlert, boolean flagged) {

        this.name = name;

        this.alerts = alerts;

        this.primaryAlert = primaryAlert;

        this.flagged = flagged;
    }
}
