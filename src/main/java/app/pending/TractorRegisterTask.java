/*
 * Pending entry that pairs an AlertDetails record with the Q1 tractor-register response type and
 * is kept in the shared static Task.tasks list. removeTask deletes every entry matching it by
 * class and machine id.
 */
package app.pending;

import java.util.Iterator;

import app.model.AlertDetails;
import app.sms.SmsCodes;
import app.util.AppLog;

public class TractorRegisterTask implements Task {
    public static String TAG = "e";
    public AlertDetails tractor;

    public TractorRegisterTask(AlertDetails tractor) {
        this.tractor = tractor;
    }

    @Override
    public boolean isSameTask(Task task) {
        if (task == null) {
            return false;
        } else if (task == this) {
            return true;
        } else if (!(task instanceof TractorRegisterTask)) {
            return false;
        } else {
            // Reached only for another TractorRegisterTask. Machine ids are compared with ==, so
            // this is value equality only when getMachineId returns a primitive.
            TractorRegisterTask taskcast = (TractorRegisterTask) task;
            return this.tractor.getMachineId() == taskcast.tractor.getMachineId();
        }
    }

    @Override
    public void removeTask(Task task) {
        // Matching is asked of each stored entry, so other Task classes never match. Removal goes
        // through the iterator to avoid ConcurrentModificationException.
        Iterator<Task> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Task l = iterator.next();
            if(l.isSameTask(task)) {
                iterator.remove();
                AppLog.verbose(TAG, "in removeTask. removed TractorRegisterTask");
            }
        }
    }

    @Override
    public AlertDetails getTractor() {
        return tractor;
    }

    @Override
    public SmsCodes.ResponseType getType() {
        return SmsCodes.ResponseType.Q1_RESPONSE_TRACTOR_REGISTER;
    }
}
