package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;

/**
 * Keeps the received alerts section fresh: refreshes it at start and then every ten minutes
 * while the app is in the foreground; the section itself skips refreshes that come too soon.
 */
public final class AlertSectionSync {
    private static final long INTERVAL_MILLIS = 10 * 60 * 1000L;

    public static void start(final Context context) {
        final Context appContext = context.getApplicationContext();
        // The handler uses the main looper, so refreshes run on the main thread whichever thread
        // calls start.
        final Handler handler = new Handler(Looper.getMainLooper());
        // post runs the first check right away, not after ten minutes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AlriRoApplication.getInstance().getFlagHolder().inForeground) {
                    ContentSection section = ContentSectionRegistry.getSection(appContext, "received_alerts");
                    section.update(appContext.getContentResolver(), false);
                }
                // The loop reschedules itself even while in the background, so it never ends. Each
                // call to start begins another loop.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        });
    }
}
