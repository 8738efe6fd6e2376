/*
 * Keeps one manager per integer key, each owning a stack of dialog fragments. getInstance is
 * synchronized on the class. getDialogStack returns the live stack, so callers push, pop and clear
 * it directly.
 */
package com.weldatra.paysdk.view.util;

import android.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 弹窗管理器，每个编号一个，记录已显示的弹窗
 */
public class DialogManager {
    private static final Map<Integer, DialogManager> INSTANCES = new HashMap<>();

    private final Stack<DialogFragment> dialogStack = new Stack<>();

    /**
     * Creates a manager on first request for a key and returns that same manager for every later
     * request.
     */
    public static synchronized DialogManager getInstance(int key) {
        DialogManager manager = INSTANCES.get(key);
        if (manager == null) {
            manager = new DialogManager();
            INSTANCES.put(key, manager);
        }
        return manager;
    }

    public Stack<DialogFragment> getDialogStack() {
        return dialogStack;
    }
}
