package com.alriro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.alriro.activity.InitActivity;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.HandlerPoster;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;
import unnamed.EventBusProvider;

/**
 * Runs the app against the API stand-in. Robolectric keeps static fields from one test to the
 * next, so forgetProcess() drops what a real process would lose when it ends.
 */
public final class AppHarness {
    /**
     * Static, so one server serves every test in the run; tests reset its accounts themselves.
     */
    private static ApiServer server;

    private static final String[] SINGLETONS = {"ApiManager", "UserSession", "AppPreferences", "AppInfo",
            "DeviceInfo", "AnalyticsTracker", "ApptimizeConfig", "ReviewPromptHandler", "SearchResultCache",
            "CacheUpdater", "FlagHolder", "BlackFridayVendors"};

    /** The stand-in, started once per test run; the app's requests go to it. */
    public static ApiServer api() {
        if (server == null) {
            server = ApiServer.start();
        }
        // Set on every call because a test may point the base URL elsewhere; the next test then
        // gets the server again.
        AlriRoJsonObjectRequest.baseUrl = server.baseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Twenty seconds of wall time; fail throws, so the loop never outlives the limit.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background request threads time to finish between looper runs.
            Thread.sleep(20);
        }
    }

    /**
     * Starts the app the way a launcher does (null intent) or with the given intent to
     * InitActivity, then runs each activity it starts in turn; returns the last one, resumed.
     * InitActivity finishes in onCreate, so like a device it goes no further.
     */
    public static Activity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        // Created only: InitActivity finishes in onCreate, so it is never started or resumed.
        Robolectric.buildActivity(InitActivity.class, intent).create();
        return follow(null);
    }

    /**
     * Runs the activity started last since the previous call, and so on while that one starts
     * more; returns the last, or current. As on a device, the screen it covers is paused and
     * stopped, and of a back stack started at once only the top is created.
     */
    public static Activity follow(Activity current) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Each further entry is discarded without being created.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // an activity below the top of a started back stack
            }
            // A finishing screen is left alone and is not paused or stopped again.
            if (current != null && !current.isFinishing()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(current);
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(current);
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume, so the returned activity is resumed.
            current = Robolectric.buildActivity(type, next).setup().get();
        }
        return current;
    }

    /** Brings back a screen that another one covered, once that one has finished. */
    public static Activity resume(Activity previous) {
        // Same order as on a device: restart, start, resume. The idle then runs what resume
        // posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(previous);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(previous);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(previous);
        shadowOf(Looper.getMainLooper()).idle();
        return previous;
    }

    /** Drops the process's in-memory state; stored preferences and the database stay. */
    public static void forgetProcess() throws Exception {
        // A section's fetch writes the database from its own thread, which would outlive the process
        // here and write into the next one's database: the process ends once none is fetching, or
        // after five seconds, as a fetch whose server is down may never end.
        final Map<?, ?> sections = (Map<?, ?>) staticField("unnamed.ContentSectionRegistry", "sections").get(null);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && sections.values().stream().anyMatch(
                s -> ((ContentSection) s).isFetching())) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Object api = staticField("unnamed.ApiManager", "instance").get(null);
        if (api != null) {
            // Stops both request queues so that responses to this process's requests are not
            // delivered into the next test.
            for (String queue : new String[]{"threadedQueue", "singleQueue"}) {
                Object q = field(api.getClass(), queue).get(api);
                if (q != null) {
                    q.getClass().getMethod("stop").invoke(q);
                }
            }
        }
        for (String name : SINGLETONS) {
            // Every name here must be a class in package unnamed with a static, non-final
            // "instance" field. A singleton left out keeps its state into the next test.
            staticField("unnamed." + name, "instance").set(null, null);
        }
        // Cleared only after the wait, since the wait reads the sections still fetching.
        sections.clear();
        ((LruCache<?, ?>) staticField("unnamed.CommentRepository", "commentCache").get(null)).evictAll();
        ((Map<?, ?>) staticField("unnamed.CommentRepository", "pendingComments").get(null)).clear();
        // The next process must load the key from stored preferences; AppStartTest checks that it
        // does.
        AlriRoJsonObjectRequest.setApiCredentials(null, null);
        // The event bus is static too: a new process has no subscribers, no sticky events and no
        // main-thread delivery waiting for a message the looper has since dropped.
        EventBus bus = EventBusProvider.getBus();
        // Iterates over a copy because unregister changes the map being read.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field(EventBus.class, "typesBySubscriber").get(bus)).keySet())) {
            bus.unregister(subscriber);
        }
        bus.removeAllStickyEvents();
        field(HandlerPoster.class, "handlerActive").set(field(EventBus.class, "mainThreadPoster").get(bus), false);
        Object app = staticField(AlriRoApplication.class.getName(), "instance").get(null);
        if (app != null) {
            // The application may not have been created yet, in which case there is nothing to
            // reset.
            field(AlriRoApplication.class, "components").set(app, null);
        }
    }

    private static Field staticField(String className, String name) throws Exception {
        return field(Class.forName(className), name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on this exact class, not inherited ones.
        // Field.set on a static final field throws even after setAccessible.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
