/*
 * Fills in an about screen: it shows a build label formatted from a string resource and wires
 * three buttons that each open an in-app browser screen. Each button builds its target by
 * appending a path string resource to the shared request base URL and passes the result in the
 * "url" extra. The drawer superclass learns which navigation entry belongs to this screen through
 * getNavigationItemId.
 */
package com.alriro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;

public class AboutActivity extends DrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView version = (TextView) findViewById(R.id.tv_version);
        // The assert only runs when assertions are enabled; otherwise a missing view shows up as a
        // NullPointerException on the next line.
        assert version != null;
        // The version name and build number are literals passed as the two format arguments of the
        // resource string; they are not read from the package.
        version.setText(getString(R.string.about_build_info, "5.4.1", 174));

        Button aboutButton = (Button) findViewById(R.id.button_about);
        assert aboutButton != null;
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Base URL and resource path are joined by plain concatenation, so any separating
                // slash must already be part of one of them.
                String aboutUrl = AlriRoJsonObjectRequest.baseUrl + getString(R.string.activity_url_about);
                Intent intent = new Intent(AboutActivity.this, BrowserHeaderlessActivity.class);
                intent.putExtra("url", aboutUrl);
                startActivity(intent);
            }
        });

        Button privacyButton = (Button) findViewById(R.id.button_privacy);
        assert privacyButton != null;
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String privacyUrl = AlriRoJsonObjectRequest.baseUrl + getString(R.string.activity_url_privacy);
                Intent intent = new Intent(AboutActivity.this, BrowserHeaderlessActivity.class);
                intent.putExtra("url", privacyUrl);
                startActivity(intent);
            }
        });

        Button disclaimerButton = (Button) findViewById(R.id.button_disclaimer);
        assert disclaimerButton != null;
        disclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String disclaimerUrl = AlriRoJsonObjectRequest.baseUrl + getString(R.string.activity_url_disclaimer);
                Intent intent = new Intent(AboutActivity.this, BrowserHeaderlessActivity.class);
                intent.putExtra("url", disclaimerUrl);
                startActivity(intent);
            }
        });
    }

    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_about;
    }
}
