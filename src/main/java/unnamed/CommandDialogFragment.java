/*
 * Shows a server-sent CommandShowDialog in one of three layouts: a splash image, a survey or a
 * notice. onCreateView reads the command from the saved state when there is one, and otherwise
 * from the fragment arguments, both under the "command" key. onSaveInstanceState writes it back
 * under that key so the command survives re-creation. The command's type picks the layout, and its
 * buttons dismiss the dialog, open the command's URL through ActivityNavigator or post an
 * OpenContentEvent on the shared bus. Most of them also log a "serverCommand" analytics event
 * naming the action when logName is non-empty.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.event.CommandShowDialog;
import com.bumptech.glide.Glide;

public final class CommandDialogFragment extends DialogFragment
{
	/**
	 * The command being shown; onCreateView sets it, and the click listeners and
	 * onSaveInstanceState read it later, so it stays null when no command was found.
	 */
	CommandShowDialog command;

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written under the same key onCreateView reads, so a re-created fragment takes the
		// command from savedInstanceState instead of the arguments.
		outState.putParcelable("command", command);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
	                               ViewGroup container,
	                               Bundle savedInstanceState)
	{
		// Saved state, when present, takes priority over the arguments; both carry the command
		// under "command".
		final Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;

		if(arguments != null)
			command = arguments.getParcelable("command");

		// With no command, the fragment returns no view; the same happens below for an unknown
		// type or for a splash command without a bitmap.
		if(command == null)
			return null;

		final View v;

		switch (command.type)
		{
			case CommandShowDialog.DialogType.SPLASH_IMAGE:
			{
				final Bitmap image = command.image;
				if (image == null)
					return null;

				v = inflater.inflate(R.layout.fragment_dialog_splash_image, container, false);

				final ImageView imageView = v.findViewById(R.id.iv_splash);
				// Sizes the image view to the dimensions the command gives; requestLayout makes
				// the changed layout params take effect.
				imageView.getLayoutParams().height = command.imageHeight;
				imageView.getLayoutParams().width = command.imageWidth;
				imageView.requestLayout();
				imageView.setImageBitmap(image);
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						// Tapping the image opens the URL but leaves the dialog open; only the
						// close button dismisses it.
						ActivityNavigator.openUrl(getContext(), command.openUrl);
						// An empty logName turns off logging for this command; the other logging
						// handlers below check it the same way.
						if(command.logName.length() == 0)
							return;

						ArrayMap<String,String> param = new ArrayMap<>();
						param.put("logSplash", command.logName);
						param.put("action", "OpenURL");
						AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", param);
					}
				});

				final ImageButton closeButton = v.findViewById(R.id.button_splash_close);
				closeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						dismiss();
					}
				});

				// A transparent window background leaves only the splash layout itself visible.
				getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				break;
			}
			case CommandShowDialog.DialogType.SURVEY:
			{
				v = inflater.inflate(R.layout.fragment_dialog_survey, container, false);

				final TextView title = v.findViewById(R.id.tv_survey_title);
				title.setText(command.title);

				final TextView message = v.findViewById(R.id.tv_survey_message);
				message.setText(command.message);

				final Button exitButton = v.findViewById(R.id.button_survey_nope);
				exitButton.setText(command.cancelTitle);
				exitButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Dismisses before the logName check, so the dialog closes even when
						// nothing is logged.
						dismiss();
						if(command.logName.length() == 0)
							return;

						ArrayMap<String,String> param = new ArrayMap<>();
						param.put("logSurvey", command.logName);
						param.put("action", "cancel");
						AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", param);
					}
				});

				final Button okButton = v.findViewById(R.id.button_survey_yup);
				okButton.setText(command.okTitle);
				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The command field is still set after dismiss, so the logging that
						// follows can still read logName.
						ActivityNavigator.openUrl(getContext(), command.openUrl);
						dismiss();
						if(command.logName.length() == 0)
							return;

						ArrayMap<String,String> param = new ArrayMap<>();
						param.put("logSurvey", command.logName);
						param.put("action", "OpenURL");
						AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", param);
					}
				});

				break;
			}
			case CommandShowDialog.DialogType.NOTICE:
			{
				v = inflater.inflate(R.layout.fragment_dialog_generic, container, false);
				// -1 means the command gave no colour; any other value, opaque ones included, is
				// applied.
				if (command.backgroundColor != -1)
					v.setBackgroundColor(command.backgroundColor);

				TextView noticeTitle = v.findViewById(R.id.noticeTitleLabel);
				// An empty title or message hides its view with GONE, so the layout takes no space
				// for it instead of showing a blank line.
				if (command.title.length() > 0)
					noticeTitle.setText(command.title);
				else
					noticeTitle.setVisibility(View.GONE);

				TextView noticeMessage = v.findViewById(R.id.noticeMainLabelTextView);
				if (command.message.length() > 0)
					noticeMessage.setText(command.message);
				else
					noticeMessage.setVisibility(View.GONE);

				ImageView noticeImage = v.findViewById(R.id.noticeImageView);
				// An imageUrl that starts with "http" is loaded over the network by Glide; any
				// other non-empty value is taken as the name of a bundled drawable.
				if (command.imageUrl.length() > 0)
				{
					//Asset or url?
					if (command.imageUrl.startsWith("http"))
					{
						Glide.with(inflater.getContext()).load(command.imageUrl).into(noticeImage);
					}
					else
					{
						// Drawables are looked up by name in this app's package through
						// Resources.getIdentifier.
						final Context context = getActivity().getBaseContext();
						final Resources resources = context.getResources();
						String urlPath = command.imageUrl;
						// Finds the last dot so the extension can
						// be removed, e.g. "promo.png" becomes "promo".
						int lastDot = urlPath.lastIndexOf(".");
						// Only a dot after the first character is stripped, so a name with no dot,
						// or one like ".png" whose only dot comes first, is looked up unchanged.
						if (lastDot > 0)
							urlPath = urlPath.substring(0, lastDot); //remove ext
						// A name that matches no drawable hides the image, as an empty one does.
						int imageId = resources.getIdentifier(urlPath, "drawable", context.getPackageName());
						if (imageId != 0)
							noticeImage.setImageDrawable(ContextCompat.getDrawable(context, imageId));
						else
							noticeImage.setVisibility(View.GONE);
					}
				}
				else
				{
					noticeImage.setVisibility(View.GONE);
				}

				Button cancelButton = v.findViewById(R.id.noticeCancelButton);
				// An empty cancelTitle hides the cancel button, but the ok button is always shown.
				if (command.cancelTitle.length() > 0)
				{
					cancelButton.setText(command.cancelTitle);
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick (View v)
						{
							dismiss();
							if(command.logName.length() == 0)
								return;

							ArrayMap<String,String> param = new ArrayMap<>();
							param.put("logNotice", command.logName);
							param.put("action", "cancel");
							AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", param);
						}
					});
				}
				else
				{
					cancelButton.setVisibility(View.GONE);
				}

				Button okButton = v.findViewById(R.id.noticeOkButton);
				okButton.setText(command.okTitle);
				// The ok action is chosen in order: a non-empty openUrl wins, then a non-empty
				// okContentView, and otherwise the button only dismisses.
				if (command.openUrl.length() > 0)
				{
					okButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick (View v)
						{
							ActivityNavigator.openUrl(getContext(), command.openUrl);
							dismiss();
							if(command.logName.length() == 0)
								return;

							ArrayMap<String,String> param = new ArrayMap<>();
							param.put("logNotice", command.logName);
							param.put("action", "OpenURL");
							AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", param);
						}
					});
				}
				else if (command.okContentView.length() > 0)
				{
					okButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick (View v)
						{
							// The dialog does not open the content itself; it posts an
							// OpenContentEvent on the shared bus for whichever subscriber handles
							// content views.
							EventBusProvider.getBus().post(new OpenContentEvent(command.okContentView));
							dismiss();
							if(command.logName.length() == 0)
								return;

							ArrayMap<String,String> param = new ArrayMap<>();
							param.put("logNotice", command.logName);
							param.put("action", "OpenContentView");
							AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", param);
						}
					});
				}
				else
				{
					// With neither a URL nor a content view, the ok button only closes the dialog
					// and logs nothing.
					okButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dismiss();
						}
					});
				}
				break;
			}
			default:
				return null;
		}

		return v;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The no-title feature is requested while the dialog is being built, before any content is
		// set, so no title bar appears above the inflated layout.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
}
