/*
 * Stores a variant id and, when run, passes a new jh built from itself to be.b.
 */
package com.apptimize;

final class ll implements Runnable {

    final Long variantId;

    ll(Long variant) {
        this.variantId = variant;
    }

    @Override
    public final void run() {
        be.b(new jh(this));
    }
}
