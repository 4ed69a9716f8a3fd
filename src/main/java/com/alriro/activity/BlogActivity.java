/*
 * Feed screen for the "features" content section: it looks the section up in the registry, passes
 * it to the superclass's showSection with the fixed argument 2, and marks the blog drawer entry.
 */
package com.alriro.activity;

import android.os.Bundle;

import com.alriro.android.ui.R;
import com.alriro.model.ContentSection;

import unnamed.ContentSectionRegistry;

public class BlogActivity extends FeedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContentSection content = ContentSectionRegistry.getSection(this, "features");

        showSection(2, content);
    }

    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_blog;
    }
}
