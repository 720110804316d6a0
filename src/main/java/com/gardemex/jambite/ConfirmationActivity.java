/*
 * Runs the screen where the user types the verification code sent to their phone and either
 * submits it, asks for a new code, opens help or goes to login. The submit and resend buttons
 * disable themselves on click and are re-enabled by the matching Retrofit callback, so each press
 * sends at most one request at a time. Verification calls apiService.verify with the inherited
 * phone and the typed code, then hands a successful result to goToHomePage. The launch intent's
 * extras are kept in onCreate and forwarded to the help page. Each lifecycle step first records
 * its time with AppStartTrace.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConfirmationActivity extends VerificationActivity implements
		View.OnClickListener
{

	private TextView verificationCode;

	private Button login;

	private Button summit;

	private Button resend;

	private Button helpButton;

	/**
	 * Extras of the launching intent, captured in onCreate and passed unchanged to
	 * UserHelpPageActivity.
	 */
	private Bundle bundle;

	private boolean isBound;

	@Override
	protected void onResume()
	{
		AppStartTrace
				.setLauncherActivityOnResumeTime("com.gardemex.jambite.ConfirmationActivity");
		super.onResume();
		if (application.isLoggedIn())
		{
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	ImageLoader imageLoader;

	public void onCreate(Bundle savedInstanceState)
	{
		AppStartTrace
				.setLauncherActivityOnCreateTime("com.gardemex.jambite.ConfirmationActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmation);

		verificationCode = (TextView) findViewById(R.id.verificationCode);

		summit = (Button) findViewById(R.id.buttonSubmit);
		summit.setOnClickListener(this);

		resend = (Button) findViewById(R.id.buttonResend);
		resend.setOnClickListener(this);

		helpButton = (Button) findViewById(R.id.buttonRegistrationHelp);
		helpButton.setOnClickListener(this);

		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				goToLogin();
			}
		});

		// initializing image loader
		imageLoader = new ImageLoader(getApplicationContext());

		// Read once here; the help button in onClick depends on this having run first.
		bundle = getIntent().getExtras();

	}

	@Override
	public void onClick(View v)
	{

		// Errors are collected and joined with "<br />" so several messages could be shown in one
		// displayError call; only one check adds to it now.
		List<String> errors = new LinkedList<String>();
		if (v.getId() == R.id.buttonResend)
		{
			// Disabled until the resend callback re-enables it, so repeated taps do not queue
			// extra requests.
			v.setEnabled(false);
			resendVerificationcode(phone);
		}

		if (v.getId() == R.id.buttonSubmit)
		{
			// On the error path below the button is re-enabled right away; otherwise it stays
			// disabled until verifyUser's callback runs.
			v.setEnabled(false);
			// Whitespace-only input counts as empty: "  " trims to "" of length 0, so no request
			// is sent.
			if (!(verificationCode.getText().toString() != null && verificationCode.getText()
					.toString().trim().length() != 0))
			{
				errors.add("Please Enter verification code");
			}
			if (errors.size() > 0)
			{
				String error = "";
				for (String er : errors)
				{
					error += er + "<br />";
				}
				application.displayError(this, error);
				v.setEnabled(true);
				return;
			} else
			{
				verifyUser(phone, verificationCode.getText().toString());
			}
		}
		if (v.getId() == R.id.buttonRegistrationHelp)
		{
			Intent i = new Intent(this, UserHelpPageActivity.class);
			i.putExtras(bundle);
			startActivity(i);
		}
	}

	/**
	 * Expects params[0] as the phone and params[1] as the code; fewer than two arguments would
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public void verifyUser(String... params)
	{

		application.apiService.verify(params[0], params[1], "true", new Callback<LoginRS>()
		{

			@Override
			public void failure(RetrofitError error)
			{
				summit.setEnabled(true);
				// A failed request also stores "false" under the "loggedin" preference.
				application.savePreferences(getApplicationContext(), "loggedin", false + "");
				application.displayError(ConfirmationActivity.this, error.getMessage());
			}

			@Override
			public void success(LoginRS result, Response response)
			{
				summit.setEnabled(true);
				// A response that arrives but reports no success is treated as a wrong code rather
				// than a network error.
				if (result.getSuccess())
				{
					// Passes the code as typed, untrimmed, the same value sent to the server.
					goToHomePage(result, verificationCode.getText().toString());
				} else
				{
					try
					{
						application.displayError(ConfirmationActivity.this,
								"You entered a wrong verification code");
					} catch (Exception e)
					{

					}

				}
			}
		});

	}

	public void resendVerificationcode(String... params)
	{

		application.apiService.resendVerificationCode(params[0], new Callback<MessageRS>()
		{

			@Override
			public void failure(RetrofitError error)
			{
				resend.setEnabled(true);
				application.displayError(ConfirmationActivity.this, error.getMessage());
			}

			@Override
			public void success(MessageRS result, Response response)
			{
				resend.setEnabled(true);
				if (result.getSuccess())
				{
					// Skipped while the activity is finishing, since a dialog cannot be shown on a
					// window that is going away.
					if (ConfirmationActivity.this != null
							&& !ConfirmationActivity.this.isFinishing())
					{
						AlertDialog alertDialog = new AlertDialog.Builder(
								ConfirmationActivity.this).create();

						alertDialog.setMessage(getResources().getString(
								R.string.registration_verification_code_sent));
						alertDialog.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
						alertDialog.show();
					}

				} else
				{
					StringBuilder displayErrorBuilder = new StringBuilder();
					// A server-side refusal lists its errors one per "<br />"-separated line, e.g.
					// two errors give "a<br />b<br />".
					for (String err : result.getErrors())
					{
						displayErrorBuilder.append(err).append("<br />");
					}
					application.displayError(ConfirmationActivity.this,
							displayErrorBuilder.toString());
				}
			}
		});

	}

	@Override
	protected void onStart()
	{
		AppStartTrace
				.setLauncherActivityOnStartTime("com.gardemex.jambite.ConfirmationActivity");
		super.onStart();
	}

	
}
