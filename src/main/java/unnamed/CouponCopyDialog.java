/*
 * Dialog fragment that lists an offer's coupon codes with one copy button per code. onCreate reads
 * the offer and the noContinue flag from saved state, or from the fragment arguments on first
 * creation. onSaveInstanceState writes them back under the same keys so a recreated dialog
 * restores them. Tapping a code copies it to the clipboard. It then either passes the code to
 * listener, in noContinue mode, or opens the offer's click URL, and then dismisses the dialog. A
 * separate "just go" button opens the URL without copying anything. When the offer bundle is
 * missing, reportMissingOffer logs an error and closes the dialog.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Offer;

public final class CouponCopyDialog extends DialogFragment {
    /**
     * Called only in noContinue mode, with the tapped code; may stay null, in which case the code
     * is only copied.
     */
    public StringCallback listener;
    private Offer offer;
    /**
     * When true, copy buttons hand the code to listener instead of opening the offer link, and the
     * title, body and button texts use the no-continue strings.
     */
    private boolean noContinue = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority; the arguments are read only on first creation, when there is
        // no saved state.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        // Both sources use the same nested layout: an outer bundle holding "content_item_bundle",
        // which holds the parcelable under "content_item".
        if (savedInstanceState != null && savedInstanceState.containsKey("content_item_bundle")) {
            Bundle offerBundle = savedInstanceState.getBundle("content_item_bundle");
            if (offerBundle != null) {
                this.offer = offerBundle.getParcelable("content_item");
            } else {
                reportMissingOffer("onCreate(Bundle savedInstanceState)");
            }
            if (savedInstanceState.containsKey("multiple_no_continue")) {
                this.noContinue = savedInstanceState.getBoolean("multiple_no_continue");
            }
            // Returning here skips the final report, which runs only when no bundle holds the
            // offer key at all.
            return;
        }
        reportMissingOffer("onCreate(Bundle savedInstanceState)");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle args = new Bundle();
        // The keys must match those read in onCreate, or a recreated dialog finds no offer and
        // reports an error.
        args.putParcelable("content_item", this.offer);
        outState.putBundle("content_item_bundle", args);
        outState.putBoolean("multiple_no_continue", this.noContinue);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no offer there are no codes to list; onCreate reported a missing offer bundle.
        if (this.offer == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.fragment_dialog_coupon_copy, container, false);
        final LinearLayout appendLayout = (LinearLayout) v.findViewById(R.id.dialog_coupon_copy_linear_layout);
        Button justGoButton = (Button) v.findViewById(R.id.dialog_coupon_copy_just_go_button);
        justGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LinkOpener.openLink(CouponCopyDialog.this.offer.getClickUrl(), "button", CouponCopyDialog.this.getActivity(), CouponCopyDialog.this.offer);
                CouponCopyDialog.this.dismiss();
            }
        });
        // Skipped when the fragment has no dialog or no window, so the styling below is applied
        // only when both exist.
        if (!(getDialog() == null || getDialog().getWindow() == null)) {
            // A transparent window leaves only the layout's own background
            // visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        String[] codes = this.offer.getCouponCodes();
        // A single code keeps the layout's default title and body; two or more switch to the
        // plural strings, with the no-continue variant chosen when noContinue is set.
        if (codes.length > 1) {
            TextView title = (TextView) v.findViewById(R.id.dialog_coupon_copy_title);
            TextView body = (TextView) v.findViewById(R.id.dialog_coupon_copy_body);
            if (this.noContinue) {
                title.setText(R.string.coupon_copy_title_multiple_no_continue);
                body.setText(R.string.coupon_copy_body_multiple_no_continue);
            } else {
                title.setText(R.string.coupon_copy_title_multiple);
                body.setText(R.string.coupon_copy_body_multiple);
            }
        }
        Context context = getContext();
        if (context != null) {
            // One divider and one copy button per coupon code
            for (final String code : codes) {
                // Rounded up with ceil, so a fractional result such as 0.75 becomes 1 pixel rather
                // than 0 after the int cast.
                int pixels = (int) Math.ceil(DensityUtils.dpToPixels(1.0f, context));
                View splitView = new View(getContext());
                splitView.setBackgroundColor(getResources().getColor(R.color.alriro_neutral_step2));
                // The divider spans the layout width.
                LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels);
                // These margins are raw pixels, not dp.
                splitParams.setMargins(8, 0, 8, 0);
                splitView.setLayoutParams(splitParams);
                appendLayout.addView(splitView);
                Button copyButton = new Button(getContext());
                if (this.noContinue) {
                    // The chosen string is a format pattern filled in with this code.
                    copyButton.setText(String.format(getResources().getString(R.string.coupon_copy_button_text_code), code));
                } else {
                    copyButton.setText(String.format(getResources().getString(R.string.coupon_copy_continue_button_text_code), code));
                }
                copyButton.setBackgroundColor(Color.TRANSPARENT);
                // setTextAppearance(int) exists only from API 23, so older devices set color, size
                // and typeface directly instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    copyButton.setTextAppearance(R.style.mediumPS3);
                } else {
                    copyButton.setTextColor(getResources().getColor(R.color.alriro_primary_step3));
                    copyButton.setTextSize(18.0f);
                    copyButton.setTypeface(copyButton.getTypeface(), Typeface.NORMAL);
                }
                copyButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                copyButton.setAllCaps(false);
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The context is fetched again at click time, because the fragment may
                        // have been detached since the view was built.
                        Context clipboardContext = CouponCopyDialog.this.getContext();
                        if (clipboardContext != null) {
                            ClipboardManager clipboard = (ClipboardManager) clipboardContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The label only describes the clip; the copied text is the code
                            // itself.
                            ClipData clipData = ClipData.newPlainText("AlriRo Coupon Code", code);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clipData);
                            }
                        }
                        if (CouponCopyDialog.this.noContinue) {
                            if (CouponCopyDialog.this.listener != null) {
                                CouponCopyDialog.this.listener.accept(code);
                            }
                        } else {
                            LinkOpener.openLink(CouponCopyDialog.this.offer.getClickUrl(), "button", CouponCopyDialog.this.getActivity(), CouponCopyDialog.this.offer);
                        }
                        // The dialog is dismissed on every path, even when no clipboard was
                        // available.
                        CouponCopyDialog.this.dismiss();
                    }
                });
                appendLayout.addView(copyButton);
            }
        }
        return v;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requests the no-title feature here, before any content is added to the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Logs the missing offer with the calling method's name; the toast and the dismissal happen
     * only while the fragment is attached to an activity.
     */
    private void reportMissingOffer(String fromCodeName) {
        FragmentActivity activity = getActivity();
        ArrayMap<String, String> trace = new ArrayMap<>();
        trace.put("method", fromCodeName);
        AlriRoApplication.getInstance().getAnalytics().logError("Error in OfferDetailFragment => Unable to find offer in bundle", trace);
        if (activity != null) {
            Toast.makeText(activity, "Experienced an Error - Sorry about that", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }
}
