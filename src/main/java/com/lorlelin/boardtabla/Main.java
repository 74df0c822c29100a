/*
 * Shows the app's start screen and sends each button to another screen. The start button opens a
 * mode dialog, and the single or session choice writes the session name under sessionNameKey in
 * the default shared preferences before launching CameraView for a result. The other buttons open
 * settings, the edit screen, a help page in the browser or an about dialog, or close the activity.
 * The two dialog fields hold the dialog each kind last built, so whether it is showing can be
 * saved and the dialog rebuilt after the activity is recreated. Analytics events are logged
 * between the session opened in onStart and the one closed in onStop.
 */
package com.lorlelin.boardtabla;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Main extends Activity {
	private static final String TAG = "BoardTabla";
	/**
	 * Last about dialog built by showAbout; it stays null until showAbout first runs, which
	 * onSaveInstanceState checks before reading it.
	 */
	private AlertDialog m_dlgAboutDialog;
	/**
	 * Last mode-choice dialog built by showModeDialog; the single-mode handler dismisses whatever
	 * this field holds at click time.
	 */
	private Dialog m_dlgDialog;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);		
		// Orientation is read once per creation, so both layouts must define all six button IDs
		// used below, or findViewById returns null and setting a listener throws.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.main_landscape);			
		}else{
			setContentView(R.layout.main);

		}
		
		Button btnAbout = (Button)findViewById(R.id.AboutButton);
		Button btnHelp = (Button)findViewById(R.id.HelpButton);
		Button btnStart = (Button)findViewById(R.id.cameraButton);
		// Multiplies an opaque color into the start button's background drawable to tint it.
		btnStart.getBackground().setColorFilter(0xFF148851, PorterDuff.Mode.MULTIPLY);
		Button btnSettings = (Button)findViewById(R.id.SettingsButton);
		Button btnEdit = (Button)findViewById(R.id.EditButton);
		Button btnExit = (Button)findViewById(R.id.exitButton);
		
		Log.d(TAG, "Setting onclicklisteners");
		btnStart.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				 showModeDialog();				     
			  }			  
		});

		btnAbout.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  showAbout();				     
			  }			  
		});
		
		btnHelp.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  startHelp();				     
			  }			  
		});
		
		btnSettings.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  startSettings();			     
			  }			  
		});
		
		btnExit.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  FlurryAgent.onEvent("Exit app");
				  finish();				     
			  }			  
		});
		
		btnEdit.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  startEdit();				     
			  }			  
		});
	}
	
	//Remember which dialogs are showing so they can be restored
	@Override
	public void onSaveInstanceState(Bundle outState){
		// Keys are written only for dialogs that have been built; an absent key reads as false on
		// restore because of the default passed to getBoolean.
		if (m_dlgDialog != null) {
			outState.putBoolean("modeDialog", m_dlgDialog.isShowing());     
		}
		if (m_dlgAboutDialog != null) {
			outState.putBoolean("aboutDialog", m_dlgAboutDialog.isShowing());      
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A fresh dialog is built rather than reused, so the mode dialog comes back in its
		// starting state and any session-name dialog opened from it is not brought back.
		if (savedInstanceState.getBoolean("modeDialog", false)) {
			showModeDialog();       
		}
		if (savedInstanceState.getBoolean("aboutDialog", false)) {
			showAbout();        
		}
	}
	

	@Override
	public void onRestart(){
		super.onRestart();
		// Only asks the VM to run a collection; it may do nothing.
		System.gc();
	}

	private void startCamera(){
		//Start the camera view
		Log.i(TAG,"Starting camera intent");
		Intent inCameraInt = new Intent(Main.this, CameraView.class);	
		startActivityForResult(inCameraInt, 1);
		Log.i(TAG,"Finished with camera intent");
		// Called right after the start call so the zoom-in and hold animations apply to that
		// transition; each launch below follows the same order.
		this.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
	}
	
	private void startSettings(){
		Log.i(TAG,"Starting settings intent");
		FlurryAgent.onEvent("Start settings");
		startActivity(new Intent(Main.this, SettingsView.class));
		this.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
		
		
	}
	
	private void startEdit(){
		Log.i(TAG,"Starting the edit into annotateview");
		FlurryAgent.onEvent("Start edit");
		Intent inEditInt = new Intent(Main.this, EditView.class);	
		startActivity(inEditInt);
		this.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);				
	}
	
	private void startHelp(){
		Log.i(TAG,"Start help");
		FlurryAgent.onEvent("Start help");
		startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://www.app-help.example")));
		this.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
	}
	
	private void showAbout(){
		Log.i(TAG,"Show About");
		FlurryAgent.onEvent("Show about");
		// A new dialog replaces the field on every call, so the save logic tracks only the latest
		// one.
		m_dlgAboutDialog = new AlertDialog.Builder(this).create();	
		m_dlgAboutDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		m_dlgAboutDialog.setTitle(getString(R.string.AboutTitle));
		m_dlgAboutDialog.setIcon(R.drawable.icon);
		m_dlgAboutDialog.setButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss(); 
			} 
		});
		PackageInfo pinfo;
		String strCurVersion = "";
		PackageManager packageManager = getPackageManager();
		// If the lookup fails, the version stays empty and the about text is still shown, just
		// without a version number.
		try {
			pinfo = packageManager.getPackageInfo("com.lorlelin.boardtabla", 0);
			strCurVersion = pinfo.versionName;
		} catch (Exception e) {
			Log.e(TAG,"Error fetching version");
		}
		String strText = getString(R.string.CurVersion) + " " + strCurVersion + " " + getString(R.string.AboutContent);
		m_dlgAboutDialog.setMessage(strText);
		m_dlgAboutDialog.show();
	}
	
	private void showModeDialog(){
		m_dlgDialog = new Dialog(this);
		m_dlgDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		m_dlgDialog.setContentView(R.layout.modedialog);
		
		m_dlgDialog.setTitle(getString(R.string.GetMode));
		m_dlgDialog.show();
		    		

		Button btnSingle = (Button)m_dlgDialog.findViewById(R.id.singleModeBtn);
		Button btnSession = (Button)m_dlgDialog.findViewById(R.id.sessionModeBtn);
		// Both button handlers below read and write the session name through these shared
		// preferences.
		final SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		     
		btnSingle.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
			    SharedPreferences.Editor shPrefEdit = shPrefs.edit();
			    //Remove any session data..
			    shPrefEdit.putString("sessionNameKey", "");
			    // Storing an empty name makes the continue box start disabled the next time
			    // session mode is chosen.
			    shPrefEdit.commit(); 
			    //Close dialog
			    m_dlgDialog.dismiss();
			    HashMap<String, String> hmParameters = new HashMap<String, String>();
			    hmParameters.put("Mode", "Single");
			    FlurryAgent.onEvent("Start camera", hmParameters);
			    //Start the camera view
			    startCamera(); 
			  }			  
	    });
		
		btnSession.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {	
   
			    final Dialog sessionDialog = new Dialog(v.getContext());
			    sessionDialog.setContentView(R.layout.sessionname);
			    
			    sessionDialog.setTitle(getString(R.string.SessionName));
			    final EditText edtSessionName = (EditText) sessionDialog.findViewById(R.id.sessionName);
			    final CheckBox cbContinueSession = (CheckBox) sessionDialog.findViewById(R.id.continueCheck);
			    // Continue is offered only when an earlier session start stored a non-empty name;
			    // a single-mode start blanks it.
			    if (!shPrefs.contains("sessionNameKey") || shPrefs.getString("sessionNameKey", "").equals(""))
			    	cbContinueSession.setEnabled(false);  
			    
			    // The default name is the year, month and day joined by dashes, then a dash and
			    // the 24-hour hour and minute with no separator.
			    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HHmm");
			    Date dateNow = new Date();
			    //Create a default session name
			    String strDefaultName = df.format(dateNow);
			    edtSessionName.setText(strDefaultName);
			    
			    cbContinueSession.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	                    // While continuing, the name field is locked because its text will not be
	                    // saved.
	                    if(isChecked)
	                        edtSessionName.setEnabled(false);
	                    else
	                        edtSessionName.setEnabled(true);
	                }
	            });
			    
				Button btnDone = (Button)sessionDialog.findViewById(R.id.sessionNameDoneBtn);
				Button btnCancel = (Button)sessionDialog.findViewById(R.id.sessionNameCancelBtn);
				
				sessionDialog.show();
				
				btnDone.setOnClickListener(new OnClickListener(){
					  public void onClick(View v) {				
						// Dismissing does not clear the field, so its text can still be read after
						// this.
						sessionDialog.dismiss();
						// Perform action on click
					    String strSessionName = edtSessionName.getText().toString();
					  
					    //Edit shared preferences

					    SharedPreferences.Editor shPrefEdit = shPrefs.edit();
					 // With continue checked nothing is written, so the camera sees the name
					 // stored earlier; otherwise the typed name replaces it, and an emptied field
					 // stores an empty name that disables continue next time.
					 if (!cbContinueSession.isChecked()) {
					     shPrefEdit.putString("sessionNameKey", strSessionName);
					   	shPrefEdit.commit(); 
					 }
					    HashMap<String, String> hmParameters = new HashMap<String, String>();
					    hmParameters.put("Mode", "Session");
					    FlurryAgent.onEvent("Start camera", hmParameters);
					    //Start the camera view
					    startCamera();  
						
						
					  }
				});
				   
				btnCancel.setOnClickListener(new OnClickListener(){
					  public void onClick(View v) {				
						sessionDialog.dismiss();		    
						     
					  }			  
				});
			  }			  
		    });
		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session once the activity starts; every onEvent call in this class
        // falls between this call and onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
