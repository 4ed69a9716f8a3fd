/*
 * Shows a what's-new dialog with two buttons, both of which set the app's show-what's-new
 * preference to false. The read-more button also opens an announcement page and leaves the dialog
 * open, while the got-it button closes it. The dialog window is given a transparent background and
 * no title.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

public final class WhatsNewDialogFragment extends DialogFragment
{
	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
	                               ViewGroup container,
	                               Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_dialog_whats_new, container, false);

		Button btn = v.findViewById(R.id.dialog_whats_new_read_more_button);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The preference is turned off before the page opens, so reading more counts as
				// having seen the news even though the dialog stays up.
				AlriRoApplication.getInstance().getAppPreferences().setShowWhatsNew(false);
				ActivityNavigator.openUrl(getContext(), "https://www.shop-app.example/pages/app/announcements/2018-05-simplify.html");
			}
		});

		btn = v.findViewById(R.id.dialog_whats_new_got_it_button);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AlriRoApplication.getInstance().getAppPreferences().setShowWhatsNew(false);
				dismiss();
			}
		});

		// getDialog and its window can be null, for example when the fragment is shown as an
		// embedded view rather than as a dialog, so both are checked before the window is styled.
		if (getDialog() != null && getDialog().getWindow() != null)
		{
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		return v;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
}
