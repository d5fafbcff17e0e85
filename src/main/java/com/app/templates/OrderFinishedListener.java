/*
 * Callback with no arguments that the sender task calls after its send loop ends.
 */
package com.app.templates;

public interface OrderFinishedListener {
  public void onFinished();
}
