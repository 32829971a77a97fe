package app.pending;

import java.util.ArrayList;

import app.model.AlertDetails;
import app.sms.SmsCodes;

// Shared list of pending tasks awaiting a response
public interface Task {
    /**
     * Interface fields are static, so this one list is shared by every task type and instance.
     */
    ArrayList<Task> tasks = new ArrayList<>();
    boolean isSameTask(Task task);
    void removeTask(Task task);
    AlertDetails getTractor();
    SmsCodes.ResponseType getType();
}
