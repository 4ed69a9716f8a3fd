package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

/**
 * Tracks whether any activity is on screen. If no activity resumes within 60 s of a stop,
 * onBackground fires once. The next resume then calls onForeground(true), because timedOut is never set
 * back to false.
 */
public final class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * new Handler() binds to the looper of the constructing thread, so the tracker must be built
     * on a thread with a looper, such as the main thread.
     */
    private Handler handler = new Handler();
    private Activity currentActivity;
    private boolean timedOut = false;
    /**
     * stopped starts true and resumed false, so the first resume reports onForeground(false).
     */
    private boolean stopped = true;
    private boolean resumed = false;
    private Listener listener;
    private Runnable pendingHideTask;

    public interface Listener {
        void onBackground();

        void onForeground(boolean resumeFromTimeout);
    }

    public AppForegroundTracker(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
        stopped = false;
        // Only the first resume after a start or a timeout notifies the listener. Moving between
        // activities keeps resumed true, so nothing is reported.
        boolean becomeResumed = !resumed;
        resumed = true;
        if (pendingHideTask != null) {
            // A resume within the minute cancels the pending timeout.
            handler.removeCallbacks(pendingHideTask);
        }
        if (becomeResumed) {
            listener.onForeground(timedOut);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // A pause only clears currentActivity when it is the current one. The next activity's
        // start or resume sets it again.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // When one activity replaces another, the new one starts before the old one stops. The old
        // one's stop then finds a non-null currentActivity and leaves stopped false.
        this.currentActivity = activity;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
        }
        // A stop that arrives after another activity has started, as when moving between
        // activities, leaves the app in the foreground.
        stopped = currentActivity == null;
        // Each stop restarts the 60 s window instead of stacking timeouts.
        if (pendingHideTask != null) {
            handler.removeCallbacks(pendingHideTask);
        }
        // Treat the app as backgrounded if nothing resumes within a minute
        pendingHideTask = new Runnable() {
            @Override
            public final void run() {
                // A resume in between sets stopped to false, so a task that still runs does
                // nothing.
                if (resumed && stopped) {
                    resumed = false;
                    timedOut = true;
                    listener.onBackground();
                }
            }
        };
        // 60000 ms is the 60 s background window.
        handler.postDelayed(pendingHideTask, 60000L);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
