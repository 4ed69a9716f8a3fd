/*
 * Shows a placeholder layout for missing content whose image turns one full circle around its own
 * center over 2.5 s and then turns back once.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alriro.android.ui.R;

public final class MissingContentFragment
        extends Fragment {

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_content_detail_missing,
                container,
                false);

        ImageView image = (ImageView) view.findViewById(R.id.imageView);

        RotateAnimation anim = new RotateAnimation(
                0,
                360,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);

        anim.setDuration(2500);
        anim.setRepeatMode(RotateAnimation.REVERSE);
        // Repeat count 1 with REVERSE gives two passes: 0 to 360 degrees in 2500 ms, then 360 back
        // to 0, for 5000 ms in total.
        anim.setRepeatCount(1);
        // The animation is attached to the view and then started, so it begins when the view is
        // next drawn.
        image.setAnimation(anim);

        anim.start();

        return view;
    }
}
