/*
 * Stand-in for an internal class of the Apptimize SDK (not served by any registry), only as far as
 * com.apptimize.ll uses it: b() hands a task to the SDK's worker. With no SDK thread here the task
 * runs at once on the caller's thread.
 */
package com.apptimize;

final class be {
    static void b(Runnable task) {
        task.run();
    }
}
