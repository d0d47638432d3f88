/*
 * Lets the user edit the connection and display settings kept by a SettingManager under
 * "K8055remoteV1", and checks them before storing them. onCreate binds the layout controls, limits
 * their lengths, fills them from stored values or defaults, and strips newlines from the host,
 * user and password fields. The save menu item validates the input, stores every value plus a
 * SETUP flag, and closes the screen. If the communicator is connected and something changed, it
 * first warns that a reconnect may be needed. Back and the up button compare the controls with the
 * stored values and ask for confirmation before discarding unsaved edits.
 */
package be.renneren.remoteK8055sample;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

public class ActOptions extends ActionBarActivity {

	// setting keys
	private final String HOST = "HOST";
	private final String PORT = "PORT";
	private final String USER = "USER";
	private final String PASS = "PASS";
	private final String SHOWNAMES = "SHOWNAMES";
	private final String AUTOREFRESH = "AUTOREFRESH";
	private final String SERVERTOGGLE = "SERVERTOGGLE";
	private final String AUTOCONNECT = "AUTOCONNECT";
	private final String DEBUGGER = "DEBUGGER";
	private final String RELAYSOUND = "RELAYSOUND";

	private EditText inpHost;
	private EditText inpPort;
	private EditText inpUser;
	private EditText inpPass;
	private CheckBox chkTrueNames;
	private CheckBox chkAutoRefresh;
	private CheckBox chkUseServerToggle;
	private CheckBox chkUseAutoConnect;	
	private CheckBox chkUseDebugging;
	private CheckBox chkUseRelays;
	
	/**
	 * Created in the constructor, before onCreate runs. Every load, comparison and save goes
	 * through this one object.
	 */
	private SettingManager myConfig;
	/**
	 * Filled by validateSettings with one newline-prefixed line per failed check and shown by
	 * saveMySettings. It is emptied at the start of each validation.
	 */
	private String errorMessages;
	
	public ActOptions()
	{
		
		errorMessages = "";		
		myConfig = new SettingManager("K8055remoteV1", this);
		
	}
	
	/**
	 * Must run after setContentView in onCreate; otherwise no view is found and every later use of
	 * these fields fails on null.
	 */
	private void assignControls()
	{
		inpHost = (EditText)findViewById(R.id.inpHost);
		inpPort = (EditText)findViewById(R.id.inpPort);
		inpUser = (EditText)findViewById(R.id.inpUser);
		inpPass = (EditText)findViewById(R.id.inpPassword);
		chkTrueNames = (CheckBox)findViewById(R.id.chkTrueNames);		
		chkAutoRefresh = (CheckBox)findViewById(R.id.chkAutoRefresh);
		chkUseServerToggle = (CheckBox)findViewById(R.id.chkServerToggle);
		chkUseAutoConnect = (CheckBox)findViewById(R.id.chkAutoConnect);
		chkUseDebugging = (CheckBox)findViewById(R.id.chkDebugger);
		chkUseRelays = (CheckBox)findViewById(R.id.chkUseRelays);
	}

	
	private void setTextHandlers()
	{
		setTextHandler(inpHost);
	    setTextHandler(inpPort);
	    setTextHandler(inpUser);	   
	    setTextHandler(inpPass);
	}
	
	private void log(String log)
	{
		Log.d("LOG",log);
	}
	
	
	private void loadSettings()
	{		
		inpHost.setText(myConfig.getString(HOST, "255.255.255.255"));
		inpPort.setText(Integer.toString(myConfig.getInt(PORT, 12345)));		
		inpUser.setText(myConfig.getString(USER, "admin"));
		inpPass.setText(myConfig.getString(PASS, ""));
		
		chkTrueNames.setChecked(myConfig.getBoolean(SHOWNAMES, false));
		chkAutoRefresh.setChecked(myConfig.getBoolean(AUTOREFRESH, false));		
		chkUseServerToggle.setChecked(myConfig.getBoolean(SERVERTOGGLE,false));
		chkUseAutoConnect.setChecked(myConfig.getBoolean(AUTOCONNECT, false));
		chkUseDebugging.setChecked(myConfig.getBoolean(DEBUGGER,false));
		chkUseRelays.setChecked(myConfig.getBoolean(RELAYSOUND,false));

	}
	
