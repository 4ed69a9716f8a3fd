/*
 * Presents a dialog that signs a user in or, when its register frame is shown, creates an account.
 * The register frame's visibility is the one piece of state that sets the mode: the toggle text,
 * the submit handler and the success toast all read it. Submitting validates the input, locks the
 * action button and calls the ApiManager. The result comes back as a LoggedInEvent or
 * LoginFailedEvent on the shared bus, and the fragment receives these only between onStart and
 * onStop. The "default_to_register" argument opens the dialog in register mode.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

public final class LoginDialogFragment extends DialogFragment
{
	/**
	 * These views are kept in fields because the bus handlers need them after onCreateView
	 * returns.
	 */
	private ProgressBar progressBar;
	private View registerFrame;
	private Button actionButton;
	/**
	 * Read from the arguments in onCreate; onCreateView applies it by simulating a tap on the
	 * register text.
	 */
	private boolean defaultToRegister = false;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if(args != null)
			defaultToRegister = args.getBoolean("default_to_register", false);
	}


	//region EventBus

	@Override
	public final void onStart()
	{
		super.onStart();

		// Registered only while the fragment is started; events posted while it is stopped are not
		// delivered here.
		EventBusProvider.getBus().register(this);
	}

	@Override
	public final void onStop()
	{
		EventBusProvider.getBus().unregister(this);

		super.onStop();
	}

	//endregion


	@Override
	public final View onCreateView(LayoutInflater inflater,
	                               ViewGroup container,
	                               Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login_dialog, container, false);

		final EditText emailText = view.findViewById(R.id.accountEmailText);
		final EditText passwordText = view.findViewById(R.id.accountPasswordText);
		final EditText usernameText = view.findViewById(R.id.accountUsernameText);
		final TextView hideShowText = view.findViewById(R.id.accountHideShowPasswordTextView);
		actionButton = view.findViewById(R.id.accountActionButton);
		progressBar = view.findViewById(R.id.progressBar);

		// The password field starts masked or visible according to the device setting, and the
		// toggle label is set to match, because the click handler works out the current mode from
		// that label.
		int inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_VARIATION_PASSWORD;
		String hideShowTextValue = getResources().getString(R.string.account_password_show);
		if (!AlriRoApplication.getInstance().getDeviceInfo().isPasswordMasked())
		{
			inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			hideShowTextValue = getResources().getString(R.string.account_password_hide);
		}

		passwordText.setInputType(inputType);
		hideShowText.setText(hideShowTextValue);

		String email = AlriRoApplication.getInstance().getUserManager().getEmail();
		// When an email is already known it is filled in and focus moves to the password field.
		if (email != null)
		{
			emailText.setText(email);
			passwordText.requestFocus();
		}

		hideShowText.setOnClickListener((new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final String showText = getResources().getString(R.string.account_password_show);
				final String hideText = getResources().getString(R.string.account_password_hide);

				TextView hideShowText = (TextView) view;
				final int sStart = passwordText.getSelectionStart();
				final int sEnd = passwordText.getSelectionEnd();
				// The mode is read from the label's text, not from the field's input type, so the
				// label and the type must be kept in step.
				if (hideShowText.getText().equals(showText))
				{
					//Show
					passwordText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					hideShowText.setText(hideText);
				} else
				{
					//Hide
					passwordText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_VARIATION_PASSWORD);
					hideShowText.setText(showText);
				}
				//Retain our place in the text box
				passwordText.setSelection(sStart, sEnd);
			}
		}));


		final TextView titleText = view.findViewById(R.id.textView);
		TextView registerText = view.findViewById(R.id.accountRegisterText);
		registerFrame = view.findViewById(R.id.accountRegisterFrame);
		registerText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TextView registerText = (TextView) view;
				// GONE means login mode; each tap flips the toggle text, the title and the button
				// label together with the frame.
				if (registerFrame.getVisibility() == View.GONE)
				{
					registerText.setText(R.string.account_do_login);
					titleText.setText(getText(R.string.account_register_title));
					actionButton.setText(R.string.account_button_register);
					registerFrame.setVisibility(View.VISIBLE);
				} else
				{
					registerText.setText(R.string.account_do_register);
					titleText.setText(getText(R.string.account_signin_title));
					actionButton.setText(R.string.account_button_login);
					registerFrame.setVisibility(View.GONE);
				}
			}
		});

		// performClick runs the listener above, so the dialog switches into register mode exactly
		// as a user tap would.
		if (defaultToRegister)
			registerText.performClick();

		final CheckBox subscribeCheck = view.findViewById(R.id.accountSubscribeCheck);
		subscribeCheck.setText(String.format(getString(R.string.account_subscribe), "Bargain Digest"));

		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String email = emailText.getText().toString();
				String password = passwordText.getText().toString();
				// The mode is read from the frame when the user submits, so toggling before
				// submitting changes which request is sent.
				if (registerFrame.getVisibility() == View.GONE)
				{
					// Login and registration run the same email and password checks but show
					// different messages; each failure shows a Snackbar anchored to the bad field
					// and returns before any request is made.
					if (!UserSession.isValidEmail(email))
					{
						Snackbar.make(emailText, getText(R.string.login_invalid_email), Snackbar.LENGTH_SHORT).show();
						return;
					}
					if (!UserSession.isValidPassword(password))
					{
						Snackbar.make(passwordText, getText(R.string.login_empty_password), Snackbar.LENGTH_SHORT).show();
						return;
					}

					AlriRoApplication.getInstance().getAnalytics().logEvent("signIn", null);
					// The button is dimmed and disabled until a success or failure event arrives,
					// which blocks repeated submits.
					actionButton.setAlpha(0.5f);
					actionButton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					// No result is returned here; it arrives later as a bus event handled by one
					// of the onEvent methods.
					AlriRoApplication.getInstance().getApiManager().login(email, password);
				} else
				{
					if (!UserSession.isValidEmail(email))
					{
						Snackbar.make(emailText, getText(R.string.account_register_invalid_email), Snackbar.LENGTH_SHORT).show();
						return;
					}
					if (!UserSession.isValidPassword(password))
					{
						Snackbar.make(passwordText, getText(R.string.account_register_invalid_password), Snackbar.LENGTH_SHORT).show();
						return;
					}

					String username = usernameText.getText().toString();
					// The username is checked only when registering, and the validator supplies
					// the message resource to show.
					UserSession.ValidationResult usernameValidationResult = UserSession.validateUsername(username);
					if (!usernameValidationResult.valid)
					{
						Snackbar.make(usernameText, usernameValidationResult.messageId, Snackbar.LENGTH_SHORT).show();
						return;
					}
					int notifications = subscribeCheck.isChecked() ? 0x15 : 0;

					AlriRoApplication.getInstance().getAnalytics().logEvent("register", null);
					// Same lock as on the login path; a LoginFailedEvent undoes it.
					actionButton.setAlpha(0.5f);
					actionButton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					AlriRoApplication.getInstance().getApiManager().createAccount(email, password, username, notifications);
				}
			}
		});

		return view;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}


	//region Event Handlers

	@SuppressWarnings("unused")
	@Subscribe
	public final void onEvent(LoggedInEvent event)
	{
		// The frame's visibility when the event arrives picks the toast, so login mode shows the
		// login text and register mode the register text.
		int toastTextId = registerFrame.getVisibility() == View.GONE ? R.string.account_login_success_toast : R.string.account_register_success_toast;

		MessageUtils.showToast(getContext(), toastTextId, false, Toast.LENGTH_SHORT);

		// On success the dialog simply closes, so the locked button is never re-enabled.
		dismiss();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public final void onEvent(LoginFailedEvent event)
	{
		// Undoes the lock set on submit so the user can try again.
		actionButton.setAlpha(1.0f);
		actionButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);

		// The event may arrive after the fragment has been detached, when getContext() is null.
		// An id of 0 carries no message, and -1 the server's own text (see LoginFailedEvent).
		if (getContext() != null && event.messageResId != 0)
		{
			// A positive id is a string resource; any negative id, not only -1, falls through to
			// the event's message text.
			String message = event.messageResId > 0 ? getContext().getString(event.messageResId) : event.message;
			Snackbar.make(actionButton,
					message,
					Snackbar.LENGTH_SHORT)
					.show();
		}
	}

	//endregion
}
