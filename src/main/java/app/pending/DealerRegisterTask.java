/*
 * Pending entry that pairs an AlertDetails record with the dealer-register Q1 response type.
 * Entries live in the shared static Task.tasks list. removeTask clears every entry there that
 * matches by class and machine id, and getTractor and getType report which record and which
 * response the entry stands for.
 */
package app.pending;

import java.util.Iterator;

import app.model.AlertDetails;
import app.sms.SmsCodes;
import app.util.AppLog;

public class DealerRegisterTask implements Task {
    public static String TAG = "a";
    public AlertDetails tractor;

    public DealerRegisterTask(AlertDetails tractor) {
        this.tractor = tractor;
    }

    /**
     * Matches only another DealerRegisterTask with the same device id; compared with ==, which is
     * value equality only if getMachineId returns a primitive.
     */
    @Override
    public boolean isSameTask(Task task) {
        if (task == null) {
            return false;
        } else if (task == this) {
            return true;
        } else if (!(task instanceof DealerRegisterTask)) {
            return false;
        } else {
            DealerRegisterTask taskcast = (DealerRegisterTask) task;
            return this.tractor.getMachineId() == taskcast.tractor.getMachineId();
        }
    }

    @Override
    public void removeTask(Task task) {
        // Walks the shared Task.tasks list and asks each stored entry, not this instance, whether
        // it matches the argument. Only DealerRegisterTask entries with an equal machine id, or
        // the argument itself, are removed, and every match goes, not just the first.
        // Iterator.remove keeps the walk valid where list.remove would throw
        // ConcurrentModificationException.
        Iterator<Task> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Task l = iterator.next();
            if(l.isSameTask(task)) {
                iterator.remove();
                AppLog.verbose(TAG, "in removeTask. removed DealerRegisterTaskTractor");
            }
        }
    }

    @Override
    public AlertDetails getTractor() {
        return tractor;
    }

    @Override
    public SmsCodes.ResponseType getType() {
        return SmsCodes.ResponseType.Q1_RESPONSE_DEALER_REGISTER_TRACTOR;
    }
}
