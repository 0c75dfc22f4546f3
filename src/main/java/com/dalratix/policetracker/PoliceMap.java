/*
 * Shows a map of reports near the user's saved position, lets the user add a report by
 * long-pressing the map, and lets the user rate a report by tapping its marker. Every network call
 * runs on a new worker thread that fills one of the list fields and then signals a Handler created
 * on the UI thread, which turns that list into markers or popup widgets. The latest position from
 * location updates is kept in shared preferences as floats, and every nearby-reports query reads
 * it from there. Popups reuse the single popupWindow field, and the rating handlers write into
 * view fields set by the most recent marker popup.
 */
package com.dalratix.policetracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalratix.policetracker.json.JsonHandler;
import com.dalratix.policetracker.modelo.Marcador;
import com.dalratix.policetracker.rest.RestClient;
import com.dalratix.policetracker.rest.RestClient.RequestMethod;
import com.dalratix.policetracker.rest.WriteXML;
import com.facebook.widget.ProfilePictureView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener for location updates and as a LocationSource for the map,
 * though the LocationSource callbacks do nothing.
 */
public class PoliceMap extends FragmentActivity implements LocationListener, LocationSource{
	
	private AdView ad;
	private Vibrator vibrator;
	private GoogleMap map;
	private LocationManager locationManager;
	private PopupWindow popupWindow;
	/**
	 * Maps a map Marker id to the report it stands for; createMarker fills it and it is cleared
	 * with the map on each reload, so a click only resolves markers from the latest load.
	 */
	private HashMap<String, Marcador> marcadoresMapa;
	/**
	 * Each list is written by a worker thread and read by the matching Handler after its message
	 * arrives; an entry is one record as key/value pairs, and null means no load has stored a
	 * result yet.
	 */
	private List<HashMap<Object, Object>> listPolice;
	private List<HashMap<Object, Object>> listRatingPosition;
	private List<HashMap<Object, Object>> listRatingUser;
	private List<HashMap<Object, Object>> listUser;
	/**
	 * These four views belong to the most recent marker popup; they stay null until one opens and
	 * keep pointing at that popup's widgets after it closes.
	 */
	private ProfilePictureView profilepic;
	private TextProgressBar bar;
	private RatingBar reputation;
	private TextView likesDislikes;
	/**
	 * Shown while a new report is posted and dismissed by handlerPost.
	 */
	private ProgressDialog pd;
	public static final String POLICE_TAG = "PoliceTracker says";
	/**
	 * Posted with runOnUiThread from the insert methods, because those run on worker threads,
	 * where a Toast can't be shown directly.
	 */
	private final Runnable showConnectionError = new Runnable() {
		public void run() {
			Toast.makeText(PoliceMap.this, R.string.connection_error, Toast.LENGTH_LONG).show();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.police_map, menu);
		return true;
	}	
	
