/*
 * Drives an eight-channel digital output board from Android through the shared K8055communicator
 * instance. Each toggle button stands for one channel, indexed 0 to 7 here and sent to the board
 * as channel 1 to 8. User toggles go out through sendOutputChannelRequest unless
 * disableAutoSending is set. Board state comes back through the communication listener and is
 * written onto the buttons with sending suppressed. Connection settings, channel names, button
 * visibility and behaviour flags live in SettingManager, and a Timer posts periodic refresh
 * requests onto the UI thread.
 */
package be.renneren.remoteK8055sample;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class ActMain extends ActionBarActivity {

    private static final String TAG = "RemoteController";
    MediaPlayer buttonSound;
    private MenuItem connectionIcon;
    private MenuItem mnuSetAll;
    private MenuItem mnuClearAll;
    /**
     * Indexed by zero-based channel; every loop here assumes all eight entries were filled by
     * buttonsToArray before use.
     */
    private ToggleButton[] ioButtons = new ToggleButton[8];

    /**
     * Parallel to ioButtons and filled by loadChannelsFromMemory, so it must be loaded before
     * askForChannelName or setButtonsToNames reads it.
     */
    private String[] channelNames= new String[8];

    private K8055communicator k8055;
    /**
     * While true, the checked-change listener does nothing, so setChecked calls made by code
     * (incoming data, startup) are not echoed back to the board as output commands.
     */
    private boolean disableAutoSending=false;

    private final Context myContext=this;
    private Context con = this;

    /**
     * Index of the button whose context menu is open, set in onCreateContextMenu and read in
     * onContextItemSelected; -1 when the view is not one of the eight buttons.
     */
    private int calledButton=-1;
    private ProgressDialog progress;
    /**
     * Lets onResume tell a return from the options screen apart from any other resume, so names
     * and server settings are reloaded only then.
     */
    private boolean requestedOptionsScreen=false;
    private Timer timer;
    /**
     * Created on the UI thread, so Runnables posted from the timer thread run there.
     */
    private final Handler handler = new Handler();
    private Handler myHandler;

    private SettingManager myConfig = new SettingManager("K8055remoteV1", this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actmain);

        progress= new ProgressDialog(this);

        // Sending stays off through creation and is switched back on at the end of onResume.
        disableAutoSending=true;
        Log.d("ActMain","Oncreate! FYI: Bundle = null? "+(savedInstanceState==null));
        // Must run first, because handlers, labels and visibility below all index into ioButtons.
        buttonsToArray();

        setButtonHandlers();

        loadChannelNames();


        myHandler=new Handler();

        k8055=K8055communicator.getInstance(); //get single instance of communicator class

        configureServerProperties();

        // The listener is registered after configureServerProperties has set host, port and
        // credentials on the communicator.
        registerK8055listeners();
        k8055.setContext(this);

        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        getButtonVisibleStates();


        // The task checks AUTOREFRESH and the connection on every tick, so starting it before any
        // connection only produces idle ticks.
        startTimer();
        // With DEBUGGER on, the app connects at startup.
        if(myConfig.getBoolean("DEBUGGER",false)){
            connectOrDisconnect();
        }

    }

    /**
     * Cancels any earlier timer first, so repeated calls from onCreate and onConnect leave one
     * timer running. Ticks come at 0 ms and then every 15000 ms, four per minute.
     */
    private void startTimer(){
        //set a new Timer
        stopTimer();
        timer = new Timer();

        //schedule the timer, the TimerTask runs immediately and then every 15000ms
        timer.schedule(initializeTimerTask(), 0, 15000);

    }

    private void stopTimer(){
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * run() executes on the Timer thread; it only posts to handler, so the settings and the
     * communicator are read on the UI thread.
     */
    private TimerTask initializeTimerTask() {

        return new TimerTask() {
            public void run() {

                //use a handler to request the refresh on the UI thread
                handler.post(new Runnable() {
                    public void run() {
                        if (myConfig.getBoolean("AUTOREFRESH",false) && k8055.isConnected()) {
                            k8055.requestRefresh();
                        }
                    }
                });
            }
        };

    }

    /**
     * Menu items are cached for setConnectionState and setConnectedIcon. They stay null until this
     * runs, which is why those methods check for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actmain_menu, menu);
        connectionIcon = menu.findItem(R.id.menu_connect);

        mnuSetAll= menu.findItem(R.id.menu_setAll);
        mnuClearAll=menu.findItem(R.id.menu_clearAll);
        mnuSetAll.setEnabled(k8055.isConnected());
        mnuClearAll.setEnabled(k8055.isConnected());
        setConnectedIcon(k8055.isConnected());
        return true;
    }


    /**
     * The header shows the channel number one-based and zero-padded, for example index 2 gives
     * "Channel 03 config:".
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater m = getMenuInflater();
        calledButton=getChannelOfView(v);
        m.inflate(R.menu.actmain_popup, menu);
        menu.setHeaderTitle(String.format("Channel %02d config:",calledButton+1));
    }

    @Override
    public void onPause(){
        super.onPause();

        Log.d("test", "Application is being moved to the background!!!!");
    }

    /**
     * AUTOCONNECT reconnects on every resume while disconnected. Server settings from the options
     * screen are applied only while disconnected, so an open connection keeps its host and port.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (!k8055.isConnected() && myConfig.getBoolean("AUTOCONNECT",false)){
            k8055.connect();
        }

        if(requestedOptionsScreen){
            loadChannelNames();
            if(!k8055.isConnected()){
                configureServerProperties();
            }
            requestedOptionsScreen=false;
        }

        // Buttons are re-enabled to match the connection before sending is turned back on.
        enableButtons(k8055.isConnected());
        disableAutoSending=false;
        Log.d("test", "Application is being resumed!!!!");

    }


    /**
     * Hiding is refused when only one button is visible, so the screen always keeps at least one
     * channel button.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item){
        boolean res=true;
        switch (item.getItemId()) {
            case R.id.menu_setName:
                askForChannelName(calledButton);
                break;
            case R.id.menu_hide:
                if(calledButton>-1){
                    if (countVisibleButtons()>1) {
                        ioButtons[calledButton].setVisibility(View.GONE);
                        saveButtonVisibleStates();
                    }else{
                        showLastButtonWarning();
                    }
                }
                break;
            default:
                res = super.onContextItemSelected(item);
                break;
        }
        return res;

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * On a configuration change the connection is left up. Otherwise the timer stops, the
     * connection is closed, the shared instance is cleared and k8055 is set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();

        k8055.unbind();
        if (isChangingConfigurations()) {
            Tools.log("actMain:onStop", "we are restarting activity because of configuration change");
        } else {
            Tools.log("actMain:onStop", "The user has chosen to stop the activity. Lets stop the network...");
            k8055.unbind();
            k8055.disconnect();
            K8055communicator.clearInstance();
            k8055 = null;
        }
    }

    /**
     * True only when an active network exists and reports itself connected. A null NetworkInfo
     * means no network at all.
     */
    public boolean hasNetworkConnection(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private void showTextNotification(String text){
        Context context = getApplicationContext();

        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }


    /**
     * The set-all and clear-all items are touched only after onCreateOptionsMenu has created them.
     */
    private void setConnectionState(boolean state){

        enableButtons(state);
        setConnectedIcon(state);
        if(mnuSetAll!= null && mnuClearAll!=null) {
            mnuSetAll.setEnabled(state);
            mnuClearAll.setEnabled(state);
        }
    }

    /**
     * register for listener for K8055 class
     */
    public void registerK8055listeners(){
        // Each callback dismisses the connecting dialog opened by connectOrDisconnect. A connect
        // requests a refresh and restarts the timer; a disconnect stops it.
        k8055.setCommunicationListener(new K8055communicator.CommunicationListener() {
            @Override
            public void onConnect() {
                setConnectionState(true);
                progress.dismiss();
                showTextNotification("Connected to server");
                k8055.requestRefresh();

                startTimer();
            }

            @Override
            public void onDisconnect() {
                setConnectionState(false);
                progress.dismiss();
                showTextNotification("Disconnected from server");
                stopTimer();
            }

            @Override
            public void onServerError(Exception error, String message) {
                setConnectionState(false);
                progress.dismiss();
                Tools.showErrorBox(ActMain.this, message);
            }

            // Only a reply of exactly eight values is applied; any other length is logged and
            // ignored. Sending is suppressed around the loop so the updates are not sent back as
            // commands.
            @Override
            public void onDataArrival(boolean[] values){
                if (values.length==8){
                    Tools.log("ActMain:onDataArrival", "setting buttons to right values");
                    disableAutoSending=true;
                    for (int i=0; i<8; i++){
                        ioButtons[i].setChecked(values[i]);
                    }
                    disableAutoSending=false;
                }else{
                    Tools.log("ActMain:onDataArrival", "invalid reply received");
                }
            }

        });
    }

    private void configureServerProperties() {
        k8055.setHost(myConfig.getString("HOST","255.255.255.255"));
        k8055.setPort(myConfig.getInt("PORT",12345));
        k8055.setUser(myConfig.getString("USER",""));
        k8055.setPass(myConfig.getString("PASS",""));
    }

    /**
     * Keys are "IO1" to "IO8", and the default is the key itself, so an unnamed third channel
     * reads "IO3".
     */
    private void loadChannelsFromMemory(){
        for(int i=0;i<8;i++) {
            int chNum=i+1;
            String chName= String.format("IO%d",chNum);
            channelNames[i]=myConfig.getString(chName,chName);
        }

    }
    /**
     * Writes all eight names, not just the one that changed.
     */
    private void saveChannelsToMemory(){
        for(int i=0;i<8;i++) {
            int chNum=i+1;
            String chName= String.format("IO%d",chNum);
            myConfig.setString(chName,channelNames[i]);
        }
    }

    //this array will only be used to grab buttons.
    private void buttonsToArray(){
        int[] buttonIds= {R.id.out1,
                R.id.out2,
                R.id.out3,
                R.id.out4,
                R.id.out5,
                R.id.out6,
                R.id.out7,
                R.id.out8
        };
        for(int i=0;i<8;i++){
            ioButtons[i]= (ToggleButton) findViewById(buttonIds[i]);
        }
    }

    /**
     * SHOWNAMES chooses between custom names and numbered ON/OFF labels.
     */
    private void loadChannelNames(){
        loadChannelsFromMemory();
        if (myConfig.getBoolean("SHOWNAMES",false)) {
            setButtonsToNames();
        }else{
            setButtonsToNumbers();
        }

    }

    /**
     * The same text is used for on and off, so a named button's label does not change when it
     * toggles.
     */
    private void setButtonsToNames(){
        for(int i=0;i<8;i++){
            ioButtons[i].setText(channelNames[i]);
            ioButtons[i].setTextOn(channelNames[i]);
            ioButtons[i].setTextOff(channelNames[i]);
        }
    }

    /**
     * Index 0 gets "OUT 1 (ON)" or "OUT 1 (OFF)". The current label is set explicitly from the
     * checked state so it matches right away.
     */
    private void setButtonsToNumbers(){
        for(int i=0;i<8;i++){
            int chNum=i+1;
            ioButtons[i].setTextOn(String.format("OUT %d (ON)",chNum));
            ioButtons[i].setTextOff(String.format("OUT %d (OFF)",chNum));
            if (ioButtons[i].isChecked()){
                ioButtons[i].setText(ioButtons[i].getTextOn());
            }else{
                ioButtons[i].setText(ioButtons[i].getTextOff());
            }
        }
    }

    /**
     * In DEBUGGER mode nothing is sent. With SERVERTOGGLE a toggle command is sent whatever the
     * button shows. Otherwise set or clear follows the checked state. Index 4 goes out as channel
     * 5.
     */
    private void sendOutputChannelRequest(int channel){
        if (!myConfig.getBoolean("DEBUGGER",false)) {
            if (!myConfig.getBoolean("SERVERTOGGLE",false)) {
                if (ioButtons[channel].isChecked()) {
                    k8055.setDigitalOutput(channel + 1);
                } else {
                    k8055.clearDigitalOutput(channel + 1);
                }
            } else {
                k8055.toggleDigitalOutput(channel + 1);
            }
        }

    }

    /**
     * A new MediaPlayer is created for each sound and releases itself when playback completes.
     */
    private void doRelaySound(boolean relayState){
      if (myConfig.getBoolean("RELAYSOUND",false)){
          if (relayState) {
              buttonSound = MediaPlayer.create(ActMain.this, R.raw.on);

          } else {
              buttonSound = MediaPlayer.create(ActMain.this, R.raw.off);

          }

          buttonSound.start();
          buttonSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                  mp.release();
              }
          });

      }
    }

    /**
     * clickedIndex is a final per-iteration copy, so each listener sends its own channel.
     */
    private void setButtonHandlers(){
        for (int i=0; i<8; i++){
            final int clickedIndex=i;
            registerForContextMenu(ioButtons[i]);
            ioButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!disableAutoSending){
                        // In SERVERTOGGLE mode the local change is undone, so the button reflects
                        // only the state the server reports back. isChecked still holds the
                        // pressed value, so the sound follows the user's press.
                        if(myConfig.getBoolean("SERVERTOGGLE",false)){
                            buttonView.setChecked(!buttonView.isChecked());
                        }
                        sendOutputChannelRequest(clickedIndex);
                        if(isChecked){
                            doRelaySound(true);
                        }else{
                            doRelaySound(false);
                        }

                    }
                }
            });
        }
    }

    /**
     * Matches by object identity against the eight buttons; -1 means the view is not one of them.
     */
    private int getChannelOfView(View v)
    {
        for (int i=0; i<8; i++) {
            if(ioButtons[i]==v) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Input is limited to 20 characters on one line. Saving stores all names and re-applies labels
     * through loadChannelNames.
     */
    private String askForChannelName(final int channel){
        final EditText inpName= new EditText(this);
        inpName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        inpName.setSingleLine();
        inpName.setText(channelNames[channel]);
        new AlertDialog.Builder(this)
                .setTitle( getString(R.string.SET_NAME_FOR_OUT)+(channel+1))
                .setMessage(getString(R.string.ENTER_CUSTOM_NAME))
                .setView(inpName)
                .setPositiveButton(getString(R.string.SAVE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = inpName.getText().toString();
                        channelNames[channel]=name;
                        saveChannelsToMemory();
                        loadChannelNames();
                    }
                }).setNegativeButton(getString(R.string.CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();


        return null;
    }

    public void showLastButtonWarning(){
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle("Warning");
        builder.setMessage("You need to have one visible button!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Counts only VISIBLE buttons; GONE and INVISIBLE ones are both left out.
     */
    public int countVisibleButtons(){
        int res=0;
        for (int i=0;i<8;i++){
            if(ioButtons[i].getVisibility()== View.VISIBLE){
                res++;
            }
        }
        return res;
    }

    /**
     * DEBUGGER forces the buttons enabled even without a connection.
     */
    public void enableButtons(boolean state){
        if(myConfig.getBoolean("DEBUGGER",false))
            state=true;
        for(int i=0; i<8;i++){
            ioButtons[i].setEnabled(state);
        }
    }

    /**
     * Keys run "ioButton.visible(0)" to "ioButton.visible(7)", zero-based unlike the one-based
     * channel-name keys.
     */
    public void saveButtonVisibleStates(){
        for (int i=0; i<8;i++ ){
            String indexStr= String.format("ioButton.visible(%d)",i);
            myConfig.setBoolean(indexStr,ioButtons[i].getVisibility()==View.VISIBLE);
        }

    }

    /**
     * Defaults to visible, so on first run all eight buttons show.
     */
    private void getButtonVisibleStates(){
        for (int i=0;i<8;i++){
            String indexStr= String.format("ioButton.visible(%d)",i);
            if (myConfig.getBoolean(indexStr,true)){
                ioButtons[i].setVisibility(View.VISIBLE);
            }else{
                ioButtons[i].setVisibility(View.GONE);
            }
        }

    }





    /**
     * The set-all and clear-all items are enabled only while connected, through
     * onCreateOptionsMenu and setConnectionState.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res=true;
        switch (item.getItemId()) {
            case R.id.menu_setAll:
                k8055.setAllDigitalOutputs();
                doRelaySound(true);
                break;
            case R.id.menu_clearAll:
                k8055.clearAllDigitalOutputs();
                doRelaySound(false);
                break;
            case  R.id.menu_showAllButtons:
                showAllButtons();
                break;
            case R.id.menu_options:
                requestedOptionsScreen=true;
                launchOptions();
                break;
            case R.id.menu_refresh:
                requestRefresh();
                break;
            case R.id.menu_connect:
                connectOrDisconnect();
                break;

            default:
                res=super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }


    /**
     * Without a connection, an alert is shown instead of a request.
     */
    private void requestRefresh(){
        if(k8055.isConnected()){
            k8055.requestRefresh();
        }else{
            Tools.showAlertBox(this, "You are currently not connected to the server");
        }
    }
    private void showAllButtons(){
        for(int i=0;i<8;i++){
            ioButtons[i].setVisibility(View.VISIBLE);
        }
        saveButtonVisibleStates();
    }

    /**
     * Acts as a toggle. The non-cancelable progress dialog stays up until a listener callback
     * (connect, disconnect or server error) dismisses it.
     */
    private void connectOrDisconnect() {
        if(hasNetworkConnection()){
            if (k8055.isConnected()) {
                k8055.disconnect();
            }else{
                progress.setCancelable(false);
                progress.setTitle("Connecting");
                progress.setMessage("Wait while connecting...");
                progress.show();
                k8055.connect();
            }
        }else{
            showError("You don't have any available network connections right now.");
        }
    }

    /**
     * Green means connected and red means disconnected. Before the menu exists the call is only
     * logged.
     */
    private void setConnectedIcon(boolean state){
        Tools.log("ActMain:setConnectedIcon", "setting state to",state);
        if (connectionIcon!=null) {
            connectionIcon.setIcon(state ? R.drawable.button_green : R.drawable.button_red);
        }else{
            Tools.log("ActMain:setConnectedIcon", "quit because of null");
        }
    }

    private void launchOptions(){
        Intent intent= new Intent(this,ActOptions.class);
        startActivity(intent);
    }

    private void showError(String message){
        showError(this,message);
    }

    private void showError(Context con, String message){

        new AlertDialog.Builder(con)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // canceled.
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
