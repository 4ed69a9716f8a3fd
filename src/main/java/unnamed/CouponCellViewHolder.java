/*
 * Binds a Coupon into a list row: its second headline as the description, the vendor image through
 * Glide, an expiry date as month/day/year, and notes that collapse when empty.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.model.ContentItem;
import com.alriro.model.Coupon;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CouponCellViewHolder extends ContentItemViewHolder {

    private Coupon coupon;

    private TextView descriptionView;
    private TextView expiresView;
    private TextView notesView;
    private ImageView thumbView;

    public CouponCellViewHolder(Context context, View itemView) {
        super(context, itemView);

        descriptionView = (TextView) itemView.findViewById(
                R.id.tv_coupon_row_description);
        thumbView = (ImageView) itemView.findViewById(
                R.id.iv_coupon_row_thumb);
        expiresView = (TextView) itemView.findViewById(
                R.id.tv_coupon_row_expires);
        notesView = (TextView) itemView.findViewById(
                R.id.tv_coupon_row_notes);
    }

    @Override
    public final void bind(ContentItem item, int position) {
        super.bind(item, position);

        // Exact class match; other items, including subclasses of Coupon, leave the views
        // untouched apart from the base bind.
        if (item.getClass() != Coupon.class) {
            return;
        }
        coupon = (Coupon) item;

        descriptionView.setText(coupon.getHeadline2());
        Glide.with(context).load(coupon.getVendorImageUrl()).into(thumbView);

        String expDate = coupon.getExpirationDate();
        // An empty expiration string shows the literal "Unknown" instead of a parsed date.
        if (expDate.isEmpty()) {
            expiresView.setText("Unknown");
        } else {
            // The parsed timestamp is treated as seconds and multiplied by 1000 for Date; with the
            // US pattern, the single y prints the full year.
            long timestamp = DateFormatter.parseTimestamp(expDate);
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/y", Locale.US);
            Date dateObj = new Date();
            dateObj.setTime(timestamp * 1000l);
            expiresView.setText(formatter.format(dateObj));
        }
        // GONE removes the notes line from the layout when the notes are empty, and the other
        // branch sets VISIBLE again for reused rows.
        if (coupon.getBriefNotes2().length() == 0){
            notesView.setVisibility(View.GONE);
        }
        else {
            notesView.setVisibility(View.VISIBLE);
            notesView.setText(coupon.getBriefNotes2());
        }
    }
}
