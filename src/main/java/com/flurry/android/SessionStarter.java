/*
 * Runnable that defers two FlurryAgent calls on the stored agent and context to whatever thread
 * runs it.
 */
package com.flurry.android;

import android.content.Context;

final class SessionStarter implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean flag;

    SessionStarter(FlurryAgent agent, Context context, boolean flag) {
        super();
        this.agent = agent;
        this.context = context;
        this.flag = flag;
    }

    public void run() {
        // access$2200 is skipped once the agent's t field is true.
        if(!this.agent.t) {
            FlurryAgent.access$2200(this.agent, this.context);
        }

        FlurryAgent.access$2300(this.agent, this.context, this.flag);
    }
}
