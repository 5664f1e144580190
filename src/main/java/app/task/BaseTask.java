package app.task;

import rs.core.task.Task2;

/**
 * Abstract base for tasks built on Task2.
 */
public abstract class BaseTask extends Task2 {
}
