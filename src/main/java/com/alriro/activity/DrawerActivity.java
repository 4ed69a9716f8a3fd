/*
 * Gives each drawer-reachable screen a shared shell. onCreate inflates the common layout, wires
 * the toolbar toggle and navigation menu, and fills the account header. It then inflates the
 * subclass's own content into a ViewStub chosen by getNavigationItemId. While started, the
 * activity listens on the event bus for login changes, alert changes, navigation customization,
 * server dialog commands and open-content requests, and turns each into a header refresh, an icon
 * swap, a dialog or a navigateTo call. Menu taps and open-content requests both end in navigateTo,
 * which logs an analytics event and starts the target screen through a task stack with a fade.
 */
package com.alriro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.event.CommandShowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.ThreadMode;

import android.support.v4.app.TaskStackBuilder;
import unnamed.CancelClickListener;
import unnamed.CommandDialogFragment;
import unnamed.CustomNavigation;
import unnamed.DismissClickListener;
import android.support.v7.app.ActionBarDrawerToggle;
import unnamed.EventBusProvider;
import unnamed.LoggedOutEvent;
import unnamed.LoggedInEvent;
import unnamed.AlertsChangedEvent;
import org.greenrobot.eventbus.Subscribe;
import unnamed.OpenContentClickListener;
import unnamed.OpenContentEvent;
import unnamed.OpenUrlClickListener;
import unnamed.ServerCommandHandler;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import com.bumptech.glide.Glide;
import unnamed.UserSession;

/**
 * Base for activities that are reachable from the navigation drawer. To
 * include an Activity in the drawer, extend this class and override
 * {@link #getNavigationItemId()} to return the resource id of its menu item.
 */
