/*
 * Opens a deal link for a content item. An empty URL shows an error toast and logs an error with
 * the item id. Otherwise the URL is first tried as an in-app launch. If no in-app launch is
 * possible, it is opened externally with the version tag, logged as a sales lead and counted as a
 * deal open.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.alriro.activity.InitActivity;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;

public final class LinkOpener {
    public static void openLink(String url, String touchTarget, Activity activity, ContentItem item) {
        if (StringUtils.isEmpty(url)) {
            if (activity != null) {
                Toast.makeText(activity, "Experienced an Error - Sorry about that", Toast.LENGTH_LONG)
                        .show();
            }

            ArrayMap<String, String> params = new ArrayMap<>();
            // item must be non-null on both paths, because its key is read for logging.
            params.put("contentId", Long.toString(item.key.id));
            params.put("touchTarget", touchTarget);
            AlriRoApplication.getInstance()
                    .getAnalytics()
                    .logError("Error URL was empty", params);
            return;
        } else if (activity == null) {
            return;
        }

        Intent intent = InitActivity.createLaunchIntent(activity, url);
        // A null intent sends the URL to the external path, and only that path counts as a sales
        // lead and a deal open.
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            ActivityNavigator.openUrl(activity, TrackingUrls.appendVersionTag(url));
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("uri", item.key.getPath());
            params.put("touchTarget", touchTarget);
            AlriRoApplication.getInstance()
                    .getAnalytics()
                    .logSalesLead("dealOpen", params);
            AlriRoApplication.getInstance().reviewPromptHandler().recordDealOpen();
        }
    }
}
