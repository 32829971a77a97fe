/*
 * Pending entry that pairs an AlertDetails record with the I12 accept response type and is held in
 * the shared static Task.tasks list. removeTask deletes matching entries from that list.
 */
package app.pending;

import java.util.Iterator;

import app.model.AlertDetails;
import app.sms.SmsCodes;
import app.util.AppLog;

public class I12Task implements Task {
    public static String TAG = "c";
    public AlertDetails tractor;

    public I12Task(AlertDetails tractor) {
        this.tractor = tractor;
    }

    @Override
    public boolean isSameTask(Task task) {
        if (task == null) {
            return false;
        } else if (task == this) {
            return true;
        } else if (!(task instanceof I12Task)) {
            return false;
        } else {
            // Reached only for another I12Task. The match rests on getMachineId compared with ==,
            // which is value equality only when that getter returns a primitive.
            I12Task taskcast = (I12Task) task;
            return this.tractor.getMachineId() == taskcast.tractor.getMachineId();
        }
    }

    @Override
    public void removeTask(Task task) {
        // Each stored entry decides the match, so entries of other Task classes always stay. Every
        // I12Task with the same machine id is removed through the iterator, and each removal is
        // logged.
        Iterator<Task> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Task l = iterator.next();
            if(l.isSameTask(task)) {
                iterator.remove();
                AppLog.verbose(TAG, "in removeTask. removed I12TaskTractor");
            }
        }
    }

    @Override
    public AlertDetails getTractor() {
        return tractor;
    }

    @Override
    public SmsCodes.ResponseType getType() {
        return SmsCodes.ResponseType.I12_RESPONSE_VALUE_ACCEPT;
    }
}