	/**
	 * Compares the raw, untrimmed control text with the stored values, so trailing spaces count as
	 * a change. The port is compared as text: typing "080" while 80 is stored gives "080" against
	 * "80", which counts as changed.
	 */
	private boolean settingsAreUnchanged()
	{
		return 
				inpHost.getText().toString().equals(myConfig.getString(HOST)) &&
				inpPort.getText().toString().equals(Integer.toString(myConfig.getInt(PORT))) &&				
				inpUser.getText().toString().equals(myConfig.getString(USER)) &&
				inpPass.getText().toString().equals(myConfig.getString(PASS)) &&
				chkTrueNames.isChecked() == myConfig.getBoolean(SHOWNAMES) &&
				chkAutoRefresh.isChecked() == myConfig.getBoolean(AUTOREFRESH) &&
				chkUseServerToggle.isChecked() == myConfig.getBoolean(SERVERTOGGLE) &&
				chkUseAutoConnect.isChecked() == myConfig.getBoolean(AUTOCONNECT) &&
				chkUseDebugging.isChecked() == myConfig.getBoolean(DEBUGGER) &&
				chkUseRelays.isChecked() == myConfig.getBoolean(RELAYSOUND);		
	}
	
	private void setTextHandler(EditText control)
	{

		control.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
	}
	
	/**
	 * Validation works on the trimmed text, so surrounding spaces never cause a field to fail.
	 */
	private String getTextFieldValue(EditText field)
	{
		return field.getText().toString().trim();
	}
	
	/**
	 * Every check runs instead of stopping at the first failure, so errorMessages lists all
	 * problems at once. The result is true only when no check failed.
	 */
	private boolean validateSettings()
	{
		errorMessages = "";
		// validate settings:
		boolean result = true;
				
		String regex_IP = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
		String regex_HOST = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";
		
		Tools.log("K8055options:validate",
				""+ getTextFieldValue(inpHost).matches(regex_IP));
		Tools.log("K8055options:validate",
				""+ getTextFieldValue(inpHost).matches(regex_HOST));

		if(!getTextFieldValue(inpHost).matches(regex_IP) && 
				!getTextFieldValue(inpHost).matches(regex_HOST))
		{
			result = false;
			errorMessages += "\n- invalid host/IP address";
		}

		// Unlike the other fields, the port text is checked without trimming.
		if(!Tools.isNumberInRange(inpPort.getText().toString(), 1, 65535))
		{
			result = false;
			errorMessages += "\n- Invalid port (1-65535)";
		}

		// At least four characters after trimming. In Java, "." does not match a line terminator,
		// so any embedded newline fails this check.
		if(!getTextFieldValue(inpUser).matches("^.{4,}$"))
		{
			result = false;
			errorMessages += "\n- Invalid username";
		}

		
		if(!getTextFieldValue(inpPass).matches("^.{4,}$"))
		{
			result = false;
			errorMessages += "\n- Invalid password";
		}
		
		return result;
		
	}
	
	/**
	 * Runs validation itself, so nothing is written unless every check passed; the parseInt below
	 * relies on that. The host is stored trimmed, while user and password are stored exactly as
	 * typed.
	 */
	private void saveSettings()
	{
		// save validated settings:
		if(validateSettings())
		{
			myConfig.setString(HOST, inpHost.getText().toString().trim());
			myConfig.setInt(PORT, Integer.parseInt(inpPort.getText().toString()));
			myConfig.setString(USER, inpUser.getText().toString());
			myConfig.setString(PASS, inpPass.getText().toString());			
			myConfig.setBoolean(SHOWNAMES, chkTrueNames.isChecked());
		
			myConfig.setBoolean(AUTOREFRESH, chkAutoRefresh.isChecked());
			myConfig.setBoolean(SERVERTOGGLE, chkUseServerToggle.isChecked());
			myConfig.setBoolean(AUTOCONNECT, chkUseAutoConnect.isChecked());
			myConfig.setBoolean(DEBUGGER, chkUseDebugging.isChecked());
			myConfig.setBoolean(RELAYSOUND, chkUseRelays.isChecked());		
			myConfig.setBoolean("SETUP", true);
		}		
	}
	
