/*
 * Callback for when an ad becomes ready, plus a teardown method.
 */
package ads;

public interface AdReadyListener {
    public void notifyReady();

    public void destroy();
}