public class DrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the saved customization is loaded at most once per process, by the first instance
     * whose layout has a drawer; later instances skip the load.
     */
    private static Boolean customizationLoaded = false;
    /**
     * Shared by all instances: set by that first load, and replaced whenever a CustomNavigation
     * event arrives.
     */
    private static CustomNavigation navCustomization = null;

    /**
     * Header views are looked up in onCreate only when the layout has a drawer; updateNavHeader
     * writes to them on every refresh.
     */
    private Button signInButton;
    private ImageView profileImage;
    private TextView usernameView;
    private TextView emailView;
    /**
     * Visible to subclasses and to NavToggleClickListener so they can open and close the drawer;
     * it stays null when the layout has no drawer_layout.
     */
    protected DrawerLayout drawerLayout;
    protected Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Created in onCreate on the main thread; onNavigationItemSelected posts its delayed
     * navigation here.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // set up the action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the navigation drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Everything drawer-related is skipped when the layout has no drawer, which leaves
        // drawerToggle and the header views null.
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            // Turn off the drawer indicator
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                drawerToggle.setDrawerIndicatorEnabled(false);
                // the toggle now shows the home-as-up indicator set below
            }
            // While the session reports new alerts, the menu icon shows its notification variant;
            // AlertsChangedEvent switches it later without recreating the screen.
            if (AlriRoApplication.getInstance().getUserManager().hasNewAlerts) {
                drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_notification);
            } else {
                drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu);
            }
            // With the indicator off, the toggle no longer opens the drawer itself, so this
            // listener opens and closes it on taps of the navigation icon.
            drawerToggle.setToolbarNavigationClickListener(new NavToggleClickListener(this));
            drawerLayout.addDrawerListener(drawerToggle);

            // Match the toggle to the drawer's current state
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                // A slide offset of 1.0 or 0.0 puts the toggle's drawable into its fully open or
                // fully closed state, matching the drawer as it is now.
                drawerToggle.onDrawerSlide(drawerLayout, 1.0f);
            } else {
                drawerToggle.onDrawerSlide(drawerLayout, 0.0f);
            }
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                drawerToggle.syncState();
                // (the slider then shows whether the drawer is open)
            }

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Show the menu icons in their own colors
            navigationView.setItemIconTintList(null);
            navigationView.setNavigationItemSelectedListener(this);

            // The flag is set before the load, so no later instance retries, even if the load
            // returned null.
            if (!customizationLoaded) {
                customizationLoaded = true;
                navCustomization = ServerCommandHandler.loadNavCustomization(this);
            }

            // Header 0 is the navigation header that holds the account views bound below.
            View headerView = navigationView.getHeaderView(0);
            if (AlriRoApplication.getInstance().getUserManager().hasNewAlerts) {
                navigationView.getMenu().findItem(R.id.nav_my_deals).setIcon(R.drawable.ic_mydeals_notification_outline);

            }

            // The Black Friday item stays hidden unless the app configuration reports it enabled.
            if (!AlriRoApplication.getInstance().getApptimizeConfig().isBlackFridayEnabled()) {
                navigationView.getMenu().findItem(R.id.nav_black_friday).setVisible(false);
            }

            usernameView = (TextView) headerView.findViewById(R.id.tv_nav_header_username);
            emailView = (TextView) headerView.findViewById(R.id.tv_nav_header_email);
            signInButton = (Button) headerView.findViewById(R.id.button_nav_header_signin);
            profileImage = (ImageView) headerView.findViewById(R.id.iv_nav_header_profile);

            // Fills the header for the current login state right away; login and logout events
            // refresh it later.
            updateNavHeader();
        }

        int stubToLoad;
        // Search results always use their own layout. Otherwise the subclass's id picks the stub,
        // and the default of -1, or any unlisted id such as todays deals, coupons or blog, gets
        // the content feed.
        if (SearchResultsActivity.class.isInstance(this)) {
            stubToLoad = R.layout.activity_search_results;
        } else {
            switch (getNavigationItemId()) {
                case R.id.nav_black_friday:
                    stubToLoad = R.layout.stub_black_friday;
                    break;
                case R.id.nav_my_deals:
                    stubToLoad = R.layout.stub_mydealnews;
                    break;
                case R.id.nav_settings:
                    stubToLoad = R.layout.stub_settings;
                    break;
                case R.id.nav_rate:
                    stubToLoad = R.layout.stub_rate;
                    break;
                case R.id.nav_feedback:
                    stubToLoad = R.layout.stub_feedback;
                    break;
                case R.id.nav_search:
                    stubToLoad = R.layout.stub_search;
                    break;
                case R.id.nav_about:
                    stubToLoad = R.layout.stub_about;
                    break;
                default:
                    stubToLoad = R.layout.stub_content_feed;
                    break;
            }
        }
        // Making the stub visible inflates it, so the subclass's content views can be found with
        // findViewById once super.onCreate returns.
        ViewStub stub = (ViewStub) findViewById(R.id.stub_today);
        stub.setLayoutResource(stubToLoad);
        stub.setVisibility(View.VISIBLE);
        handler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop. Events posted while the screen is stopped are
        // missed, except sticky ones, which are delivered at the next register.
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does the activity go
        // back, with a fade in place of the default animation.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Final, so subclasses cannot change the routing; they only supply getNavigationItemId.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Tapping the current screen's own item just closes the drawer. For example, on the
        // settings screen, picking Settings posts nothing, while picking Coupons runs
        // navigateTo(nav_coupons) 250 ms later.
        if (itemId != getNavigationItemId()) {
            // Queue up a switch screen event. The delay allows
            // the drawer to close gracefully.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateTo(itemId);
                }
            }, 250L);
        }
        drawerLayout.closeDrawer(GravityCompat.START);

        // Returning true tells the NavigationView to show the item as selected.
        return true;
    }

    /**
     * Stores the new customization for all instances and saves its JSON in private preferences.
     * The header refresh is then posted to the main looper, because this subscriber uses the
     * default thread mode and runs on whichever thread posted the event.
     */
    @Subscribe
    public void onEvent(final CustomNavigation navCustomization) {
        DrawerActivity.navCustomization = navCustomization;
        SharedPreferences prefs = getSharedPreferences("appMessageHandler", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nav_customization_json", navCustomization.json);
        // apply writes asynchronously, so this handler does not wait on disk.
        editor.apply();
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                updateNavHeader();
            }
        });
    }

    /**
     * Sticky, so a login that happened while no drawer screen was registered is still applied at
     * the next onStart. Removing the event afterwards stops it from triggering another refresh at
     * later registrations.
     */
    @Subscribe(sticky = true)
    public void onEvent(LoggedInEvent e) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateNavHeader();
            }
        });
        // the sticky event has been handled
        EventBusProvider.getBus().removeStickyEvent(e);
    }

    /**
     * Same pattern as the login handler: the header refresh goes to the main thread, and the
     * sticky event is consumed so it applies once.
     */
    @Subscribe(sticky = true)
    public void onEvent(LoggedOutEvent e) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateNavHeader();
            }
        });
        // the sticky event has been handled
        EventBusProvider.getBus().removeStickyEvent(e);
    }

    /**
     * ALERT commands become a plain AlertDialog built from the command's strings. Every other type
     * goes through CommandDialogFragment, after its image is downloaded when imageUrl starts with
     * http.
     */
    @Subscribe
    public void onEvent(final CommandShowDialog dialog) {
        switch (dialog.type) {
            case CommandShowDialog.DialogType.ALERT:
                if (dialog.type == CommandShowDialog.DialogType.ALERT) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(dialog.title);
                    builder.setMessage(dialog.message);

                    // Button choice follows a priority: a non-empty openUrl wins over
                    // okContentView, and with neither the OK button only dismisses. These fields
                    // are read with length(), so they must be non-null.
                    if (dialog.openUrl.length() > 0) {
                        builder.setPositiveButton(dialog.okTitle, new OpenUrlClickListener(this, dialog));
                    } else if (dialog.okContentView.length() > 0) {
                        builder.setPositiveButton(dialog.okTitle, new OpenContentClickListener(dialog));
                    } else {
                        builder.setPositiveButton(dialog.okTitle, new DismissClickListener());
                    }

                    // The cancel button is added only when a cancel title is given.
                    if (dialog.cancelTitle.length() > 0) {
                        builder.setNegativeButton(dialog.cancelTitle, new CancelClickListener(dialog));
                    }
                    builder.create().show();
                }
                break;
            default:
                // The prefix check also matches https URLs.
                if (dialog.imageUrl.startsWith("http")) {
                    // load the image in the background before showing the dialog
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            HttpURLConnection connection = null;
                            try {
                                URL url = new URL(dialog.imageUrl);
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                final Bitmap myBitmap = BitmapFactory.decodeStream(input);
                                // If the stream does not decode to a bitmap, decodeStream returns
                                // null, and no dialog is shown at all.
                                if (myBitmap != null) {
                                    dialog.image = myBitmap;
                                    // Shown on the main thread, and only while the screen can
                                    // still take a dialog.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Showing a DialogFragment after the state is saved
                                            // would throw, so a download that finishes after the
                                            // activity stopped drops the dialog.
                                            if (!getSupportFragmentManager().isStateSaved()) {
                                                showCommandDialog(dialog);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // the dialog is not shown when the image cannot be loaded
                            } finally {
                                if (connection != null) {
                                    // The connection is disconnected on success and on failure.
                                    connection.disconnect();
                                }
                            }
                        }
                    });
                } else {
                    // Commands without an http image are shown at once, with no download step.
                    showCommandDialog(dialog);
                }
                break;
        }
    }

    /**
     * Maps the content name in the event to a drawer item, or to the sign-in and register screens
     * that server dialogs ask for; unknown names are ignored.
     */
    @Subscribe
    public void onEvent(OpenContentEvent openContent) {
        // Zero means there is no drawer item to open. ShowLogin and ShowRegister start their
        // screens directly and leave it at zero, as do unknown names. For example, "Todays Deals"
        // maps to nav_todays_deals; navigateTo has no case for that id, so its default branch
        // opens TodaysDealsActivity.
        int menuNav = 0;
        switch (openContent.contentName) {
            case "Todays Deals":
                menuNav = R.id.nav_todays_deals;
                break;
            case "Coupons":
                menuNav = R.id.nav_coupons;
                break;
            case "Blog":
                menuNav = R.id.nav_blog;
                break;
            case "Saved":
                menuNav = R.id.nav_my_deals;
                break;
            case "Settings":
                menuNav = R.id.nav_settings;
                break;
            case "Rate":
                menuNav = R.id.nav_rate;
                break;
            case "Feedback":
                menuNav = R.id.nav_feedback;
                break;
            case "Search":
                menuNav = R.id.nav_search;
                break;
            case "Black Friday":
                menuNav = R.id.nav_black_friday;
                break;
            case "ShowLogin":
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case "ShowRegister":
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            default:
                break;
        }
        if (menuNav == 0) {
            return;
        }
        // Unlike a menu tap, this navigates immediately, even to the screen already showing.
        navigateTo(menuNav);
    }

    /**
     * Runs on the main thread because it touches views. It switches the My Deals item and the
     * toolbar icon to their notification variants and records the change on the user session. The
     * sticky event is then removed so it applies once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final AlertsChangedEvent event) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_my_deals).setIcon(R.drawable.ic_mydeals_notification_outline);
        AlriRoApplication.getInstance().getUserManager().markNewAlerts();

        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_notification);
        // the sticky event has been handled
        EventBusProvider.getBus().removeStickyEvent(event);
    }

    /**
     * The command travels as a Parcelable in the fragment's arguments under the "command" key,
     * where the fragment reads it back.
     */
    private void showCommandDialog(CommandShowDialog dialog) {
        FragmentManager fm = getSupportFragmentManager();
        CommandDialogFragment commandDialogFragment = new CommandDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("command", dialog);
        commandDialogFragment.setArguments(args);
        commandDialogFragment.show(fm, "fragment_edit_name");
    }

    /**
     * Rebuilds the header from the current session on every call. Each branch sets visibility,
     * text, image and the profile click listener, so switching between login states leaves no
     * stale controls showing.
     */
    private void updateNavHeader() {
        UserSession session = AlriRoApplication.getInstance().getUserManager();

        if (session.isLoggedIn()) {
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(session.email);
            usernameView.setText(getString(R.string.drawer_signed_in, session.username));
            signInButton.setVisibility(View.GONE);
            // Glide loads the avatar for the email asynchronously and ties the request to this
            // activity's lifecycle.
            Glide.with(this)
                    .load(UserSession.getGravatarUrl(session.email))
                    .into(profileImage);
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    Intent intent = new Intent(DrawerActivity.this, AccountSettingsActivity.class);
                    // NO_HISTORY keeps the account screen off the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            });
        } else {
            emailView.setVisibility(View.GONE);
            usernameView.setText(R.string.drawer_not_signed_in);

            signInButton.setVisibility(View.VISIBLE);
            signInButton.setText(R.string.drawer_sign_in);
            profileImage.setImageResource(R.drawable.gravatar);
            profileImage.setOnClickListener(null);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    Intent intent = new Intent(DrawerActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // As with the account screen, login is left off the back stack once the user
                    // moves on.
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Handle navigating to the provided activity.
     *
     * @param navigationItemId the id of the selected navigation menu item
     */
    private void navigateTo(int navigationItemId) {
        ArrayMap<String, String> attributes = new ArrayMap<>();
        // The default branch comes first, but it still covers every id without a case, so
        // nav_todays_deals and unknown ids open TodaysDealsActivity. Each branch logs the same
        // navigation attribute plus its own screen label.
        switch (navigationItemId) {
            default:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "deals");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, TodaysDealsActivity.class));
                break;
            case R.id.nav_black_friday:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "black friday");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, BlackFridayFeedActivity.class));
                break;
            case R.id.nav_my_deals:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "myDeals");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, MyDealsActivity.class));
                break;
            case R.id.nav_blog:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "blog");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, BlogActivity.class));
                break;
            case R.id.nav_coupons:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "coupons");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, CouponsActivity.class));
                break;
            case R.id.nav_settings:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "settings");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, SettingsActivity.class));
                break;
            case R.id.nav_feedback:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "feedback");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.nav_rate:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "rate");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, RateActivity.class));
                break;
            case R.id.nav_about:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "about");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                startIntentWithTransition(new Intent(this, AboutActivity.class));
                break;
            case R.id.nav_search:
                attributes.put("navigation", "menuSelected");
                attributes.put("menuItem", "search");
                AlriRoApplication.getInstance().getAnalytics().logEvent("navigation", attributes);
                Intent intent = new Intent(this, SearchActivity.class);
                // Search is the only target started with NO_HISTORY, so it drops off the back
                // stack after the user moves on.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startIntentWithTransition(intent);
                break;
        }
    }

    private void startIntentWithTransition(Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // addNextIntentWithParentStack places the target's declared parent activities ahead of it,
        // so Back from the new screen goes to that parent rather than to this screen.
        stackBuilder.addNextIntentWithParentStack(intent);
        stackBuilder.startActivities();
        // Must follow the start call, where it replaces that launch's animation with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Returns the navigation item id that corresponds to the Activity instance.
     */
    protected int getNavigationItemId() {
        // -1 matches no menu id, so the base class treats every tapped item as a different screen
        // and loads the content-feed stub.
        return -1;
    }
}
