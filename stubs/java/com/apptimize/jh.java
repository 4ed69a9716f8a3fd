/*
 * Stand-in for an internal class of the Apptimize SDK (not served by any registry), only as far as
 * com.apptimize.ll uses it: the task that reports the variant ll carries. With no experiment
 * service behind the stand-in there is nowhere to report it, so running it does nothing.
 */
package com.apptimize;

final class jh implements Runnable {
    final ll a;

    jh(ll a) {
        this.a = a;
    }

    @Override
    public void run() {
    }
}
