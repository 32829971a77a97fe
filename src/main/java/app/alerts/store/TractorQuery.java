package app.alerts.store;

import app.alert.model.MachineInfo;

import java.util.ArrayList;

/**
 * Read access to the stored tractors.
 */
public abstract class TractorQuery {
        /**
         * Returns every stored tractor, or null when there are none.
         */
        public abstract ArrayList<MachineInfo> getAllTractors();
}
