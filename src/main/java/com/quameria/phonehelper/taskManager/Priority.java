package com.quameria.phonehelper.taskManager;

/**
 * Task priorities: a higher one runs first.
 */
public class Priority {
    /** a module's information asked for by the PC */
    public static final int MODULE_INFO = 5;
}