	/**
	 * Switches the map type or reopens the help dialog; it always returns true, so any item,
	 * including one not listed here, counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {        
	        case R.id.action_traffic: {
	        	map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	            break;
	        }
	        case R.id.action_satellite: {
	        	map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	            break;
	        }
	        case R.id.action_help: {
	            showHelpDialog();
	            break;
	        }
	    }
	    return true;
	}

	/**
	 * The dialog cannot be closed by back or by an outside tap; only the positive button stores
	 * HOW_IT_WORKS, which stops onCreate from showing it again, while the negative button just
	 * closes it.
	 */
	private void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.how_it_works)
			   .setCancelable(false)
			   .setTitle(R.string.how_it_works_title)
			   .setPositiveButton(R.string.not_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MyPreferences.getInstance(PoliceMap.this).getEditor()
							.putBoolean(MyPreferences.HOW_IT_WORKS, true)
							.commit();
					}
				})
			   .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}    	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		boolean howItWorks = MyPreferences.getInstance(this).getSharedPreferences().getBoolean(MyPreferences.HOW_IT_WORKS, false);
		if (!howItWorks) {
			showHelpDialog();
		}		
		
		setContentView(R.layout.activity_police_map);		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		SharedPreferences pref = MyPreferences.getInstance(this).getSharedPreferences();
		// A stored position of exactly 0,0 is read as never saved, so the last known fix from any
		// provider, enabled or not, is stored before the camera and the first query use it.
		float latitude = pref.getFloat(MyPreferences.LATITUDE, 0f);
		float longitude = pref.getFloat(MyPreferences.LONGITUDE, 0f);
		if (latitude == 0 && longitude == 0) {
			Location l = getLastKnownLocation(false);
			if (l != null) savePosition(l.getLatitude(), l.getLongitude());	
		}
		// Without Play Services the map stays null and no listeners or location updates are set
		// up; setUpMapIfNeeded in onResume tries to get the map again.
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			dialog.show();
		}		
		else { // Google Play Services are available
			// Getting reference to the SupportMapFragment of activity_police_map.xml			
	    	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();				
	    	// Reads the position again from preferences, so it includes a fix saved just above;
	    	// zoom 15 centres closely on it.
	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyPreferences.getInstance(this).getSharedPreferences().getFloat(MyPreferences.LATITUDE, 0f), MyPreferences.getInstance(this).getSharedPreferences().getFloat(MyPreferences.LONGITUDE, 0f)), 15.0f));	    	    
	    	
	    	// Setting onLongClickEvent listener on the GoogleMap
	        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
	        
				public void onMapLongClick(LatLng point) {	           				
					// vibrator is assigned later in onCreate, but this listener only runs after
					// onCreate returns, so the field is set by then.
					vibrator.vibrate(50);					
					// Opening the popup dialog
					openPopup(point);
				}
			});	    	
	        
	        // Setting marker click listener on the GoogleMap
	        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
    
				public boolean onMarkerClick(Marker marker) {
					Marcador marcador = marcadoresMapa.get(marker.getId());
					// Opening the popup dialog
					openPopupMarker(marcador);
					// Returning true consumes the click, so the map's default marker behaviour
					// does not run and only the popup appears.
					return true;
				}
			});
	        
	        // Getting LocationManager object from System Service LOCATION_SERVICE
	        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
	        
	        // Checking whether GPS is enabled
	        if(locationManager != null){
		        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		 
	            // Getting Network status
		        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		 
	            // GPS is preferred; the network provider is used only when GPS is off. Updates
	            // come at most every 5000 ms and after at least 10 m of movement.
	            if (isGPSEnabled) {
	                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
	         
	            } else if (isNetworkEnabled) {
	                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
	            }
	            map.setMyLocationEnabled(true);
	        }
	        
	        // Getting the name of the best provider
	        Criteria c = new Criteria();
	        // Picks the best enabled provider with empty criteria; it gets a second registration
	        // at 20000 ms with no distance threshold, and its cached fix is saved at once through
	        // onLocationChanged.
	        String provider = locationManager.getBestProvider(c, true);
	 
	        // Getting Current Location
	        if (provider != null) {
		        Location location = locationManager.getLastKnownLocation(provider);	 
		        if (location != null) {
		        	// Saving the gotten location
		            onLocationChanged(location);
		        }
		        locationManager.requestLocationUpdates(provider, 20000, 0, this);
	        }
		}
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Create an ad view and add it to the parent layout
        ad = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout parent = (LinearLayout) findViewById(R.id.parentAd);
        parent.addView(ad);
        
        // Load the ad
        AdRequest r = new AdRequest();
        ad.loadAd(r);
        
        // Must exist before queryForPolice runs, since handlerGet clears and fills it.
        marcadoresMapa = new HashMap<String, Marcador>();
        queryForPolice();
	}    
		
	/**
	 * Acts only when onCreate could not get the map; on success it turns on the my-location layer
	 * and registers this activity as the map's location source.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (map != null) {
				// Check if we were successful in obtaining the map.
				setUpMap();
				map.setLocationSource(this);
			}
		}
	}
	
	private void setUpMap() {
        map.setMyLocationEnabled(true);
	}	 
	
	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		// locationManager is assigned only in the branch of onCreate that obtained the map.
		if (locationManager != null) {
			map.setMyLocationEnabled(true);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// removeUpdates(this) drops every request this activity registered, both the
		// GPS-or-network one and the best-provider one.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}
	
	/**
	 * Builds the popup for a long-pressed point: the user picks a report type and may type a
	 * description, and Send posts it at that point.
	 */
	private void openPopup(final LatLng point) {
		// Setting the Layout file to display into the popup dialog
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
			.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View popupView = layoutInflater.inflate(R.layout.popup_actions, null);	
	 
		// Creating the PopupWindow
		popupWindow = new PopupWindow(popupView, 
				LayoutParams.WRAP_CONTENT,  
				LayoutParams.WRAP_CONTENT);
	 
		// Clear the background
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),"")); 	
		
		final EditText editDesc = (EditText) popupView.findViewById(R.id.message);
		editDesc.setImeOptions(EditorInfo.IME_ACTION_DONE);		
		
		final RadioGroup rbGroup = (RadioGroup) popupView.findViewById(R.id.rbGroup);
		
		// Button to dismiss the popup	
        Button btnDismiss = (Button)popupView.findViewById(R.id.dismiss);
        btnDismiss.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Close the opened popup
				popupWindow.dismiss();
			}
		});
        
        // Button to send a new position
        Button btnSend = (Button)popupView.findViewById(R.id.send);
        btnSend.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				String message = editDesc.getText().toString();
				int selected = rbGroup.getCheckedRadioButtonId();
				// Report type sent to the server: alcohol 1, speed 2, clear 3, and 0 when none of
				// these buttons is checked; createMarker picks the icon from the same numbers.
				int tipo = 0;
				if(selected == R.id.rbAlcohol) {
					tipo = 1;
				}
				else if(selected == R.id.rbSpeed) {
					tipo = 2;
				}
				else if(selected == R.id.rbClear) {
					tipo = 3;
				}
				// An empty description is replaced by the checked radio button's label, so a speed
				// report with no text is sent with that button's text as its message.
				if(message.equals("")) {
					RadioButton rb = (RadioButton) popupView.findViewById(selected);
					message = rb.getText().toString();
				}
				// Send the typed message
				newPosition(point, message, tipo);
				// Close the opened popup
			    popupWindow.dismiss();
			}
		});
       
        // Setting the pop up animation
        popupWindow.setAnimationStyle(R.style.Animation);
       
        // Showing the popup at the center
        popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);		
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Starts three separate loads: the vote counts for this report, and the reputation and profile
	 * of its author. Their handlers run on the UI thread and so can only run after this method
	 * returns, by which time the view fields below point at this popup.
	 */
	private void openPopupMarker(final Marcador marcador) {
		queryRating(marcador.getIdPosicion());
		queryUserRating(marcador.getUsuario());
		queryUserProfile(marcador.getUsuario());
		// Setting the Layout file to display into the popup dialog
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
			.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View popupView = layoutInflater.inflate(R.layout.popup_marker, null);	
		
		// Creating the PopupWindow
		popupWindow = new PopupWindow(popupView, 
				LayoutParams.WRAP_CONTENT,  
				LayoutParams.WRAP_CONTENT);
	 
		// Clear the background
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),"")); 	
		
		// Showing the information about the marker
		TextView tvMensaje = (TextView) popupView.findViewById(R.id.mensaje);
		TextView tvFechahora = (TextView) popupView.findViewById(R.id.fechahora);
		TextView tvUsuario = (TextView) popupView.findViewById(R.id.usuario);
		
		// Kept in fields so the rating and profile handlers can reach them once their loads
		// finish.
		profilepic = (ProfilePictureView) popupView.findViewById(R.id.profilepic);
		bar = (TextProgressBar) popupView.findViewById(R.id.rating);
		likesDislikes = (TextView) popupView.findViewById(R.id.likesDislikes);
		reputation = (RatingBar) popupView.findViewById(R.id.reputation);
		
		tvFechahora.setText(marcador.getFechahora());
		tvUsuario.setText(marcador.getUsuario());
		tvMensaje.setText(marcador.getMensaje());
		
		// Button to vote the position as real
        ImageButton btnCool = (ImageButton) popupView.findViewById(R.id.cool);
        // "P" records a positive vote and "N" a negative one; both go to setVote with the report
        // id and its author.
        btnCool.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				setVote(marcador.getIdPosicion(), marcador.getUsuario(), "P");
			}
		});
        
        // Button to vote the position as fake
        ImageButton btnFake = (ImageButton) popupView.findViewById(R.id.fake);
        btnFake.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				setVote(marcador.getIdPosicion(), marcador.getUsuario(), "N");
			}
		});
		
		// Button to dismiss the popup	
        Button btnDismiss = (Button)popupView.findViewById(R.id.dismiss);
        btnDismiss.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Close the opened popup
				popupWindow.dismiss();
			}
		});
        
        // Setting the pop up animation
        popupWindow.setAnimationStyle(R.style.Animation);
       
        // Showing the popup at the center
        popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);		
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Posts the vote and then reloads the counts on the same thread, so the refresh starts only
	 * after the insert has finished; queryRating starts its own thread, and handlerRating then
	 * updates the open popup.
	 */
	protected void setVote(final int idPosicion, final String usuEmisor, final String type) {
		Thread thread = new Thread(){
			@Override
		    public void run() {
				insertVote(idPosicion, usuEmisor, type);
				queryRating(idPosicion);				
		    }
		};
		thread.start();
	}

	/**
	 * Builds an XML body in which idpolicia is the report id, usupuntua the stored user who votes,
	 * usuemisor the report's author and tipo the P or N type, then posts it. An exception from
	 * Execute is only printed, and the response-code check after it still decides whether the
	 * connection-error toast is shown.
	 */
	protected void insertVote(int idPosicion, String usuEmisor, String type) {
		String usuario = MyPreferences.getInstance(this).getSharedPreferences().getString(MyPreferences.USER, "");
		RestClient client = new RestClient(RestClient.urlServerInsertPuntuaPoli);
		String xmlToPost = new WriteXML().get(RestClient.puntuaPoliBean, new String[]{"idpolicia", "usupuntua", "usuemisor", "tipo"}, new String[]{String.valueOf(idPosicion), usuario, usuEmisor, type});        
		client.setXMLContent(xmlToPost);
        client.AddHeader("Content-Type", "application/xml;charset=UTF-8");
        try {
        	client.Execute(RequestMethod.POST);
        } catch (Exception e) {
        	e.printStackTrace();
        }        
        if (client.getResponseCode() != RestClient.HTTP_OK) runOnUiThread(showConnectionError);
	}

	/**
	 * Sends the saved position as the latitude and longitude parameters; on an encoding exception,
	 * listPolice keeps its previous value.
	 */
	public void getPoliceNear() {
		double latitude = MyPreferences.getInstance(this).getSharedPreferences().getFloat(MyPreferences.LATITUDE, 0f);
		double longitude = MyPreferences.getInstance(this).getSharedPreferences().getFloat(MyPreferences.LONGITUDE, 0f);
		
		JsonHandler jsonHandler = new JsonHandler();
		try {
			listPolice = jsonHandler.load("http://server.example/notificatorws/policia.json", new String[]{"latitude", "longitude"}, new String[]{String.valueOf(latitude),String.valueOf(longitude)}, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Loads the vote counts for one report, keyed by idpolicia; the result replaces
	 * listRatingPosition.
	 */
	public void getRatingPosition(int idposition) {		
		JsonHandler jsonHandler = new JsonHandler();
		try {
			listRatingPosition = jsonHandler.load("http://server.example/notificatorws/puntuapoli.json", new String[]{"idpolicia"}, new String[]{String.valueOf(idposition)}, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same endpoint as getRatingPosition, with usuemisor set to the user and porUsuario
	 * set to true, to ask for that author's totals rather than one report's.
	 */
	public void getRatingUser(String user) {		
		JsonHandler jsonHandler = new JsonHandler();
		try {
			listRatingUser = jsonHandler.load("http://server.example/notificatorws/puntuapoli.json", new String[]{"usuemisor", "porUsuario"}, new String[]{user, "true"}, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the author's user record; handlerUserProfile reads its email field.
	 */
	public void getUserProfile(String user) {		
		JsonHandler jsonHandler = new JsonHandler();
		try {
			listUser = jsonHandler.load("http://server.example/notificatorws/usuariopoli.json", new String[]{"usuario"}, new String[]{user}, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created when the activity is constructed on the UI thread, so its messages are handled there
	 * and it may touch the map.
	 */
	private Handler handlerGet = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(listPolice != null) {
				// Clear map from previous points
				marcadoresMapa.clear();				
				map.clear();
				for (HashMap<Object, Object> hashMap : listPolice) {					
					int idPosicion = Integer.parseInt(hashMap.get("id").toString());
					String latitudeStr = hashMap.get("latitude").toString();
					String longitudeStr = hashMap.get("longitude").toString();
					String mensaje = hashMap.get("mensaje").toString();
					String tipoStr = hashMap.get("tipo").toString();
					String usuario = hashMap.get("usuario").toString();
					int tipo = Integer.parseInt(tipoStr);					
					
					Date date = null;
					// fechahora arrives as a JSON object whose time field holds epoch
					// milliseconds; if it fails to parse, the date text stays empty.
					JSONObject fechahora = (JSONObject)hashMap.get("fechahora");
					try {
						date = new Date(Long.parseLong(fechahora.getString("time")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String dateStr = "";
					if(date != null) {
						// Formats as two-digit day, month and year followed by 24-hour time, in
						// the device's default time zone.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());
						dateStr = dateFormat.format(date);
					}					
					
					createMarker(new LatLng(Double.parseDouble(latitudeStr), Double.parseDouble(longitudeStr)), idPosicion, mensaje, dateStr, tipo, usuario);
				}
			}	
		}
	};
	
	/**
	 * Every entry overwrites the same views, so with several rows the last one wins. Example: 3
	 * likes and 1 dislike set the bar max to 4 and its progress to 3, and the two bar texts to 3
	 * and 1.
	 */
	private Handler handlerRating = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(listRatingPosition != null) {
				for (HashMap<Object, Object> hashMap : listRatingPosition) {
					int likes = Integer.parseInt(hashMap.get("good").toString());
					int dislikes = Integer.parseInt(hashMap.get("bad").toString());
						
					String likesText = getResources().getString(R.string.likes);        
					String dislikesText = getResources().getString(R.string.dislikes);
							
					if(likesDislikes != null) {
						likesDislikes.setText(likesText+": "+likes+" "+dislikesText+": "+dislikes);
					}
					
					if(bar != null) {
						bar.setProgressDrawable(getResources().getDrawable(R.drawable.myprogressbar));
						bar.setMax(likes+dislikes);						
						bar.setClickable(false);
						bar.setProgress(likes);
						bar.setText(String.valueOf(likes));
						bar.setText2(String.valueOf(dislikes));
					}
				}
			}	
		}
	};
	
	/**
	 * Shows reputation as the share of positive votes: 6 likes and 2 dislikes give a max of 8 and
	 * a progress of 6, filling three quarters of the bar's range.
	 */
	private Handler handlerUserRating = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(listRatingUser != null) {
				for (HashMap<Object, Object> hashMap : listRatingUser) {
					int likes = Integer.parseInt(hashMap.get("good").toString());
					int dislikes = Integer.parseInt(hashMap.get("bad").toString());
							
					if(reputation != null) {
						reputation.setMax(likes+dislikes);
						reputation.setProgress(likes);
					}
				}
			}	
		}
	};
	
	/**
	 * The value under the email key is passed to the picture view as its profile id, shown cropped
	 * at the small preset size.
	 */
	private Handler handlerUserProfile = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(listUser != null) {
				for (HashMap<Object, Object> hashMap : listUser) {
					String idFacebook = hashMap.get("email").toString();
							
					if(profilepic != null) {
						profilepic.setCropped(true);
						profilepic.setPresetSize(ProfilePictureView.SMALL);
						profilepic.setProfileId(idFacebook);
					}
				}
			}	
		}
	};

	/**
	 * Each query method starts a new thread that loads into a field and then wakes the matching
	 * handler; no thread is reused or cancelled, so calls that overlap may finish in any order.
	 */
	private void queryForPolice() {
        Thread thread = new Thread(){
				@Override
				public void run() {
					getPoliceNear();
		         	handlerGet.sendEmptyMessage(0);
		     	}
		};
		thread.start();		
	}
	
	private void queryRating(final int idposition) {
        Thread thread = new Thread(){
				@Override
				public void run() {
					getRatingPosition(idposition);
					handlerRating.sendEmptyMessage(0);
		     	}
		};
		thread.start();		
	}
	
	private void queryUserRating(final String user) {
        Thread thread = new Thread(){
				@Override
				public void run() {
					getRatingUser(user);
					handlerUserRating.sendEmptyMessage(0);
		     	}
		};
		thread.start();		
	}
	
	private void queryUserProfile(final String user) {
        Thread thread = new Thread(){
				@Override
				public void run() {
					getUserProfile(user);
					handlerUserProfile.sendEmptyMessage(0);
		     	}
		};
		thread.start();		
	}
	
	/**
	 * Shows a cancelable, indeterminate progress dialog and posts the report on a worker thread;
	 * handlerPost then closes the dialog and reloads the markers so that the new report appears.
	 */
	protected void newPosition(final LatLng point, final String message, final int tipo) {		
		pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true, true);
		// Sending the new position to the server
		Thread thread = new Thread(){
	         @Override
	         public void run() {
	        	setProgressBarIndeterminate(true);
	 			insertPosition(point, message, tipo);
	 			handlerPost.sendEmptyMessage(0);
	         }
		};
		thread.start();
	}

	/**
	 * Runs on the UI thread after insertPosition returns, whether or not the post succeeded.
	 */
	private Handler handlerPost = new Handler(){
		public void handleMessage(Message msg) {
			pd.dismiss();
			queryForPolice();
		}
	};
	
	/**
	 * Type 1 uses the police icon, 2 the camera icon and 3 the cool icon; any other type leaves
	 * the descriptor null. The new marker's id keys the report in marcadoresMapa, so a later click
	 * can find it.
	 */
	protected void createMarker(LatLng latLng, int idPosicion, String mensaje, String fechahora, int tipo, String usuario) {
		BitmapDescriptor bmpDesc = null;
		switch (tipo) {
			case 1:
				bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.police);
				break;
			case 2:
				bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.sec_camera);
				break;
			case 3:
				bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.cool);
				break;
			default:
				break;
		}
		Marker marker = map.addMarker(new MarkerOptions()
			.position(latLng)
			.icon(bmpDesc));
		Marcador marcador = new Marcador(idPosicion, usuario, mensaje, fechahora);
		marcadoresMapa.put(marker.getId(), marcador);
	}
	
	/**
	 * Posts the report as XML with its text, its coordinates, the device's ANDROID_ID, its type
	 * and the stored user name; errors are handled as in insertVote.
	 */
	private void insertPosition(LatLng point, String message, int tipo) {
		String usuario = MyPreferences.getInstance(this).getSharedPreferences().getString(MyPreferences.USER, "");
		double latitude = point.latitude;
		double longitude = point.longitude;
		String deviceid = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		RestClient client = new RestClient(RestClient.urlServerInsertPolicia);
		String xmlToPost = new WriteXML().get(RestClient.policiaBean, new String[]{"mensaje", "latitude", "longitude", "deviceid", "tipo", "usuario"}, new String[]{message, String.valueOf(latitude), String.valueOf(longitude), deviceid, String.valueOf(tipo), usuario});        
		client.setXMLContent(xmlToPost);
        client.AddHeader("Content-Type", "application/xml;charset=UTF-8");
        try {
        	client.Execute(RequestMethod.POST);
        } catch (Exception e) {
        	e.printStackTrace();
        }        
        if (client.getResponseCode() != RestClient.HTTP_OK) runOnUiThread(showConnectionError);
	}	
	
	/**
	 * The doubles are narrowed to float because these preference keys are stored as floats, which
	 * keep about seven significant digits.
	 */
	private void savePosition(double latitude, double longitude) {
		MyPreferences.getInstance(this).getEditor().putFloat(MyPreferences.LATITUDE, (float)latitude);
		MyPreferences.getInstance(this).getEditor().putFloat(MyPreferences.LONGITUDE, (float)longitude);
		MyPreferences.getInstance(this).getEditor().commit();
	}
	
	/**
	 * Walks the providers in order and returns the first cached fix that is not null, or null when
	 * none has one; passing false includes disabled providers.
	 */
	private Location getLastKnownLocation(boolean enabledProvidersOnly) {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = null;
		List<String> providers = manager.getProviders(enabledProvidersOnly);
		
		for(String provider : providers){
			if(provider != null)
				location = manager.getLastKnownLocation(provider);
			if(location != null) return location;
		}
		return location;
	}
	
	@Override
	public void onBackPressed() {
		if(popupWindow == null || !popupWindow.isShowing())
			super.onBackPressed();
	}	
	
	/**
	 * Only stores the fix; markers are not reloaded here, so the newer position takes effect on
	 * the next queryForPolice.
	 */
	@Override
	public void onLocationChanged(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		savePosition(latitude, longitude);		
	}
	
	/**
	 * Empty: the listener the map passes in is not kept, so this source never pushes fixes to the
	 * map.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) { }
	
	@Override
	public void deactivate() { }
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	@Override
	public void onProviderEnabled(String provider) { }
	
	@Override
	public void onProviderDisabled(String provider) { }	
}
