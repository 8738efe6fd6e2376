package com.weldatra.paysdk.task;

/**
 * 任务分发器
 */
public class TaskDispatcher {
    private static final TaskDispatcher INSTANCE = new TaskDispatcher();

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing makes the dispatcher wait, so it is ready at once and runs the callback on the
     * calling thread.
     */
    public void execute(ReadyCallback callback) {
        // Called exactly once per execute, before execute returns.
        callback.onReady();
    }

    public interface ReadyCallback {
        void onReady();
    }
}
