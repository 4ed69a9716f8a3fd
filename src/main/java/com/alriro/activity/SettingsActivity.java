/*
 * Shows a switch for seasonal messages on the settings screen and keeps it in step with a boolean
 * in the shared app preferences. The switch's starting state is read from that key, and each
 * toggle logs a "preference" analytics event and then writes the new value back under the same
 * key.
 */
package com.alriro.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import android.support.v4.util.ArrayMap;

public class SettingsActivity extends DrawerActivity {

    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Setup seasonal message settings
         */
        Switch seasonalMessagesSwitch = findViewById(R.id.settings_notifications_switch);

        // The switch starts checked when the key has never been written, because the lookup
        // defaults to true.
        seasonalMessagesSwitch.setChecked(AlriRoApplication.getInstance().getAppPreferences().preferences.getBoolean("display leanplum messages", true));
        seasonalMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String state = isChecked ? "on" : "off";
                // Switching off, for example, logs preference=seasonalNotifications with
                // state=off.
                ArrayMap<String, String> params = new ArrayMap<>();

                params.put("preference", "seasonalNotifications");
                params.put("state", state);

                AlriRoApplication.getInstance().getAnalytics().logEvent("preference", params);

                /*
                * Update the preferences
                */
                SharedPreferences.Editor editor = AlriRoApplication.getInstance().getAppPreferences().preferences.edit();

                editor.putBoolean("display leanplum messages", isChecked);
                // apply() writes to disk in the background, but the in-memory preferences hold the
                // new value at once, so the next read here sees it.
                editor.apply();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }


}
