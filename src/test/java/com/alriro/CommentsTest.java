/*
 * Tests comments on deal detail pages and on the separate comment and report-issue screens,
 * against the API server, whose stored comments are read back to confirm each post. Helpers from
 * DetailTest open pages, wait and sign in. The helpers here open the add-comment dialog, post
 * text, find a row by its comment text and read that row's status line. A row shows a status text
 * while a post is pending or has failed and none once it settles, so tests wait for a given string
 * resource or for an empty status. Several tests point the request base URL elsewhere to make
 * sends fail, then restore it before retrying.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static com.alriro.DetailTest.await;
import static com.alriro.DetailTest.open;
import static com.alriro.DetailTest.page;
import static com.alriro.DetailTest.signIn;
import static com.alriro.DetailTest.signInThroughDialog;
import static com.alriro.DetailTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alriro.activity.CommentActivity;
import com.alriro.activity.ReportIssueActivity;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import unnamed.BaseCommentsFragment;

public class CommentsTest extends AppTest {
    /**
     * Handle on the API server, used to read back the comments it stored for an offer.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = api();
    }

    /** A detail page with its comments shown. */
    private static Activity detail(String offerId) throws Exception {
        // Waits for the post-comment button, since comments appear only after the page has loaded.
        final Activity a = open("https://www.alriro.com/deal/" + offerId);
        await(() -> view(a, R.id.postComment) != null);
        return a;
    }

    private static AlertDialog tapAddComment(Activity a) throws Exception {
        view(a, R.id.postComment).performClick();
        // Idling lets the click's dialog show before the latest dialog is fetched; when signed out
        // that dialog is a sign-in prompt with no text field.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog post(Activity a, String text) throws Exception {
        AlertDialog d = tapAddComment(a);
        ((TextView) d.findViewById(R.id.text)).setText(text);
        // The dialog is returned so callers can check whether it stayed open after the click.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    /** The row showing this text in a list of comment rows, or null. */
    private static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            // Each child must hold a commentText TextView; the first exact match wins, so with
            // duplicate texts the top row is returned.
            if (text.equals(((TextView) r.findViewById(R.id.commentText)).getText().toString())) {
                return r;
            }
        }
        return null;
    }

    /** The row's status line, "" once the row shows no status. */
    private static String status(View row) {
        View progress = row.findViewById(R.id.progressLayout);
        // A status counts only while the progress layout is visible; a hidden or gone layout reads
        // as an empty status.
        return progress.getVisibility() != View.VISIBLE ? "" : ((TextView) progress.findViewById(R.id.progressText)).getText().toString();
    }

    private static void awaitStatus(final Activity a, final String text, final int status) throws Exception {
        final ViewGroup rows = (ViewGroup) view(a, R.id.theComments);
        await(() -> row(rows, text) != null
                && status(row(rows, text)).equals(status == 0 ? "" : a.getString(status)));
    }

    private static Intent withItemOf(Activity detail, Class<?> screen) throws Exception {
        Bundle item = new Bundle();
        // The content item comes from the current detail page and is wrapped under the same bundle
        // keys the detail screen's intent uses.
        item.putParcelable("content_item", ((BaseCommentsFragment) page(detail)).getContentItem());
        return new Intent(detail, screen).putExtra("content_item_bundle", item);
    }

    private static void signUpWithoutUsername(final String email) throws Exception {
        // Creates an account with an empty username and 0 as the last argument, then waits until
        // the user manager holds the new email.
        AlriRoApplication.getInstance().getApiManager().createAccount(email, "secret1", "", 0);
        waitUntil(() -> email.equals(AlriRoApplication.getInstance().getUserManager().getEmail()));
    }

    @Test
    public void aDetailPageListsTheCommentsAndASignedInUserPostsOne() throws Exception {
        Activity a = detail("20001");
        ViewGroup rows = (ViewGroup) view(a, R.id.theComments);
        assertNotNull(row(rows, "Does it have a headphone jack?"));

        signIn();
        // Posted while signed in, the row's status clears once the server accepts the comment, and
        // the row names the signed-in user as author.
        post(a, "Wall-mounted mine, looks great.");
        awaitStatus(a, "Wall-mounted mine, looks great.", 0);
        assertEquals("CaseyCoupons", ((TextView) row(rows, "Wall-mounted mine, looks great.").findViewById(R.id.commentUser)).getText());
        assertTrue(server.storedComments("offer/20001").contains("Wall-mounted mine, looks great."));
    }

    @Test
    @Config(qualifiers = "fa")
    public void aDeviceWithPersianDigitsStillListsTheComments() throws Exception {
        Activity a = detail("20001");
        assertNotNull(row((ViewGroup) view(a, R.id.theComments), "Does it have a headphone jack?"));
    }

    @Test
    public void postingSignedOutAsksToSignInThenReopensThePostDialog() throws Exception {
        Activity a = detail("20007");
        AlertDialog ask = tapAddComment(a);
        // Signed out, the dialog has no text field, and its positive button starts sign-in.
        assertNull(ask.findViewById(R.id.text));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The comments fragment is the first child fragment of the current page; signing in
        // through its dialog must bring up a new, showing post dialog.
        Fragment comments = page(a).getChildFragmentManager().getFragments().get(0);
        signInThroughDialog(comments);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog postDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The post button names the user who just signed in.
        assertEquals(a.getString(R.string.comments_post_as, "CaseyCoupons"),
                postDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aPageSwipedToAlsoReopensItsPostDialogAfterSigningIn() throws Exception {
        Activity feed = AppHarness.launch(null);
        final RecyclerView list = feed.findViewById(R.id.rv_content_feed);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 10);
        // Opens the ninth feed item and then swipes one page on, so the post dialog is driven from
        // a page other than the one first shown.
        DetailTest.tapFeed(list, 8);
        final Activity a = AppHarness.follow(feed);
        ViewPager pager = a.findViewById(R.id.content_detail_container);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        await(() -> view(a, R.id.postComment) != null);
        AlertDialog ask = tapAddComment(a);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signInThroughDialog(page(a).getChildFragmentManager().getFragments().get(0));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aCommentHeldAsSpamIsMarkedAndItsRowCanBeDismissed() throws Exception {
        Activity a = detail("20008");
        signIn();
        // This text with three links must come back from the server with the spam status.
        String spam = "cheap http://a.example http://b.example http://c.example";
        post(a, spam);
        awaitStatus(a, spam, R.string.comments_post_marked_as_spam);

        ViewGroup rows = (ViewGroup) view(a, R.id.theComments);
        // The action button on a spam row removes that row from the list.
        row(rows, spam).findViewById(R.id.progressActionButton).performClick();
        assertNull(row(rows, spam));
    }

    @Test
    public void aPostThatCannotBeSentOffersRetryWhichSendsItAgain() throws Exception {
        Activity a = detail("20016");
        signIn();
        String base = AlriRoJsonObjectRequest.baseUrl;
        // Sends now fail and leave the row with the network-error status and an action button; the
        // base URL is restored before the retry so that it reaches the server.
        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:1/";
        post(a, "Is the stand included?");
        awaitStatus(a, "Is the stand included?", R.string.comments_post_network_error);
        AlriRoJsonObjectRequest.baseUrl = base;

        ViewGroup rows = (ViewGroup) view(a, R.id.theComments);
        row(rows, "Is the stand included?").findViewById(R.id.progressActionButton).performClick();
        awaitStatus(a, "Is the stand included?", 0);
        assertTrue(server.storedComments("offer/20016").contains("Is the stand included?"));

        // a retry refused while signed out fills the next post dialog, not every later one
        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:1/";
        post(a, "Does it swivel?");
        awaitStatus(a, "Does it swivel?", R.string.comments_post_network_error);
        AlriRoJsonObjectRequest.baseUrl = base;
        // Logging out before the retry makes it ask for sign-in; the refused text then fills only
        // the next post dialog, as the two dialogs opened in turn show.
        AlriRoApplication.getInstance().getUserManager().logout();
        row(rows, "Does it swivel?").findViewById(R.id.progressActionButton).performClick();
        signIn();
        assertEquals("Does it swivel?", ((TextView) tapAddComment(a).findViewById(R.id.text)).getText().toString());
        assertEquals("", ((TextView) tapAddComment(a).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aUserWithoutAUsernameChoosesAValidOneBeforeTheCommentIsPosted() throws Exception {
        Activity a = detail("20003");
        signUpWithoutUsername("no-name@example.com");
        AlertDialog d = tapAddComment(a);
        TextView username = d.findViewById(R.id.username);
        assertEquals(View.VISIBLE, username.getVisibility());
        ((TextView) d.findViewById(R.id.text)).setText("Good panel for the price.");
        // A two-letter username is refused: the dialog stays open and the comment never reaches
        // the server.
        username.setText("ab");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertFalse(server.storedComments("offer/20003").contains("Good panel for the price."));

        // A valid name posts the comment, becomes the user's username and closes the dialog.
        username.setText("PanelFan");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus(a, "Good panel for the price.", 0);
        assertEquals("PanelFan", AlriRoApplication.getInstance().getUserManager().username);
        assertFalse(d.isShowing());
    }

    @Test
    public void theCommentScreenListsCommentsAndLetsASignedInUserPost() throws Exception {
        Activity detail = detail("20002");
        Intent intent = withItemOf(detail, CommentActivity.class);
        // Built before signing in, so the screen shows the sign-in button and hides the input; a
        // comment with no author shows as "no name".
        Activity signedOut = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        final ViewGroup shown = signedOut.findViewById(R.id.comment_activity_inner_layout_for_comment_cells);
        await(() -> row(shown, "Great battery life on mine.") != null);
        assertEquals("no name", ((TextView) row(shown, "Still going strong.").findViewById(R.id.commentUser)).getText());
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.comment_activity_sign_in_button).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.comment_activity_add_comment_edit_text).getVisibility());

        signIn();
        // A fresh screen is built after signing in, because the first one was set up signed out.
        Activity c = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        final ViewGroup rows = c.findViewById(R.id.comment_activity_inner_layout_for_comment_cells);
        ((TextView) c.findViewById(R.id.comment_activity_add_comment_edit_text)).setText("Fans are quiet too.");
        c.findViewById(R.id.comment_activity_add_comment_image_view).performClick();
        // An empty status on the new row means the post has finished.
        await(() -> row(rows, "Fans are quiet too.") != null && status(row(rows, "Fans are quiet too.")).isEmpty());
        assertTrue(server.storedComments("offer/20002").contains("Fans are quiet too."));

        // without a username nothing can be sent from here, and the input stays usable
        signUpWithoutUsername("no-name-2@example.com");
        TextView input = c.findViewById(R.id.comment_activity_add_comment_edit_text);
        input.setText("Nameless note.");
        // No row is added, and the input is not left disabled.
        c.findViewById(R.id.comment_activity_add_comment_image_view).performClick();
        assertNull(row(rows, "Nameless note."));
        assertTrue(input.isEnabled());
    }

    @Test
    public void reportIssueSendsTheChosenReasonAsAnErrorReport() throws Exception {
        Activity detail = detail("20010");
        Intent intent = withItemOf(detail, ReportIssueActivity.class);
        // Signed out, the screen offers sign-in and hides the send button.
        Activity signedOut = Robolectric.buildActivity(ReportIssueActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.report_issue_sign_in_button).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.report_issue_send_button).getVisibility());

        signIn();
        Activity r = Robolectric.buildActivity(ReportIssueActivity.class, intent).setup().get();
        View sent = r.findViewById(R.id.report_issue_activity_feedback_successful_text);
        // With no reason chosen, sending shows no success text.
        r.findViewById(R.id.report_issue_send_button).performClick();
        assertEquals(View.GONE, sent.getVisibility());

        ((RadioButton) r.findViewById(R.id.report_issue_activity_price_incorrect_rb)).setChecked(true);
        // a send that fails keeps the form, to send again
        String base = AlriRoJsonObjectRequest.baseUrl;
        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:1/";
        r.findViewById(R.id.report_issue_send_button).performClick();
        // A toast reports the failed send, while the send button stays visible and the success
        // text stays hidden.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        AlriRoJsonObjectRequest.baseUrl = base;
        assertEquals(View.GONE, sent.getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.report_issue_send_button).getVisibility());
        r.findViewById(R.id.report_issue_send_button).performClick();
        waitUntil(() -> sent.getVisibility() == View.VISIBLE);
        // The chosen radio button's label is what the server stores as the report's text.
        final String reason = r.getString(R.string.report_issue_price_incorrect_radio_button);
        waitUntil(() -> server.storedComments("offer/20010").contains(reason));
    }
}
