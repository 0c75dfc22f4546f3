/*
 * Signs the user in through Facebook and then logs in to, or registers with, the app's own server
 * before opening the police map. Once the Facebook session opens, the user's profile is fetched
 * and tryLogin queries the server on a worker thread. handlerLogin then either saves the
 * credentials or falls back to tryRegister, which posts the user and reports back through
 * handlerRegister. Both handlers are created when the activity is built, so they run their results
 * on the main thread, where showing toasts and starting activities is allowed. The fields name,
 * id, listLogin and response_code carry data between these steps.
 */
package com.dalratix.policetracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.dalratix.policetracker.rest.RestClient;
import com.dalratix.policetracker.rest.WriteXML;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class FacebookLoginActivity extends Activity 
{
	private String name;
	private String id;
	private String email;
	/**
	 * Generated once per activity instance; the same value is posted on registration and saved to
	 * preferences, so both sides hold the same string.
	 */
	private final String password = UUID.randomUUID().toString();
	private int response_code;
	private ProgressDialog pd;
	/**
	 * Written by the login worker thread and read only in handlerLogin, after the worker has sent
	 * its message.
	 */
	protected List listLogin;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);

		// Passing true lets the Facebook login UI appear; the callback can run on several state
		// changes, and the profile is requested only once the session is open.
		Session.openActiveSession(this, true, new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception) 
			{
				if (session.isOpened()) 
				{
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
					{
						@Override
						public void onCompleted(GraphUser user, Response response) 
						{
		                    // A null user means the profile request failed; nothing further
		                    // happens and the activity stays on screen.
		                    if (user != null) 
		                    {
		                    	name=user.getName();
		                    	id=user.getId();
		                
		                        try 
		                        {
		                        	// getString throws when the profile has no email key, so the
		                        	// field falls back to an empty string.
		                        	email=user.getInnerJSONObject().getString("email");
		                        } catch (JSONException e) 
		                        {
		                        	e.printStackTrace();
		                        	email="";
		                        }
		                        
		                        // The Facebook id is passed in the email slot and the display name
		                        // as usuario, with an empty password.
		                        tryLogin(id,name,"");
		                    }
						}
						
					});
				}
			}
		});

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // The result must be forwarded so the session can finish opening; if it is still not open
	    // afterwards, the login was abandoned and the user returns to Welcome.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    if (!Session.getActiveSession().isOpened())
	    {
	    	finish();
	    	Intent intent = new Intent(this, Welcome.class);
	    	startActivity(intent);
	    }
	}
	
	private void tryLogin(final String email, final String usuario, final String password) 
	{
		// The dialog can be cancelled, but the worker thread keeps running and its handler still
		// fires.
		pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true, true);
		pd.setCancelable(true);
		
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				listLogin = Querier.getInstance().getUser(email, usuario, password);
				handlerLogin.sendEmptyMessage(0);			
			
			}
		};
		thread.start();
	}
	
	private void tryRegister() 
	{
		pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true, true);
		pd.setCancelable(true);
		
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// insertUser blocks on the network, so it runs here and only signals the main
				// thread once response_code is set.
				insertUser();
				handlerRegister.sendEmptyMessage(0);				
			}
		};
		thread.start();
	}
	
	private void insertUser() 
	{
		// ANDROID_ID is sent with the registration to identify the device.
		String deviceid=Settings.System.getString(getContentResolver(),
                Settings.System.ANDROID_ID); 
		RestClient client=new RestClient(RestClient.urlServerInsertUsuarioPoli);
		String xmlToPost = new WriteXML().get(RestClient.usuarioPoliBean, new String[]{"email","usuario","deviceid","password"}, new String[]{id,name,deviceid,password});
		client.setXMLContent(xmlToPost);
        client.AddHeader("Content-Type", "application/xml;charset=UTF-8");
        
        try {
                client.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
                e.printStackTrace();
        }
        	
        client.getResponse();
        response_code = client.getResponseCode();
	}
	
	private Handler handlerRegister = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{ 
			// The dialog is dismissed before branching so it never outlives either outcome.
			if (pd != null && pd.isShowing())
				pd.dismiss();
									
			if(response_code==RestClient.HTTP_OK)
				savePreferencesAndStart();
			else
				showError(getResources().getString(R.string.connection_error));
		}
	};
	
	private Handler handlerLogin= new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{ 
			if (pd != null && pd.isShowing())
				pd.dismiss();
			
			if (listLogin!=null)
		    {
		    	// Exactly one match means the account exists; zero or several matches both lead to
		    	// registration, so a failed login chains into tryRegister.
		    	if(listLogin.size()==1)
		    	{
		    		savePreferencesAndStart();
		    	}
		    	else
		    	{
		    		tryRegister();
		    	}
		    	
		    }
		    else
		    {
		        showError(getResources().getString(R.string.connection_error));
		    }
		}
	};
	
	private void savePreferencesAndStart() 
	{
		// The editor is the one shared through MyPreferences; commit writes synchronously before
		// the map starts.
		SharedPreferences.Editor edit = MyPreferences.getInstance(this).getEditor();
		edit.putString(MyPreferences.EMAIL, id);
		edit.putString(MyPreferences.USER, name);
		edit.putString(MyPreferences.PASSWORD, password);			
		edit.commit();
		
		startMapActivity();
	}
	
	private void startMapActivity() 
	{
		// Finishing first keeps this screen out of the back stack, so Back from the map does not
		// return here.
		finish();
		Intent i  = new Intent(this, PoliceMap.class);
		startActivity(i);
		
	}
	
	private void showError(String error) 
	{
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();		
	}

}