	/**
	 * setFilters replaces every existing filter on the field with this single length limit.
	 */
	private void setInpMaxLength(EditText input, int maxLength)
	{
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });	
	}
	
	/**
	 * Five digits is enough for 65535, and the numeric input type keeps the keyboard to digits.
	 * The password gets no length limit.
	 */
	private void assignProperties()
	{
		setInpMaxLength(inpHost, 255);
		setInpMaxLength(inpPort, 5);
		setInpMaxLength(inpUser, 15);
		
		inpPort.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  Log.d("ActOptions", "Bundle = null? "+(savedInstanceState == null));
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.actoptions);
	   
	   // Controls must be bound before anything else touches them. The stored text is loaded
	   // before preventMultiLines attaches its watchers, so loading does not pass through them.
	   assignControls();
	   assignProperties();
	   loadSettings();
	   setTextHandlers();
	   preventMultiLines();
	   
	   // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home and goes
	   // through the same confirmation as the back key.
	   ActionBar actionBar = getSupportActionBar();
	   actionBar.setHomeButtonEnabled(true);
	   actionBar.setDisplayHomeAsUpEnabled(true); 
	   
	}
	
	// strips newlines from the single-line inputs
	void preventMultiLines()
	{
		inpHost.addTextChangedListener(new TextWatcher()
        {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    @Override
	    public void afterTextChanged(Editable s) {                
	    	// Walks backward from the end so that deleting a character never shifts the positions
	    	// that remain to be checked. Each replace can fire this watcher again on the shorter
	    	// text, and that pass then finds nothing to remove.
	    	for (int i = s.length(); i > 0; i--)
	        {
	        	
	            if (s.subSequence(i-1, i).toString().equals("\n"))
	            	s.replace(i-1, i, "");
	        }
	    }                
   });
		
		
		inpUser.addTextChangedListener(new TextWatcher()
        {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    @Override
	    public void afterTextChanged(Editable s) {                
	    	for (int i = s.length(); i > 0; i--)
	        {
	        	
	            if (s.subSequence(i-1, i).toString().equals("\n"))
	            	s.replace(i-1, i, "");
	        }
	    }                
       });
		
		inpPass.addTextChangedListener(new TextWatcher()
        {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    @Override
	    public void afterTextChanged(Editable s) {                
	    	for (int i = s.length(); i > 0; i--)
	        {
	        	
	            if (s.subSequence(i-1, i).toString().equals("\n"))
	            	s.replace(i-1, i, "");
	        }
	    }                
       });
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("OnDestroy", "We just destroyed our instance");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actoptions_menu, menu);
		return true;
	}
	
	private void saveMySettings()
	{
		// Captured before saving, because once saveSettings has run the stored values equal the
		// controls and the comparison would always report no change.
		boolean settingsChanged = !settingsAreUnchanged();
		
		// This result picks between closing and listing the errors; saveSettings validates once
		// more on its own.
		if(validateSettings())
		{
			saveSettings();
			// alert if necessary!
			if(settingsChanged && K8055communicator.getInstance().isConnected())
			{
				// The activity closes only when the dialog button is pressed, so the reconnect
				// warning is always seen before leaving.
				new AlertDialog.Builder(this)
			     .setTitle("Warning")
			     .setMessage("You might need to reconnect to the server before some of the new settings will take effect")
			     .setPositiveButton(getString(R.string.CLOSE), new DialogInterface.OnClickListener(){
			    	 @Override
						public void onClick(DialogInterface dialog, int which) {
			    		 finish();
						}						        	
			     })
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
			else
			{
				finish();
			}
		}
		else
		{
			// errorMessages holds the lines from the validateSettings call just above.
			Tools.showAlertBox(this,
					"Some settings are invalid. Please correct them first: \n"+errorMessages);
		}
	}
	
	/**
	 * Always returns true, so every item, including unknown ones, is treated as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // Handle item selection
	   switch (item.getItemId()) {
	       case R.id.menu_save:
	          saveMySettings();
	          break;	             
	       case android.R.id.home:	    	   	    	   
	    	    confirmCloseSettings();              
	           break;
	    default:
	   }
	   return true;
	}
	
	
	/**
	 * Calls the superclass onBackPressed directly, because this class's override would route
	 * straight back here and ask again.
	 */
	private void confirmCloseSettings()
	{
		// if there are any differences in settings below: throw an alert
		
		if(!settingsAreUnchanged())
			new AlertDialog.Builder(this)
		     .setTitle("Really Exit?")
		     .setMessage("Some settings are not saved yet. Are you sure you want to exit?")
		     .setNegativeButton(android.R.string.no, null)
		     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
		    	 @Override
					public void onClick(DialogInterface arg0, int arg1) {
						// ActOptions.super is needed to reach the superclass method from inside
						// the anonymous listener.
						ActOptions.super.onBackPressed();
					}						        	
		     }).create().show();
		else
			super.onBackPressed();
	    
	}
	
	/**
	 * Every back press goes through the unsaved-changes check.
	 */
	@Override
	public void onBackPressed() {
		confirmCloseSettings();    
    }
		
}
