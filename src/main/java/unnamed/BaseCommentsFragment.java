package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;

/**
 * Parent of a CommentsFragment. It adds the comments fragment for its content item and passes its
 * own visibility down.
 */
public abstract class BaseCommentsFragment extends Fragment {
    CommentsFragment commentsFragment;
    protected boolean visible = false;

    public abstract ContentItem getContentItem();
    protected abstract void loadContent();

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle bundle = new Bundle();
        bundle.putParcelable("content_item", getContentItem());
        outState.putBundle("content_item_bundle", bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadContent();
    }

    protected final void setupCommentsFragment() {

        final ContentItem item = getContentItem();

        // Type 1 items are articles; articles in category 522 get no comments section.
        if (item.key.type == 1) {
            final Article article = (Article) item;
            final int categoryId = article.getCategoryId();
            if (categoryId == 522) {
                return;
            }
        }

        fw managerRef = getChildFragmentManager();

        commentsFragment = (CommentsFragment) managerRef.a(
                R.id.commentsContainer);

        // The comments fragment is replaced when it is missing or was made for a different item.
        if (commentsFragment == null
            || !commentsFragment.contentItem.equals(item)) {

            gb transaction = managerRef.a();

            commentsFragment = CommentsFragment.newInstance(item);
            transaction.a(commentsFragment);

            transaction.c();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AlriRoApplication.getComponents().getRequestQueue().a(this);
    }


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
