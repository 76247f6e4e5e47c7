/*
 * Runnable that calls FlurryAgent.access$3700 with the stored object's b and a.
 */
package com.flurry.android;

final class AgentTask implements Runnable {

  private a parms_;

  AgentTask(a parms) {
    parms_ = parms;
  }

  public void run() {
    FlurryAgent.access$3700(parms_.b, parms_.a);
  }
}
