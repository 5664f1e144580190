/*
 * Executor that runs each task at once on the calling thread, through one shared instance.
 */
package app.sync;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {
  public static final DirectExecutor INSTANCE = new DirectExecutor();

  @Override
  public void execute(Runnable command) {
    command.run();
  }

  private DirectExecutor() {}
}
