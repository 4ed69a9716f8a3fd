/*
 * Stand-in for an internal class of the Apptimize SDK (not served by any registry), only as far as
 * com.apptimize.l1 uses it: the accessor of one of its private static values. With no SDK behind
 * it the value is never set.
 */
package com.apptimize;

final class un {
    private static String a;

    static String _access$000() {
        return a;
    }
}
