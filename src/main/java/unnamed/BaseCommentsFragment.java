/*
 * Base for screens that host a CommentsFragment as a child in the commentsContainer view.
 * Subclasses supply the content item and load their content once the activity is created.
 * Subclasses can then call setupCommentsFragment, which keeps the existing child when it already
 * shows the same item and replaces it otherwise. The visible flag is copied onto the child so the
 * child knows when it may show dialogs. API requests tied to this fragment are cancelled on stop.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;

public abstract class BaseCommentsFragment extends Fragment {
    CommentsFragment commentsFragment;
    protected boolean visible = false;

    public abstract ContentItem getContentItem();
    protected abstract void loadContent();

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item goes into a nested bundle under the same keys CommentsFragment reads in
        // onCreate, so both fragments use one saved-state layout.
        Bundle bundle = new Bundle();
        bundle.putParcelable("content_item", getContentItem());
        outState.putBundle("content_item_bundle", bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs on every activity creation, including after a restore, so subclasses reload
        // their content each time.
        loadContent();
    }

    protected final void setupCommentsFragment() {

        final ContentItem item = getContentItem();

        // Articles in category 522 get no comments section.
        if (item instanceof Article) {
            final Article article = (Article) item;
            final int categoryId = article.getCategoryId();
            if (categoryId == 522) {
                return;
            }
        }

        FragmentManager managerRef = getChildFragmentManager();

        commentsFragment = (CommentsFragment) managerRef.findFragmentById(
                R.id.commentsContainer);

        // The equals check keeps a child that already holds this item, for example one restored
        // after rotation. A child for any other item is swapped out with replace.
        if (commentsFragment == null
            || !commentsFragment.contentItem.equals(item)) {

            FragmentTransaction transaction = managerRef.beginTransaction();

            commentsFragment = CommentsFragment.newInstance(item);
            transaction.replace(R.id.commentsContainer, commentsFragment);

            transaction.commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the application's API manager to cancel requests tied to this fragment, so their
        // responses do not arrive after the screen has stopped.
        AlriRoApplication.getInstance().getApiManager().cancelAll(this);
    }


    /**
     * The flag reaches the child only if setupCommentsFragment has already assigned it. A child
     * made later by newInstance starts with its own flag false, whatever this flag says.
     */
    public void hideComments() {
        visible = false;
        if (commentsFragment != null) {
            commentsFragment.visible = false;
        }
    }

    public void showComments() {
        visible = true;
        if (commentsFragment != null) {
            commentsFragment.visible = true;
        }
    }
}
