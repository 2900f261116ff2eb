/*
 * Runs a short background JavaFX task that yields a Chart chosen by the current mode; activate and
 * deactivate set the mode and then restart the service, which cancels any running task and starts
 * a new one built from that mode.
 */
package com.solrirel.licensing.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ActivationService extends Service<Chart> {
  /**
   * Written on the calling thread before restart() and read inside call() on the worker thread; a
   * null mode makes the switch throw NullPointerException.
   */
  private Mode mode;

  public enum Mode {
    ACTIVATE,
    DEACTIVATE
  }

  private Chart createActivated() {
    return new Chart(true, null);
  }

  /**
   * Sets the mode of the service to {@link Mode#ACTIVATE} and restarts it.
   */
  public void activate() {
    mode = Mode.ACTIVATE;
    restart();
  }

  @Override
  protected Task<Chart> createTask() {
    return new Task<Chart>() {

      @Override
      protected Chart call() throws Exception {
        for (int i = 0; i < 10; i++) {
          Thread.sleep(10);
          updateProgress(i, 100.0);
        }
          switch (mode) {
            case ACTIVATE:
              return createActivated();
            case DEACTIVATE:
              return createDeactivated();
          }
          throw new IllegalArgumentException();
      }
    };
  }

  private Chart createDeactivated() {
    return new Chart(true, null);
  }

  /**
   * Sets the mode of the service to {@link Mode#DEACTIVATE} and restarts it.
   */
  public void deactivate() {
    mode = Mode.DEACTIVATE;
    restart();
  }
}
