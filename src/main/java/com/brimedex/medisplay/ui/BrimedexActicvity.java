/*
 * Screen that drives the live display for a connected device. On create it decides from the launch
 * intent and saved preferences whether to start the background service and build the display;
 * otherwise it finishes at once. The engine then reports connection states to
 * onBrimedexStateChanged, which stores them in the static mState and shows or hides a single
 * progress dialog. Event callbacks turn numeric codes into image resources on the DisplayGUI
 * views. The rotating flag, set by state changes and exit paths, decides in onDestroy whether the
 * engine link is kept for the next instance or torn down.
 */
package com.brimedex.medisplay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brimedex.engine.BrimedexEngine;
import com.brimedex.engine.BrimedexEvent;
import com.brimedex.engine.BrimedexEventListener;
import com.brimedex.engine.Constants;
import com.brimedex.engine.OnBrimedexStateChangeListener;
import com.brimedex.listeners.FCWEventListener;
import com.brimedex.listeners.FlaStateNotifier;
import com.brimedex.listeners.HMWEventListener;
import com.brimedex.listeners.LDWEventListener;
import com.brimedex.listeners.PCWEventListener;
import com.brimedex.listeners.SLIEventListener;
import com.brimedex.medisplay.R;
import com.brimedex.medisplay.gui.HelpActivity;
import com.brimedex.medisplay.protocol.ProtocolSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class BrimedexActicvity extends Activity implements OnBrimedexStateChangeListener, BrimedexEventListener, LDWEventListener, FCWEventListener
                                 , HMWEventListener, SLIEventListener, PCWEventListener, FlaStateNotifier {
	
	/**
	 * Dialog type codes passed to showMessage; they select the about or error branch of its
	 * switch.
	 */
	private static final int ERROR_DIALOG = 1;
	private static final int ABOUT_DIALOG = 0;
	/**
	 * Headway digits are hidden while the speed reported by the GUI is below this value; the car
	 * image is still drawn.
	 */
	private static final int MINIMAL_HMW_SPEED = 30;
	/**
	 * Action checked both on the launch intent in onCreate and by startReceiver, which brings this
	 * screen to the front when it is broadcast.
	 */
	private static final String BRIMEDEX_VIEWER_INTENT_ACTION = "brimedex.intent.action.viewer";
	private static final String SERVICE_BIND_INTENT_ACTION = "brimedex.intent.action.bind2Service";
	/**
	 * Broadcast that StopApp answers by resetting the stored state and finishing.
	 */
	private static final String CLOSE_GUI_INTENT_ACTION = "android.intent.action.close.brimedex.gui.app";
	public static final String VERSION = "1.7.6";
	/**
	 * Extra keys copied from a master or boot launch intent into the service intent, so the
	 * service learns which device to use.
	 */
	private static final String MASTER_FLAG_KEY="master";
	private static final String SELECTED_DEVICE_KEY="selected device";
	private static final String SELECTED_DEVICE_NAME_KEY="selected device name";
	public static final int VOLUME_CHANGE = 1;
	public static final int MESETTINGS_REQUEST = 0;
	/**
	 * Appended to SERVICE_PACKAGENAME to form the full service class name; startService in
	 * onCreate and stopService in stopServiceListener both build the same component from these two
	 * constants.
	 */
	private static final String SERVICE_CLASSNAME = ".srv.BrimedexService";
	private static final String SERVICE_PACKAGENAME = "com.brimedex.medisplay";
	
	private DisplayGUI mGuiPackager = null;
	private AlertDialog exitPopup;
	private RelativeLayout mMainLayout;
	private BrimedexEngine mEngine; 
	/**
	 * Static, so it outlives one activity instance: a recreated screen reads the last reported
	 * state in onCreate and onResume before any new callback arrives.
	 */
	private static int mState;
	private ImageView mSettingsBtn;
	private ImageView mAboutBoxBtn;
	/**
	 * True while a collision warning occupies the vehicle image; headway events skip drawing so
	 * they don't replace it.
	 */
	private boolean mIsFCW = false;
	/**
	 * Set at the end of onDestroy; afterwards an IDLE report no longer overwrites mState, so the
	 * last active state survives for the next instance.
	 */
	private boolean isDestroyed=false;
	private ProgressDialog mConnectionIndicator;
	
	private CloseVolume handler;
	private StopApp stopReceiver;
	/**
	 * When true the engine was never created here, so onResume, onPause and onDestroy skip every
	 * engine call.
	 */
	private boolean isFinishing=false;
	
	/**
	 * Read in onDestroy: true keeps the engine link and calls rotate, false disconnects fully.
	 * Connecting, exit and statistics paths clear it; onCreate and a connected state set it.
	 */
	private boolean rotating=false;
	
	private static final int LICENSE_TEXT_SIZE = 10;

	boolean testFlag;

	/**
	 * isShowingConnection is guarded by lockSync, which is separate from the lock held in
	 * onBrimedexStateChanged.
	 */
	private boolean getShowing() {
		synchronized (lockSync) {
			return isShowingConnection;
		}
	}
	
	private void setisShowing(boolean val) {
		synchronized (lockSync) {
			isShowingConnection = val;
		}
	}
	
	/**
	 * Builds a new dialog only while the showing flag is clear, and dismisses any leftover dialog
	 * first so at most one indicator exists at a time.
	 */
	private synchronized  void showConnectionIndicator(String message) {
		if(!getShowing())
		{
		if(!getShowing()) {
		setisShowing(true);
		if(mConnectionIndicator != null) {
			mConnectionIndicator.dismiss();
			mConnectionIndicator = null;
		
		}
		mConnectionIndicator = new ProgressDialog(this);
		mConnectionIndicator.setTitle("Connection Status");
		mConnectionIndicator.setMessage(message);
		mConnectionIndicator.setCancelable(true);
		mConnectionIndicator.setCanceledOnTouchOutside(false);
		// Cancelling with back does not stay disconnected; it asks the engine to reconnect.
		mConnectionIndicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				mEngine.reconnectToBrimedex();
			}
		});
		
		// Clearing rotating here matters only if the activity is destroyed in a state other than
		// connected or connecting, because onDestroy forces it true in those two states.
		mConnectionIndicator.setButton(DialogInterface.BUTTON_NEUTRAL, "Statistics", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mEngine.sendMessage(Constants.BRIMEDEX_REQUEST_STATISTICS);
					rotating=false;
				}
			});
		mConnectionIndicator.setButton(DialogInterface.BUTTON_NEGATIVE, "Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The press is recorded in the connectivity_prefs file before the
						// reconnect, so the flag is already stored when the engine acts on it.
						getSharedPreferences("connectivity_prefs",MODE_PRIVATE).edit().putBoolean("settings_pressed", true).commit();
						mEngine.reconnectToBrimedex();
					}
				});
		mConnectionIndicator.show();
		}
		}
	}
	
	
	/**
	 * Resetting isConnecting lets onResume and STATE_CONNECTING show the indicator again later.
	 * Does nothing when no dialog exists or the flag is already clear.
	 */
	private void hideConnectionIndicator() {
		if(mConnectionIndicator != null && getShowing()) {
			setisShowing(false);
			isConnecting = false;
			mConnectionIndicator.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON)
		{
			isFinishing=true;
		}
		Intent intent = getIntent();
		
		exitPopup = createExitPopup();
		handler= new CloseVolume();
		stopReceiver = new StopApp();
		// Both receivers are registered here and unregistered first thing in onDestroy; the pair
		// must stay balanced or the activity leaks them.
		registerReceiver(startReceiver, startFilter);
		registerReceiver(stopReceiver, new IntentFilter(CLOSE_GUI_INTENT_ACTION));

		// Keeps the display awake for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		
		Intent serviceIntent = new Intent(SERVICE_BIND_INTENT_ACTION);
		serviceIntent.setClassName(SERVICE_PACKAGENAME, SERVICE_PACKAGENAME + SERVICE_CLASSNAME);
		isFinishing=false;
		// A master launch passes the selected device address and name on to the service.
		if(intent.getBooleanExtra(MASTER_FLAG_KEY,false)==true)
		{
			serviceIntent.putExtra(MASTER_FLAG_KEY, true);
			serviceIntent.putExtra(SELECTED_DEVICE_KEY,
					intent.getStringExtra(SELECTED_DEVICE_KEY));
			serviceIntent.putExtra(SELECTED_DEVICE_NAME_KEY,
					intent.getStringExtra(SELECTED_DEVICE_NAME_KEY));
		}
		else if (intent.getAction()!=null && intent.getAction().equals(BRIMEDEX_VIEWER_INTENT_ACTION))
		{
			  boolean fromNotification=intent.getBooleanExtra("NotificationManager",false);
			  if (!(mState==Constants.STATE_CONNECTED || mState==Constants.STATE_CONNECTING || fromNotification))
			   {
				
				isStartOnBoot= (getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("ON_BOOT", false));
				getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putBoolean("ON_BOOT",false).commit();
				if (!isStartOnBoot)
				{
					finish(); 
					isFinishing=true;
				}
				else
				{
					serviceIntent.putExtra(MASTER_FLAG_KEY, true);
					serviceIntent.putExtra(SELECTED_DEVICE_KEY,
							intent.getStringExtra(SELECTED_DEVICE_KEY));
					serviceIntent.putExtra(SELECTED_DEVICE_NAME_KEY,
							intent.getStringExtra(SELECTED_DEVICE_NAME_KEY));
				}

			   }
		}
		// The service start, engine creation and listener registration happen only on launches
		// that were not turned away above.
		if(!isFinishing)
		{
		startService(serviceIntent);
		init();
		setListeners();
		}
		// Set after create so that a destroy before any state change keeps the engine link.
		rotating=true;
	}

	/**
	 * On a viewer broadcast, starts this activity class with single-top, new-task and
	 * brought-to-front flags and removes any showing connection dialog.
	 */
	private BroadcastReceiver startReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BRIMEDEX_VIEWER_INTENT_ACTION)) {
				Intent restartIntent =	new Intent(BrimedexActicvity.this, BrimedexActicvity.this.getClass());
				restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						                | Intent.FLAG_ACTIVITY_NEW_TASK
		                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				context.startActivity(restartIntent);
				
				if (mConnectionIndicator != null && mConnectionIndicator.isShowing()) {
					hideConnectionIndicator();
				}
				
			}
		}
	};
    
	private IntentFilter startFilter = new IntentFilter(
			BRIMEDEX_VIEWER_INTENT_ACTION);
    
    /**
     * Registers this activity for each event category; called again after the GUI is rebuilt on a
     * configuration change.
     */
    private void setListeners(){
    	mEngine.setLdwListener(this);
        mEngine.setFcwListener(this);
        mEngine.setHmwListener(this);
        mEngine.setSliListener(this);
        mEngine.setPcwListener(this);
        mEngine.setFlaStateListener(this);
    }
    
    
    /**
     * Guards isShowingConnection only; state callbacks use the separate lock object.
     */
    private Object lockSync = new Object();
    
    private boolean isShowingConnection = false;
    
    /**
     * True shows kilometres per hour. Loaded from app_prefs in onResume and refreshed from the
     * protocol settings on connect.
     */
    private boolean isKph=true;
    /**
     * 0 selects the EU sign image arrays in updateSliEvent; any other value selects the miles
     * arrays.
     */
    private int signsType=0;
    
    boolean isStartOnBoot=false;
    
    public boolean getSpeedUnits()
    {
    	return isKph;
    }
    
    /**
     * Creates the engine and GUI only when missing, so repeated calls reuse them. The GUI becomes
     * the speed listener so speed updates reach the display. The volume button marks itself
     * pressed on touch down and opens the volume dialog on release; other touch actions return
     * false so they are not consumed.
     */
    public void init() {
    	if (mEngine == null) mEngine = new BrimedexEngine(this, this);
    	if (mGuiPackager == null){
    		mGuiPackager = new DisplayGUI(this, mEngine);
    		mGuiPackager.pack();
    	}
    	mEngine.connect(this);
    	mEngine.getConnectedDevName();
    	
    	if ((mConnectionIndicator!=null) && (mConnectionIndicator.isShowing()))    	hideConnectionIndicator();
    	
    	mEngine.setSpeedListener(mGuiPackager);
        mSettingsBtn = mGuiPackager.getSettingsButton();
        mAboutBoxBtn = mGuiPackager.getAboutBoxBtn();
        
        setControlBar();
        
        mGuiPackager.getVolumeBtn().setOnTouchListener(new View.OnTouchListener() {
        	
        	public boolean onTouch(View v, MotionEvent event) {
        		boolean retValue = true;
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			mGuiPackager.setVolumePressed(true);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP) {
        			mGuiPackager.setVolumePressed(false);
        			createVolumeDialog().show();
        		}
        		else retValue = false;
        		return retValue;
        	}
        });
        
    }
    
    /**
     * A fresh dialog on each release; its seek bar starts at the GUI's current volume.
     */
    private AlertDialog createVolumeDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(createVolumeView());
    	builder.setPositiveButton("Close", new Dialog.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
		});
    	return builder.create();
    }
    
    /**
     * Repacks the GUI and, because the buttons are fetched again from the packager, reattaches
     * every listener to the views it now returns. If no packager exists yet, one is created around
     * the current engine first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if(mGuiPackager != null) {
    		mGuiPackager.clear();
    		mGuiPackager.pack();
    	}
    	else {
    		mGuiPackager = new DisplayGUI(this, mEngine);
    		mGuiPackager.clear();
    		mGuiPackager.pack();
    	}
    	
    	setListeners();
    	
    	mSettingsBtn = mGuiPackager.getSettingsButton();
        mAboutBoxBtn = mGuiPackager.getAboutBoxBtn();
        
        
        mGuiPackager.getVolumeBtn().setOnTouchListener(new View.OnTouchListener() {
        	
        	public boolean onTouch(View v, MotionEvent event) {
        		boolean retValue = true;
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			mGuiPackager.setVolumePressed(true);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP) {
        			mGuiPackager.setVolumePressed(false);
        			createVolumeDialog().show();
        		}
        		else retValue = false;
        		return retValue;
        	}
        });
        
        setControlBar();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        isInFocus = true;
    }
    
    
    @Override
    protected void onStop() {
	    super.onStop();
	    isInFocus = false;
    }
    
    
    /**
     * Prevents onResume and STATE_CONNECTING from stacking a second connection dialog;
     * hideConnectionIndicator clears it.
     */
    boolean isConnecting=false;

    /**
     * Serializes state callbacks so mState and the dialog are changed by one state at a time.
     */
    private Object lock = new Object();

   @Override
    public void onResume()
   {
      super.onResume();
      // isBluetoothConnected records whether the adapter state was ON at the start of this resume.
      BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	  if (btAdapter.getState()!=BluetoothAdapter.STATE_ON)
		    isBluetoothConnected=false;
	  else
		isBluetoothConnected = true;  

      // Skipped on a finishing launch, since mEngine is null then.
      if(!isFinishing)
      {
    	  // The widget preference is read here for onPause; the engine hides the floating widget
    	  // while this screen is in front.
    	  isWidgetEnabled= getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("show_float_widget_main", true);
    	  mEngine.sendMessage(Constants.BRIMEDEX_HIDE_WIDGET);
    	  hideConnectionIndicator();
    	  if (getSharedPreferences("app_pref", MODE_PRIVATE).getBoolean("error_vf", false))
		  Toast.makeText(this, "Error while getting VF - will be used default values, KPH and EU Signs Style", Toast.LENGTH_LONG).show();
    	  
		  // Units and sign style come from the values saved by setSpeedMeasurementUnits on the
		  // last connection, defaulting to km/h and EU signs.
		  signsType = getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("sign_style", 0);

		  isKph=getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("isKph", true);
		  mGuiPackager.setIsKph(isKph);
			
		  // Reconnects only when the adapter reports enabled although the state read at the start
		  // was not ON; otherwise the stored state decides what to show.
		  if (btAdapter.isEnabled() && !isBluetoothConnected)
			  {
			    mEngine.reconnectToBrimedex();
			  }
		  else
		  {
			    // Any of the three connecting states shows the waiting dialog once per connection
			    // attempt.
			    if (mState==Constants.STATE_CONNECTING || mState==Constants.STATE_RECONNECT || mState==Constants.STATE_TIMEOUT_RECONNECTION)
			    {
			    	if(!isConnecting)
			    	{
			    		isConnecting = true;
			    		showConnectionIndicator("Connecting to the device, please wait");
			    	}
			    }
			    // A wizard-required or idle state opens the wizard through the engine.
			    if (mState==Constants.STATE_WIZARD_REQUIRED)  	 
			    	mEngine.openWizard(true);
			    if (mState==Constants.STATE_IDLE)  	 
			    	mEngine.openWizard(true);
		  }
      }    	
   }
    
    
    /**
     * The dialog is dismissed because it belongs to this window. When the widget is enabled and
     * this launch was not turned away, the engine is asked to show the widget while the screen is
     * hidden.
     */
    public void onPause()
    {
    	super.onPause();
    	hideConnectionIndicator();
    	if (!isFinishing && isWidgetEnabled && !isFinishing) 
    		mEngine.sendMessage(Constants.BRIMEDEX_SHOW_WIDGET);
    }
    
    /**
     * Receivers are unregistered on both paths. A finishing launch skips teardown because no
     * engine exists. Otherwise a connected or connecting state forces rotating true: the engine
     * then only drops this listener and calls rotate, keeping the device link. With rotating false
     * it disconnects from the device and then drops the listener.
     */
    @Override
    protected void onDestroy()
    {
    	unregisterReceiver(startReceiver);
        unregisterReceiver(stopReceiver);
    	if (isFinishing)
    		super.onDestroy();
    	else
    	{
    	if (mState==Constants.STATE_CONNECTED||mState==Constants.STATE_CONNECTING)
    	{
    		rotating=true;	
    	}
        if (mConnectionIndicator != null && !rotating && mConnectionIndicator.isShowing()) 
    	    hideConnectionIndicator();
        mConnectionIndicator=null;
        
        // The flag is saved to INTRODUCTION_PREFS before teardown, so whatever starts next can
        // read whether the link was kept.
        getSharedPreferences("INTRODUCTION_PREFS", MODE_PRIVATE).edit().putBoolean("rotating", rotating).commit();
        if (!rotating)
        {
        mEngine.disconnectFromBrimedex();
        mEngine.disconnect(this);
        }
        else
        {
        	mEngine.disconnect(this);  
        	mEngine.rotate();
        }
        rotating=false;
		isDestroyed = true;
    	super.onDestroy();
    	}
    }
    
    /**
     * Inline volume picker: releasing a touch on the main layout opens the picker with its bottom
     * margin at half the display height.
     */
    @Deprecated
    public void setSeekBar() {
    	mMainLayout.setOnTouchListener(new View.OnTouchListener() {
    		
    		public boolean onTouch(View v, MotionEvent event) {
    			boolean retValue = true;
    			if(event.getAction() != MotionEvent.ACTION_DOWN) {
    				if(event.getAction() == MotionEvent.ACTION_UP) {
    					int height = getWindowManager().getDefaultDisplay().getHeight(); 
    					height /= 2;
    					startVolumePicker(event.getRawX(), height);
    				}
    				else {
    					retValue = false;
    				}
    			}
    			
    			return retValue;
    		}
		});
    }
    
    @SuppressWarnings("unused")
	private void startVolumePicker(float x, float y) {
    	TextView systemVolumeText = (TextView) findViewById(R.id.SystemVolumeText);
    	SeekBar volumePicker = (SeekBar) findViewById(R.id.VolumeSeekBar);
    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) volumePicker.getLayoutParams();
    	int w;
    	Display disp = getWindowManager().getDefaultDisplay();
    	if(disp.getOrientation() == Surface.ROTATION_90 || disp.getOrientation() == Surface.ROTATION_270) {
        	w = (int) (disp.getHeight() * 0.70);
        }
        else {
        	w = (int) (disp.getWidth() * 0.70);
        }
        volumePicker.getLayoutParams().width = w;
    	int currentVolume = mGuiPackager.getCurrentVolume();

    	ImageView volumeLevelLow = (ImageView) findViewById(R.id.vol_low_seekbar);
    	ImageView volumeLevelHigh = (ImageView) findViewById(R.id.vol_high_seekbar);
    	
    	volumePicker.bringToFront();
    	params.setMargins(0, 0, 0, (int) y);
    	volumePicker.setLayoutParams(params);
    	volumePicker.incrementProgressBy(1);
    	volumePicker.setProgress(currentVolume);
    	
    	volumeLevelLow.setVisibility(View.VISIBLE);
    	volumeLevelHigh.setVisibility(View.VISIBLE);
    	volumePicker.setVisibility(View.VISIBLE);
    	systemVolumeText.setVisibility(View.VISIBLE);
    	systemVolumeText.bringToFront();
    	
    	volumePicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
                closeVolumePicker();
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
        });
    }
    
    /**
     * The level is sent only when the user lets go of the bar, so one drag produces one engine
     * message rather than one per step.
     */
    private View createVolumeView() {
    	View v = LayoutInflater.from(this).inflate(R.layout.dialog_volume_controller, null);
    	SeekBar volumePicker = (SeekBar) v.findViewById(R.id.uiVolumeSeekBar);
    	
    	int currentVolume = mGuiPackager.getCurrentVolume();
    	
    	volumePicker.incrementProgressBy(1);
    	volumePicker.setProgress(currentVolume);
    	
        volumePicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
                setVolumeLevel(seekBar.getProgress());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
        });
    	return v;
    }
    
    /**
     * Saves the bar's current progress before hiding the bar, its two level icons and the label.
     */
    public void closeVolumePicker() {
    	ImageView volumeLevelLow = (ImageView) findViewById(R.id.vol_low_seekbar);
    	ImageView volumeLevelHigh = (ImageView) findViewById(R.id.vol_high_seekbar);
    	SeekBar volumePicker = (SeekBar) findViewById(R.id.VolumeSeekBar);
    	
    	setVolumeLevel(volumePicker.getProgress());
    	
    	
    	volumeLevelLow.setVisibility(View.INVISIBLE);
    	volumeLevelHigh.setVisibility(View.INVISIBLE);
    	volumePicker.setVisibility(View.INVISIBLE);
    	findViewById(R.id.SystemVolumeText).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Stores the level in the GUI, which later dialogs read as their start value, and sends it to
     * the engine.
     */
    private void setVolumeLevel(int val) {
    	mGuiPackager.saveCurrentVolumeLevel(val);
    	mEngine.sendMessage(Constants.BRIMEDEX_UPDATE_VOLUME, val);
    }
    
    /*
     * Preparing the message with all the information from the "Get System Info" procedure
     * and starting the dialog
     */
	private void showAboutBox() {
		// A null firmware or serial, or the text Not Available, means the system info has not
		// arrived yet, so only a toast is shown. Otherwise the package versionName becomes the
		// content of the about dialog.
		String lTmpFirm = mEngine.getFirmwareVersion();
		String lTmpSerial = mEngine.getSerialNumber();
		
		if ((lTmpFirm==null || lTmpFirm.equals("Not Available")) || (lTmpSerial==null || lTmpSerial.equals("Not Available")))
		{
			Toast.makeText(this, "Receiving the system information, please try later...", Toast.LENGTH_LONG).show();
		}
		else
			try {
				showMessage("Brimedex Application info", getPackageManager().getPackageInfo(getPackageName(), 0).versionName, ABOUT_DIALOG);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	
    /**
     * Menu works only while the GUI speed is below 1, meaning stopped; while moving it shows a
     * toast and the key stays consumed. Back always opens the exit popup and is consumed.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
        if(keyCode==KeyEvent.KEYCODE_HOME)
        	rotating=false;
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			if(mGuiPackager.getCurrentSpeed() <1)
            	consumed = super.onKeyDown(keyCode, event);
			else {
				Toast.makeText(this, getString(R.string.toastMenu), Toast.LENGTH_SHORT).show();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			exitPopup.show();
		}
		else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	/**
	 * Exit clears rotating and moves the task to the back instead of finishing, so the activity
	 * and service keep running.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch(item.getItemId()) {
			case R.id.statistics: {
				mEngine.sendMessage(Constants.BRIMEDEX_REQUEST_STATISTICS);
				break;
			}
			case R.id.settingsItem: {
				mEngine.sendMessage(Constants.BRIMEDEX_REQUEST_SETTINGS);
				break;
			}
			case R.id.disconnect: {
				mEngine.reconnectToBrimedex();
				break;
			}
			case R.id.helpGuiItem:
		    {
		    	startActivity(new Intent(this, HelpActivity.class));
		    	break;
		    }
			case R.id.about: {
				showAboutBox();
				break;
			}
			case R.id.exitItem: { 
		    	rotating = false;
		    	exitPopup.dismiss();
				moveTaskToBack(true);
				break;

			}
			
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	
	/*
     * Setting control bar actions
     */
	private void setControlBar() {
		if(mGuiPackager != null) {
			mGuiPackager.visibility.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// When clicking on the error code (available only in Error state)
	            	if(mGuiPackager.getCurrentVisibility() == 2) {
	            		showError(mGuiPackager.getCurrentError());
	            	}
				}
			});
			
			mAboutBoxBtn.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = true;
	            	if(event.getAction()==MotionEvent.ACTION_DOWN) {
	            		mGuiPackager.setLogoPressed(true);
	            	}
	            	else if(event.getAction()==MotionEvent.ACTION_UP) {
	            		mGuiPackager.setLogoPressed(false);
	            		if(mGuiPackager.getCurrentSpeed() <1)
	            			showAboutBox();
	            		else {
	            			Toast.makeText(BrimedexActicvity.this, getString(R.string.toastAboutBox), Toast.LENGTH_SHORT).show();
	            			consumed = false;
	            		}
	            	}
	            	else consumed = false;
	            	return consumed;
				}
			});

			mSettingsBtn.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = true;
	            	if(event.getAction()==MotionEvent.ACTION_DOWN) {
	            		mGuiPackager.setSettingsPressed(true);
	            	}
	            	else if(event.getAction()==MotionEvent.ACTION_UP) {
	            		mGuiPackager.setSettingsPressed(false);
	            		if(mGuiPackager.getCurrentSpeed() <1)
	            			openOptionsMenu();
	            		else {
	            			Toast.makeText(BrimedexActicvity.this, getString(R.string.SettingDisabledMessage), Toast.LENGTH_SHORT).show();
	            			consumed = false;
	            		}
	            	}
	            	else consumed = false;
	            	return consumed;
				}
			});
		}
	}
	
	/**
	 * Posts a message that CloseVolume handles by closing the inline picker after 10000 ms, that
	 * is 10 seconds; the what code here must match the one checked in handleMessage.
	 */
	private void timeoutVolumeController() {
		handler.sendMessageDelayed(Message.obtain(handler, 11992288), 10000);
	}
	
	@SuppressLint("HandlerLeak")
	private class CloseVolume extends Handler
	{
		@Override
		public void handleMessage(Message msg)
	    {
			if(msg.what == 11992288) closeVolumePicker();
		}
	}
	
	private class StopApp extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Resetting the static state to IDLE keeps a later instance from treating the link as
			// still active.
			if (intent.getAction().equals(CLOSE_GUI_INTENT_ACTION))
			{
				mState=Constants.STATE_IDLE;
				finish();
			}
		}
	}
	
	/*
	 * Setting the speed units to be used (KPH / MPH)
	 */
	private void setSpeedMeasurementUnits()
	{
		getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putBoolean("isKph", ProtocolSettings.isKphSpeedUnits()).commit();
		isKph=getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("isKph", true);
		mGuiPackager.setIsKph(isKph);
		signsType = ProtocolSettings.getSignsStyle();
		getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putInt("sign_style", signsType).commit();
	}

	public void onBrimedexStateChanged(int state) {
		synchronized (lock)
		 {
		  // Every state is stored, except that after onDestroy an IDLE report is ignored.
		  if(!isDestroyed || (isDestroyed && state != Constants.STATE_IDLE)) mState = state;
		  switch(state) {
		  	case Constants.STATE_CONNECTING: {
			  	// Connecting while Bluetooth is off opens the wizard; otherwise the waiting dialog
			  	// is shown unless one attempt already shows it, and rotating is cleared.
			  	if (BluetoothAdapter.getDefaultAdapter().getState()!=BluetoothAdapter.STATE_ON)
			  		mEngine.openWizard(true);
			  	else
			  	{ 
			  		if(!isConnecting)
			  		showConnectionIndicator("Connecting to device, please wait");
			  		rotating=false;
			  	}
		  		break;
		  	}
		  	// Connected applies the units from the device, removes the dialog and sets rotating so
		  	// a following destroy keeps the link.
		  	case Constants.STATE_CONNECTED: {
		  		setSpeedMeasurementUnits();
		  		hideConnectionIndicator();
		  		rotating=true;
		  		break;
		  	}
		  	case Constants.STATE_WIZARD_REQUIRED: {
		  		mEngine.openWizard(true);
		  		break;
		  	}
		  	// A failed connection and a Bluetooth error both remove the dialog and ask the engine
		  	// to reconnect; the error also shows a long toast.
		  	case Constants.STATE_COULD_NOT_CONNECT: {
		  		hideConnectionIndicator();
		  		mEngine.reconnectToBrimedex();
		  		break;
		  	}
		  	case Constants.STATE_BLUETOOTH_ERROR: {		  	
		        hideConnectionIndicator();
		  		Toast.makeText(this, "The error with Bluetooth occurred, please, restart the Bluetooth and reconnect.", Toast.LENGTH_LONG).show();
		  		mEngine.reconnectToBrimedex();
		  		break;
		  	}
		  	// Clears every display image, then shows the dialog only if a dialog object already
		  	// exists and is hidden; with no dialog object none is shown. The engine is then asked
		  	// to connect again.
		  	case Constants.STATE_TIMEOUT_RECONNECTION: 
		  	{
		  		resetSpeedOnConnectionError();
		  		if (mConnectionIndicator!=null && !(mConnectionIndicator.isShowing()))
		  			showConnectionIndicator("Connecting, please wait...");
		  		mEngine.connectToBrimedex();
		  		rotating=false;
		  		break;
		  	}
		  	// A connection timeout closes the screen.
		  	case Constants.STATE_CONNECTION_TIMEOUT: {
		  		finish();
		  		break;
		  	}
		  	case 12341234: {
		  		finish();
		  		break;
		  	}
		  }
		 }
	}
	
	/*
	 * Display error
	 */
	public void showError(int errorCode)
	{
		// The code is shown in hex, so an error code of 255 appears as ff, followed by the
		// message, contact lines and a linked web address.
		String title = getString(R.string.error_title);
		String content=getString(R.string.error_number)+Integer.toHexString(errorCode)+"\n"+getString(R.string.error_msg)+"\n"+getString(R.string.error_contact)+"\n";
    	showMessage(title, content, ERROR_DIALOG);
	}
	
	/*
	 * Format and display the message
	 * MessageType: 0 - about box, 1 - error dialog
	 */
	public void showMessage(String title, String content, int messageType)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ScrollView sv = new ScrollView(this);
		TextView messageText = new TextView(this);
		TextView licenses= new TextView(this);
		LinearLayout layout= new LinearLayout(this);
		
		int padding= (int) getResources().getDimension(R.dimen.wizzard_padding);
		switch (messageType)
        {
			case ABOUT_DIALOG : { // Want to show about information dialog
				SpannableString website = new SpannableString(getText(R.string.website));
				Linkify.addLinks(website, Linkify.WEB_URLS);
				// The connected-device line comes from test_key in the bt_pref file, with N/A2 as
				// the fallback text.
				messageText.setText(Html.fromHtml("" + 
						"<p><b>Brimedex Android smartphone application</b></p>"+
									   "<ul>"+
									   "<p>"+
						      "<li>Smartphone App Version: "+content+"<br>" + 
						      "<li>Brimedex 5 firmware version: "+mEngine.getFirmwareVersion()+"<br>" + 
						      "<li>Brimedex 5 Serial Number: "+mEngine.getSerialNumber()+"<br>" + 
						      "<li>You are connected to : "+getSharedPreferences("bt_pref", MODE_PRIVATE).getString("test_key","N/A2")+"<br>"+
				              "<li>Visit our web page for more information:<br>" +
				              "</p>" +
				              "</ul>" +
				              ""));
				messageText.setPadding(padding, padding, padding, padding);
				messageText.append(website);
				messageText.setMovementMethod(LinkMovementMethod.getInstance());
				layout.addView(messageText);
				// Open sources licenses
				licenses.setText(Html.fromHtml("<u><a href=\"\">Open Source Licenses</a></u>"));
				licenses.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				licenses.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLicenses();
					}
				});
				
				ViewGroup.MarginLayoutParams mp= new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mp.setMargins(25, padding/2, 25, padding/2);
				mp.leftMargin=25;
				mp.rightMargin=25;
				
				licenses.setPadding(padding, padding, padding, padding);
				builder.setIcon(R.drawable.mbox_icons_brimedex);
				layout.addView(licenses);
			
				break;
			}
			case ERROR_DIALOG : {
				SpannableString link = new SpannableString(getText(R.string.website));
	            Linkify.addLinks(link, Linkify.WEB_URLS);
	            messageText.setText(content);
	            messageText.append(link);
	            messageText.setMovementMethod(LinkMovementMethod.getInstance());
	            messageText.setPadding(padding, padding, padding, padding);
	            builder.setIcon(R.drawable.mbox_icon_alert);
	            layout.addView(messageText);
	            
	            break;
			}
        }
		
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		sv.addView(layout);
		
		builder.setView(sv).setTitle(title).setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
    	builder.create().show();
	}

	
	/*
	 * handling LDW events (yellow/red)
	 */
	public void LdwEventOccured(int state)
	{
		switch(state)
		{
		case 0: mGuiPackager.ldwLeft.setImageResource(0);
								 mGuiPackager.ldwRight.setImageResource(0);
			break;
		case 1: mGuiPackager.ldwLeft.setImageResource(R.drawable.ldw_left);
		   					   mGuiPackager.ldwRight.setImageResource(R.drawable.ldw_right);
			break;
		case 2: mGuiPackager.ldwLeft.setImageResource(R.drawable.ldw_left_active);
			break;
		case 3: mGuiPackager.ldwRight.setImageResource(R.drawable.ldw_right_active);
			break;
		default:
		}
	}
	
	/*
	 * FCW - handling forward collision event
	 */
	public void fcwEventOccured(int type) {
		mGuiPackager.flashed = false;
		switch(type) {
			default: {
				if(mIsFCW) {
					mGuiPackager.vehicle.setImageResource(0);
					mIsFCW = false;
				}
				break;
			}
			case 1:
			case 2: {
				clearHMWScreen();
				
				mGuiPackager.vehicle.setImageResource(mGuiPackager.flash() ? R.drawable.fcw_red_big : 0);
				mIsFCW = true;
			}
		}
		
	}

	
	/*
	 * HMW - handling HMW event, small bar with number of seconds 
	 */	
	public void hmwEventOccured(int type, int val) {
		// val is split into two digits shown with a decimal point: 27 gives left 2 and right 7,
		// drawn as 2.7 with the seconds image. Each digit indexes the GUI digit arrays directly.
		int right = val % 10;
		int left = val / 10;
		
		// Stop clears the headway images; far and CIPV draw green, close draws red. Every case is
		// skipped while a collision warning is active.
		switch(type) {
			case Constants.STOP_HMW: {
				if(!mIsFCW) {
					clearHMWScreen();
				}
				break;
			}
			
			case Constants.CIPV_HMW: {
				if(!mIsFCW) notifyShowHmwEvent(false, left, right);
				break;
			}
			
			case Constants.FAR_HMW: {
				if(!mIsFCW) notifyShowHmwEvent(false, left, right);
				break;
			} 
			
			case Constants.CLOSE_HMW: {
				if(!mIsFCW) notifyShowHmwEvent(true, left, right);
				break;
			}
		}
	}

	
	/**
	 * 0 clears the beam image, 1 shows low beam, 2 shows high beam; other values leave it
	 * unchanged.
	 */
	public void notifyFlaState(int flaType) {
		switch(flaType) {
			case 0: {
				mGuiPackager.fla.setImageResource(0);
				break;
			}
			case 1: {
				mGuiPackager.fla.setImageResource(R.drawable.low_beam);
				break;
			}
			case 2: {
				mGuiPackager.fla.setImageResource(R.drawable.high_beam);
				break;
			}
		}

	}
	
	/**
	 * A value of 0.0, where left plus right is 0, hides the digits, dot and seconds but keeps the
	 * coloured car. Below MINIMAL_HMW_SPEED all four are cleared whatever the value. The car image
	 * is set in every case.
	 */
	private void notifyShowHmwEvent(boolean isRed, int left, int right) {
		int carId,rightId,leftId,dotId,secId;
		
		if(isRed) {
			carId = R.drawable.hmw_red;
			rightId = DisplayGUI.RED_DIGITS[right];
			leftId = DisplayGUI.RED_DIGITS[left];
			dotId = R.drawable.dec_point_red;
			secId = R.drawable.sec_red;
		}
		else {
			carId = R.drawable.hmw_green;
			rightId = DisplayGUI.GREEN_DIGITS[right];
			leftId = DisplayGUI.GREEN_DIGITS[left];
			dotId = R.drawable.dec_point_green;
			secId = R.drawable.sec_green;
		}
		
		if(left + right == 0) {
			rightId = 0;
			leftId = 0;
			dotId = 0;
			secId = 0;
		}
		
		if(mGuiPackager.getCurrentSpeed() <  MINIMAL_HMW_SPEED) {
			mGuiPackager.digitLeft.setImageResource(0);
			mGuiPackager.digitRight.setImageResource(0);
			mGuiPackager.dot.setImageResource(0);
			mGuiPackager.sec.setImageResource(0);
		}
		else {
			mGuiPackager.digitRight.setImageResource(rightId);
			mGuiPackager.digitLeft.setImageResource(leftId);
			mGuiPackager.dot.setImageResource(dotId);
			mGuiPackager.sec.setImageResource(secId);
		}
		mGuiPackager.vehicle.setImageResource(carId);
	}

	/**
	 * Clears every image the event handlers draw, so stale warnings don't stay on screen while
	 * reconnecting.
	 */
	public void resetSpeedOnConnectionError() {
		mGuiPackager.speed1.setImageResource(0);
		mGuiPackager.speed10.setImageResource(0);
		mGuiPackager.speed100.setImageResource(0);
		mGuiPackager.digitLeft.setImageResource(0);
		mGuiPackager.digitRight.setImageResource(0);
		mGuiPackager.dot.setImageResource(0);
		mGuiPackager.ldwRight.setImageResource(0);
		mGuiPackager.ldwLeft.setImageResource(0);
		mGuiPackager.ped.setImageResource(0);
		mGuiPackager.sec.setImageResource(0);
		mGuiPackager.vehicle.setImageResource(0);
		mGuiPackager.vehicleSide.setImageResource(0);
		mGuiPackager.fla.setImageResource(0);
		mGuiPackager.sliMain.setImageResource(0);
		mGuiPackager.sliSecn.setImageResource(0);
		mGuiPackager.sliSupp.setImageResource(0);
		mGuiPackager.mph.setImageResource(0);
	}

	private void clearHMWScreen() {
		mGuiPackager.vehicle.setImageResource(0);
		mGuiPackager.digitLeft.setImageResource(0);
		mGuiPackager.digitRight.setImageResource(0);
		mGuiPackager.dot.setImageResource(0);
		mGuiPackager.sec.setImageResource(0);	
	}


	
	public void sliEventListener(Bundle bundle) {
		
		// Expects an int array under the key sli with at least eight entries, ordered as the
		// parameters of updateSliEvent.
		int[] sliValues = bundle.getIntArray("sli");
		
		updateSliEvent(sliValues[0], sliValues[1], sliValues[2], sliValues[3], sliValues[4], sliValues[5], sliValues[6], sliValues[7]);
		
	}
		
		/**
		 * Each sign view first gets the image for its type code. For a primary type of 2 (speed
		 * sign) or 3 (end-of sign), and a secondary type of 1 or 2, the view is redrawn with the
		 * speed image at index value / 5. For example 80 gives index 16, used only if it is below
		 * the SLI_SPEED length. Otherwise the type image stays.
		 */
		private void updateSliEvent(int sli_primary_mode, int sli_primary, int sli_secondary_mode, int sli_secondary, int sli_supp_mode, int sli_supp, int sli_primary_value, int sli_secondary_value) {
			
			int value;
			boolean eu_signs;
			
			
			if (signsType==0) eu_signs=true; //EU
			else eu_signs=false; //US
			
			drawSliEvent(sli_primary_mode,sli_primary,DisplayGUI.SLI_PRIMARY,DisplayGUI.SLI_PRIMARY_FADED, mGuiPackager.sliMain);
			drawSliEvent(sli_secondary_mode,sli_secondary,DisplayGUI.SLI_SECONDRY,DisplayGUI.SLI_SECONDRY_FADED, mGuiPackager.sliSecn);
			drawSliEvent(sli_supp_mode,sli_supp,DisplayGUI.SLI_SUPP,DisplayGUI.SLI_SUPP_FADED, mGuiPackager.sliSupp);
			
			value = sli_primary_value / 5;
			if(value < DisplayGUI.SLI_SPEED.length)
			{
				if(sli_primary == 2)
					drawSliEvent(sli_primary_mode, value, eu_signs ? DisplayGUI.SLI_SPEED : DisplayGUI.SLI_SPEED_MILES, eu_signs ? DisplayGUI.SLI_FADED : DisplayGUI.SLI_FADED_MILES, mGuiPackager.sliMain);
				else if (sli_primary == 3)
					drawSliEvent(sli_primary_mode, value, eu_signs ? DisplayGUI.SLI_ENDOF : DisplayGUI.SLI_ENDOF_MILES, eu_signs ? DisplayGUI.SLI_ENDOF : DisplayGUI.SLI_ENDOF_MILES, mGuiPackager.sliMain);
				
			}
			
			value = sli_secondary_value / 5;
			if(value < DisplayGUI.SLI_SPEED.length)
			{
				if(sli_secondary == 1)
					drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_SPEED : DisplayGUI.SLI_SPEED_MILES, eu_signs ? DisplayGUI.SLI_FADED : DisplayGUI.SLI_FADED_MILES, mGuiPackager.sliSecn);
				else if (sli_secondary == 2)
					drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_ENDOF : DisplayGUI.SLI_ENDOF_MILES, eu_signs ? DisplayGUI.SLI_ENDOF : DisplayGUI.SLI_ENDOF_MILES, mGuiPackager.sliSecn);
				
			}
			
			value = sli_secondary_value / 5;
			if(value < DisplayGUI.SLI_SPEED.length)
			{
				if(sli_secondary == 1)
					drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_SPEED : DisplayGUI.SLI_SPEED_MILES, eu_signs ? DisplayGUI.SLI_FADED : DisplayGUI.SLI_FADED_MILES, mGuiPackager.sliSecn);
				else if (sli_secondary == 2)
					drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_ENDOF : DisplayGUI.SLI_ENDOF_MILES, eu_signs ? DisplayGUI.SLI_ENDOF : DisplayGUI.SLI_ENDOF_MILES, mGuiPackager.sliSecn);
					
			}
		}
		
		/**
		 * Mode 0 draws the coloured image and 1 the faded one; 2 and 3 draw those images only in
		 * the GUI's flash phase and clear the view otherwise. Any other mode leaves the view
		 * untouched.
		 */
		private void drawSliEvent(int sli_mode, int value, int[] color, int[] faded, ImageView image) {
			
			switch(sli_mode) {			
				case 1: image.setImageResource(faded[value]);
						break;
				case 0: image.setImageResource(color[value]);
						break;
				case 3: image.setImageResource(mGuiPackager.flash() ? faded[value] : 0);
						break;
				case 2: image.setImageResource(mGuiPackager.flash() ? color[value] : 0);
						break;
			}
		}
		
		
		public void pcwEventOcccured(int type) {
				
				/*
				 * Pedestrian warning, Status change
					0-No Alert
					1-Red Alert
					2-No Alert
					3-Orange Alert
				 */
				if (type == 0) {
					// Types 0 and 1 use the pedestrian view; types 2 and 3 use the side-vehicle
					// view, so clearing one warning never removes the other.
					mGuiPackager.ped.setImageResource(0);
				}
				else if (type == 1) {
					mGuiPackager.ped.setImageResource(mGuiPackager.flash() ? R.drawable.pedestrian_red : 0);
				} 
				else if (type == 2) {
					mGuiPackager.vehicleSide.setImageResource(0);
				}
				else if (type == 3) {
					mGuiPackager.vehicleSide.setImageResource(mGuiPackager.flash() ? R.drawable.pedestrian_warning_orange : 0);
				}
			}

	public void onEventOccured(BrimedexEvent data) {
	}
	
	/**
	 * The asset is read into a buffer sized by available(); an IOException leaves a short marker
	 * text instead. A ScrollView wraps a HorizontalScrollView so long lines scroll in both
	 * directions.
	 */
	private void showLicenses() {
		Dialog dlg= new Dialog(BrimedexActicvity.this);
			
		TextView tv= new TextView(dlg.getContext());
		dlg.setTitle("Open Source Licenses");
		try {
			InputStream is= getAssets().open("LICENSE-2.0.txt");
			
			byte[] buffer = new byte[is.available()];

	        is.read(buffer);

	        is.close();
	        tv.setText(new String(buffer));
		} catch (MalformedURLException e) {
			tv.setText("mal");
		} catch (IOException e) {
			tv.setText("io");
		}
		ScrollView sv=new ScrollView(dlg.getContext());
		
		sv.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setTextSize(LICENSE_TEXT_SIZE);
		
		LinearLayout layout= new LinearLayout(dlg.getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setHorizontalScrollBarEnabled(true);
		layout.setScrollContainer(true);
		layout.addView(tv);
		HorizontalScrollView hz= new HorizontalScrollView(dlg.getContext());
		hz.addView(layout);
		hz.setVisibility(View.VISIBLE);
		hz.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		tv.setHorizontallyScrolling(true);
		tv.setHorizontalScrollBarEnabled(true);
		
		sv.setScrollContainer(true);
		sv.setHorizontalScrollBarEnabled(true);
		
		sv.fullScroll(View.FOCUS_RIGHT);
		sv.computeScroll();
		sv.addView(hz);
		
		dlg.setContentView(sv);
		dlg.show();
		
	}
	
	
	/**
	 * Built once in onCreate and reused by the back key and the exit menu item.
	 */
	private AlertDialog createExitPopup()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to minimize the application or exit and close the Brimedex service?");  
	    builder.setTitle("Quit?");  
	    builder.setPositiveButton("Minimize", minimizeAppListener);
	    builder.setNeutralButton("Close Service", stopServiceListener);
	    return builder.create();  
	}
	
	/**
	 * Read from app_prefs in onResume; when false, onPause does not ask the engine to show the
	 * widget.
	 */
	private boolean isWidgetEnabled=true;
	
	private boolean isBluetoothConnected=false;
	private boolean isInFocus=false;
	
	
	/**
	 * Minimize clears rotating and only moves the task to the back; the activity and service keep
	 * running.
	 */
	DialogInterface.OnClickListener minimizeAppListener = new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {
		       rotating=false;
		       exitPopup.dismiss();
			   moveTaskToBack(true);
		    }
	};
		
	/**
	 * Stops the same service component that onCreate started, then finishes. Because rotating is
	 * cleared first, onDestroy disconnects fully unless the stored state is connected or
	 * connecting.
	 */
	DialogInterface.OnClickListener stopServiceListener = new DialogInterface.OnClickListener() {
	   public void onClick(DialogInterface dialog, int which) {
		       stopService(new Intent(SERVICE_BIND_INTENT_ACTION).setClassName(SERVICE_PACKAGENAME, SERVICE_PACKAGENAME + SERVICE_CLASSNAME));    
		       rotating=false;
		       exitPopup.dismiss();
               finish();
			   
		    }
    };
	
    
}
