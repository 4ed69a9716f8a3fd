/*
 * Builds a horizontal strip of tiles for one content section. The constructor inflates the
 * carousel into the given container, loads and updates the section, and calls populateTiles, which
 * queries the section's stored items newest first and adds one tile for each. Tapping a tile logs
 * a view and opens ContentDetailActivity with that item. A hosting activity that implements
 * CarouselHost receives every scroll position and supplies the position to restore once the tiles
 * are built. The activity is held weakly, and setup failures are logged rather than thrown.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.activity.ContentDetailActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ContentSection;
import com.alriro.model.Feature;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class BlackFridayCarousel
{

    /**
     * The section whose id filters the tile query; it is set once in the constructor.
     */
    private ContentSection section;
    /**
     * Held weakly so the carousel does not keep a finished activity alive. populateTiles and each
     * tile click fetch it again and stop when it is gone.
     */
    WeakReference<FragmentActivity> activityRef;
    HorizontalScrollView scrollView;
    private LinearLayout tileContainer;



    public BlackFridayCarousel(final FragmentActivity activity, FrameLayout container) {
        // A null activity returns with nothing inflated and every field left null.
        if (activity == null) {
            return;
        }

        try {
            LayoutInflater inflater =
                    (LayoutInflater)activity
                            .getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }

            // The weak reference is set before populateTiles, which reads it.
            activityRef = new WeakReference<>(activity);
            section = ContentSectionRegistry.blackFridayBlogSection(activity.getContentResolver());
            section.update(activity.getContentResolver(),false);
            // Because the layout is attached to the container, inflate returns the container
            // itself, and the lookups below search inside it.
            View inflated =
                    inflater.inflate(
                    R.layout.fragment_black_friday_carousel,
                    container,
                    true);



            tileContainer = inflated
                    .findViewById(R.id.black_friday_blog_carousel_linear_layout_tile_container);

             scrollView = inflated.findViewById(R.id.black_friday_blog_carousel_scroll_view);
             // The listener sits on the view tree, so it fires for scroll changes anywhere in the
             // tree. Each time, the scroll view's current x offset is passed to a CarouselHost
             // activity.
             scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                //report the last known position to the host
                @Override
                public void onScrollChanged() {
                    int position = scrollView.getScrollX();

                    if(activity instanceof CarouselHost){
                        ((CarouselHost)activity).onCarouselScrolled(position);
                    }

                }
            });
            populateTiles();
        } catch (Exception e) {
            // Any setup failure, including a missing view, is logged with the exception text, and
            // the carousel is left as far as it got.
            AlriRoApplication.getInstance().getAnalytics().logError("Error in Black Friday Blog Carousel - " +
                    e.toString(), null);
        }
    }

    //builds the tiles and restores the host's scroll position
    private void populateTiles() {

        FragmentActivity activity = activityRef.get();
        if (activity == null) return;

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old tiles are removed first so that a repeated call does not duplicate them.
        tileContainer.removeAllViewsInLayout();
        ContentResolver contentResolver = activity.getContentResolver();
        // Restricts the rows to this section.
        String selection = "section_id=" + section.getSectionId();


        // Lists the newest items first by their latest publish timestamp.
        String order = "latest_publish_date_time_ts DESC";

        Cursor cursor =
                contentResolver.query(
                        SQLiteContentProvider.xrefContentUri,
                        FeatureProjection.ARTICLE_PROJECTION,
                        selection,
                        null,
                        order);

        ArrayList<Feature> blackFridayBlogList = null;
        // A null cursor yields no tiles and no scroll restore. Rows the Feature parser rejects are
        // skipped, and the cursor is closed once read.
        if (cursor != null) {
            blackFridayBlogList = new ArrayList<>();

            while (cursor.moveToNext()) {
                Feature feature = Feature.fromFeedCursor(cursor);
                if (feature != null) {
                    blackFridayBlogList.add(feature);
                }
            }
            cursor.close();
        }
        if (blackFridayBlogList == null) {
            return;
        }

        for (final Feature feature : blackFridayBlogList) {
            if (feature != null && inflater != null) {
                View resultView =
                        inflater.inflate(
                                R.layout.bf_blog_carousel_tile,
                                tileContainer,
                                false);

                //set carousel tile bitmap.
                ImageView blogCarouselTileImageView =
                        resultView.findViewById(R.id.blog_carousel_tile_image_view);
                TextView headlineTitle = resultView.findViewById(R.id.blog_carousel_headline);
                ConstraintLayout carouselTouch = resultView.findViewById(
                        R.id.blog_carousel_tile_top_layout);


                // The image is loaded only when there is a thumbnail URL, but the headline is
                // always set.
                if (feature.thumbImageUrl != null) {
                    Glide.with(activity).load(feature.thumbImageUrl)
                            .into(blogCarouselTileImageView);
                }
                headlineTitle.setText(feature.headline);
                tileContainer.addView(resultView);
                // A click logs "viewedContent" with the source and item path. It then starts the
                // detail activity with the feature stored under "content_item" inside a bundle
                // passed as "content_item_bundle".
                carouselTouch.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        FragmentActivity activity = activityRef.get();
                        if (activity == null) {
                            return;
                        }

                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("source", "black friday");
                        params.put("uri", feature.key.getPath());
                        AlriRoApplication.getInstance().getAnalytics().logEvent("viewedContent", params);
                        Intent detailIntent = new Intent(activity,
                                ContentDetailActivity.class);
                        Bundle detailBundle = new Bundle();
                        detailBundle.putParcelable("content_item", feature);
                        detailIntent.putExtra("content_item_bundle", detailBundle);
                        activity.startActivity(detailIntent);
                    }
                });
            }
        }
        // The restore is posted so it runs after the new tiles are laid out and the strip has a
        // scroll range. For example, if the host last reported 480, the strip scrolls to x 480
        // once laid out.
        if(activity instanceof CarouselHost){
            final int scrollToX = ((CarouselHost)activity).getCarouselScrollX();
            scrollView.post(new Runnable() {
                public void run() {

                    scrollView.scrollTo(scrollToX, 0);


                }
            });
        }

    }


/**
 * The contract for the hosting activity: it stores the positions sent to onCarouselScrolled and
 * returns the last one from getCarouselScrollX, so a rebuilt carousel starts where the user left
 * it.
 */
public interface CarouselHost{
        void onCarouselScrolled(int scrollX);
        int getCarouselScrollX();
}
}
