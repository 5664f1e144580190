/*
 * Callbacks for a task's start and finish, and for its progress as current against total.
 */
package app.net;

public interface ProgressListener {
    void onProgress(long current, long total);

    void onStart();

    void onFinish();
}
