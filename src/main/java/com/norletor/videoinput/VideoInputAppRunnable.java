/*
 * Runnable that, when run, casts its stored target to VideoInputApp and calls runEnableComponents
 * on it.
 */
package com.norletor.videoinput;

final class VideoInputAppRunnable implements Runnable {

  private final Object target;

  private final void invokeTarget() {
    ((VideoInputApp) target).runEnableComponents();
  }

  public VideoInputAppRunnable(Object target) {
    this.target = target;
  }

  @Override
  public final void run() {
    invokeTarget();
  }

}
