package com.alriro.activity;

import android.view.View;
import android.support.v4.view.GravityCompat;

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
        if (drawer.drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawer.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawer.drawerLayout.openDrawer(GravityCompat.START);
        }
    }
}
