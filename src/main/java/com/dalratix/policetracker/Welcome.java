/*
 * Gates entry to the map screen: it starts PoliceService, asks once for the disclaimer, fills the
 * form from saved preferences or the first Google account, and opens PoliceMap after a four-second
 * delay when a user and email are already stored. Otherwise the register button runs tryLogin on a
 * worker thread. handlerLogin then either saves the form and starts the map when exactly one user
 * comes back, or moves on to tryRegister, whose worker calls insertUser and reports through
 * handlerRegister. The worker threads write listLogin and response_code, and the handlers read
 * them afterwards on the UI thread.
 */
package com.dalratix.policetracker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalratix.policetracker.rest.RestClient;
import com.dalratix.policetracker.rest.WriteXML;
import com.facebook.widget.LoginButton;

import java.util.List;

public class Welcome extends Activity {

	/**
	 * Runs on the UI thread after insertUser has returned; an HTTP_OK response needs nothing here
	 * because insertUser has already saved the preferences and started the map.
	 */
	private Handler handlerRegister = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// A 5xx response means the user is already registered
			if ((response_code+"").startsWith("5")) {
				showError(getResources().getString(R.string.user_exists));
			} else if (response_code != RestClient.HTTP_OK){
				showError(getResources().getString(R.string.connection_error));
			} 
		}
	};
	/**
	 * Reads the listLogin value written by the tryLogin thread: null means the query failed,
	 * exactly one element means the credentials matched a user, and any other size, including an
	 * empty list, leads to a registration attempt.
	 */
	private Handler handlerLogin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (listLogin != null) {
				if (listLogin.size() == 1) {
					savePreferencesAndStart();
				} else {
					tryRegister();
				}
			} else {
				showError(Welcome.this.getResources().getString(R.string.connection_error));
			}
		}
	};
	private ProgressDialog pd;
	private EditText etUser;
	private EditText etPassword;
	/**
	 * Status of the last insertUser POST, written on the worker thread and read by
	 * handlerRegister.
	 */
	private int response_code;
	private EditText etMail;
	private Button btRegister;
	/**
	 * Result of the last getUser query; null signals a failed query.
	 */
	protected List listLogin;
	private TextView title;
	private LoginButton btFacebook;
	/**
	 * Used only to delay the automatic start of the map.
	 */
	private Handler handler = new Handler();
	private String user = null;
	private String password;
	private String email = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, PoliceService.class));
		SharedPreferences prefe = MyPreferences.getInstance(Welcome.this).getSharedPreferences();
		boolean disclaimer = prefe.getBoolean(MyPreferences.DISCLAIMER, false);
		
		// The dialog cannot be dismissed without a choice: accepting stores the DISCLAIMER flag so
		// the dialog is not shown again, and rejecting closes the activity.
		if (!disclaimer) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.disclaimer)
					.setTitle(R.string.disclaimer_title)
					.setCancelable(false)
					.setPositiveButton(R.string.accept,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MyPreferences.getInstance(Welcome.this).getEditor().putBoolean(MyPreferences.DISCLAIMER, true).commit();
								}
							}).setNegativeButton(R.string.reject,
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									finish();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		}
		
		setContentView(R.layout.welcome);
		
		getWindow().setBackgroundDrawableResource(R.drawable.welcome);
		
		etUser = (EditText) findViewById(R.id.etUser);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etMail = (EditText) findViewById(R.id.etMail);
		btRegister = (Button) findViewById(R.id.btRegister);
		title = (TextView) findViewById(R.id.title);
		btFacebook = (LoginButton) findViewById(R.id.btFacebook);
		
		
		
		Typeface font = Typeface.createFromAsset(getAssets(), "corp.ttf");
		title.setTypeface(font);
		
		btRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String usuario = etUser.getText().toString();
				String password = etPassword.getText().toString();
				String email = etMail.getText().toString();
				
				tryLogin(email, usuario, password);
			}
		});
		
		btFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Welcome finishes before FacebookLoginActivity starts, so leaving that screen
				// does not come back here.
				Welcome.this.finish();
				launchLoginFacebook();
			}
		});
		
		MyPreferences prefs = MyPreferences.getInstance(Welcome.this);
		
		// Each stored value fills its field and locks it, so a saved account cannot be edited on
		// this screen.
		user = prefs.getSharedPreferences().getString(MyPreferences.USER, null);
		if (user != null) {
			etUser.setText(user);
			etUser.setFocusable(false);
			etUser.setEnabled(false);
		}
		password = prefs.getSharedPreferences().getString(MyPreferences.PASSWORD, null);
		if (password != null) {
			etPassword.setText(password);
			etPassword.setFocusable(false);
			etPassword.setEnabled(false);
		}
		email = prefs.getSharedPreferences().getString(MyPreferences.EMAIL, null);
		if (email != null) {
			etMail.setText(email);
			etMail.setFocusable(false);
			etMail.setEnabled(false);
		} else {
			// With no stored email, the first Google account name is offered but the field stays
			// editable.
			email = getGoogleAccount();
			if (email != null) {
				etMail.setText(email);
			}
		}
		
		// Disabling both buttons also makes onBackPressed ignore back presses; after 4000 ms the
		// map opens only if the stored user is non-empty.
		if (user != null && email != null) {
			btRegister.setEnabled(false);
			btFacebook.setEnabled(false);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (user != null && !user.equals("")) {
						startMapActivity();
					}
				}
			}, 4000);
			
		}
		
	}
	
	

	protected void launchLoginFacebook() {
		Intent intent = new Intent(this, FacebookLoginActivity.class);
		startActivity(intent);
	}



	/**
	 * Returns the name of the first account of type "com.google", or null when the device has
	 * none.
	 */
	private String getGoogleAccount() {
		String google = null;
	    Account[] accounts = AccountManager.get(this).getAccountsByType(
	            "com.google");
	    if (accounts.length!=0) {
	        // Just take first account
	    	Account google_account = accounts[0];
	        google = google_account.name;
	    } 
	    return google;
	}
	
	/**
	 * Finishing first removes Welcome from the back stack, so pressing back in PoliceMap does not
	 * return to this screen.
	 */
	private void startMapActivity() {
		finish();
		
		Intent i = new Intent(Welcome.this,PoliceMap.class);
		
		startActivity(i);
	}



	/**
	 * Shows a cancelable progress dialog, then queries on a background thread. The result reaches
	 * the UI thread through handlerLogin, because views may only be touched there.
	 */
	private void tryLogin(final String email, final String usuario, final String password) {
		pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true,
				true);
		pd.setCancelable(true);
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				listLogin = Querier.getInstance().getUser(email, usuario, password);
			
				handlerLogin.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	/**
	 * Validation runs on the UI thread before any network call; an invalid form only shows a toast
	 * and sends nothing.
	 */
	private void tryRegister() {
		if (isValidForm()) {
			pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true,
					true);
			pd.setCancelable(true);
			Thread thread = new Thread() {
				@Override
				public void run() {
					insertUser();
					handlerRegister.sendEmptyMessage(0);
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Runs on the worker thread. The XML body pairs each field name with its value and includes
	 * the device ANDROID_ID. Exceptions from Execute are only printed, so response_code then holds
	 * whatever the client reports. On HTTP_OK the preferences are saved and the map is started
	 * directly from this thread.
	 */
	private void insertUser() {
		String str_email = etMail.getText().toString();
		String str_password = etPassword.getText().toString();
		String str_user = etUser.getText().toString();
		final String deviceid = Settings.System.getString(getContentResolver(),
                Settings.System.ANDROID_ID); 
		
		RestClient client = new RestClient(RestClient.urlServerInsertUsuarioPoli);
		WriteXML wXML = new WriteXML();
		String xmlToPost = wXML.get(RestClient.usuarioPoliBean, new String[]{"email", "usuario", "deviceid", "password"}, new String[]{str_email, str_user, deviceid, str_password});
		client.setXMLContent(xmlToPost);
		client.AddHeader("Content-Type", "application/xml;charset=UTF-8");
		try {
			client.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.getResponse();
		response_code = client.getResponseCode();
		if (response_code == RestClient.HTTP_OK) {
			savePreferencesAndStart();
		}
	}



	/**
	 * Stores the current field contents as the saved account; commit writes synchronously, before
	 * the map opens.
	 */
	private void savePreferencesAndStart() {
		SharedPreferences.Editor editor = MyPreferences.getInstance(Welcome.this).getEditor();
		editor.putString(MyPreferences.EMAIL, etMail.getText().toString());
		editor.putString(MyPreferences.PASSWORD, etPassword.getText().toString());
		editor.putString(MyPreferences.USER, etUser.getText().toString());
		editor.commit();
		startMapActivity();
	}



	private boolean isValidForm() {
		boolean res = false;
		String error = null;
		if (etMail.getText().toString().equals("")) {
			error = getResources().getString(R.string.emailrequired);
			showError(error);
		}else if (etMail.getText().toString().indexOf("@") == -1 || 
				etMail.getText().toString().indexOf("@") == 0 ||
				etMail.getText().toString().indexOf("@")  == etMail.getText().toString().length()-1){
			error = getResources().getString(R.string.emailincorrect);
			showError(error);
		} else if (etUser.getText().toString().length() < 4)  {
			error = getResources().getString(R.string.usershort);
			showError(error);
		} else if (etUser.getText().toString().equals("")) {
			error = getResources().getString(R.string.userrequired);
			showError(error);
		} else if (etPassword.getText().toString().length() < 4) {
			error = getResources().getString(R.string.passwordshort);
			showError(error);
		} else if (etPassword.getText().toString().equals("")) {
			error = getResources().getString(R.string.passwordrequired);
			showError(error);
		} else {
			res = true;
		}
		return res;
	}



	private void showError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Back is ignored while the buttons are disabled, which happens during the delayed automatic
	 * start of the map.
	 */
	@Override
	public void onBackPressed() {
		if (btFacebook.isEnabled() && btRegister.isEnabled()) {
			super.onBackPressed();
		}
	}
}
