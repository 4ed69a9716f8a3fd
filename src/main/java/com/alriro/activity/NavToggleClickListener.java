package com.alriro.activity;

import android.view.View;

/**
 * Simple click listener for the hamburger icon. If the drawer
 * is already open, it closes it. If it is closed, it opens
 * it.
 */
final class NavToggleClickListener implements View.OnClickListener {

    final DrawerActivity drawer;

    NavToggleClickListener(DrawerActivity drawer) {
        super();
        this.drawer = drawer;
    }

    @Override
    public final void onClick(View view) {
        // Toggles based on whether the drawer is currently open, as set by the drawer layout.
        if (drawer.drawerLayout.d()) {
            drawer.drawerLayout.b();
        } else {
            drawer.drawerLayout.a();
        }
    }
}
