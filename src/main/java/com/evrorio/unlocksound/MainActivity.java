/*
 * Lets the user manage a playlist of sounds and switch the background UnlockCheck service on and
 * off. The activity keeps two parallel lists: audioList holds content URI strings and is stored in
 * SharedPreferences as a '|'-terminated string, and listItems holds the display names that
 * AudioListAdapter shows. onCreate registers the heartbeat receiver, asks any running service for
 * a heartbeat, loads the stored list and builds the rows. Adding a file through the document
 * picker and removing a row both rewrite the stored string and broadcast RELOAD_AUDIOURI, so the
 * service rereads it. One shared MediaPlayer previews clips, and prevButton tracks which row
 * button to reset.
 */
package com.evrorio.unlocksound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public final class MainActivity extends AppCompatActivity {

    /**
     * Index i here matches index i in listItems, and removeItemFromListView relies on that
     * alignment.
     */
    public ArrayList<String> audioList = new ArrayList<>();
    public ArrayList<String> listItems= new ArrayList<>();

    AudioListAdapter listAdapter;
    BroadcastReceiver receiver = null;
    /**
     * Set by the switch listener, by removing the last item and by each heartbeat from the
     * service. It stops the switch listener from sending SWITCH_ON or SWITCH_OFF twice.
     */
    boolean serviceIsRunning = false;
    Intent checkServiceIntent = new Intent();
    Switch onOffSwitch;
    private AdView adView;
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Play button of the row pressed last; shutUp puts its icon and state tag back to play.
     */
    ImageButton prevButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Create the BroadcastReceiver
        BroadcastReceiverSetup();

        //Query for running service
        broadcastIntent("com.evrorio.unlocksound.GET_HEARTBEAT");

        //Load Preferences
        try {
            String audioListRaw = editPrefs(true,"audioList","");
            audioList = deserializeList(audioListRaw,'|');
        }
        catch (Exception e){
            // On failure audioList keeps its initial empty list, so the screen opens with no rows.
            showAlertMessage("Loading Error","Something went wrong while loading your preferences.\n" +
                    "Try restarting the app.  :)");
        }

        //Create actual readable display items
        listItems = new ArrayList<>();
        // Each stored URI is queried for its display name, which keeps listItems index-aligned
        // with audioList.
        for (int i=0, limit=audioList.size(); i<limit ;i++) {
            listItems.add(getFileName(Uri.parse(audioList.get(i))));
        }

        //Create ListItems and add to adapter
        listAdapter = new AudioListAdapter(this,listItems,this);
        ListView listview = findViewById(R.id.list);
        listview.setAdapter(listAdapter);

        //Apply listeners to the widgets
        onOffSwitch = findViewById(R.id.Switch_OnOff);
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning off broadcasts only when the service is believed to be running. Turning
                // on needs at least one sound; otherwise an alert is shown and the switch is
                // flipped back. That re-enters this listener with isChecked false and
                // serviceIsRunning still false, so nothing is sent.
                if(!isChecked){
                    //on turn off
                        if (serviceIsRunning) {
                            serviceIsRunning = false;
                            broadcastIntent("com.evrorio.unlocksound.SWITCH_OFF");
                        }
                } else if(isChecked){
                    //on turn on
                    if(!serviceIsRunning && !audioList.isEmpty()){
                        serviceIsRunning = true;
                        // Starts UnlockCheck, whose onStartCommand loads the stored list and picks
                        // the first clip.
                        launchCheckService();
                        broadcastIntent("com.evrorio.unlocksound.SWITCH_ON");

                    } else if(audioList.isEmpty()) {
                        showAlertMessage("No Audio","You have not added any audio files to the playlist. \nPlease press the folder icon to select a file.");
                        //turn switch back off again
                        buttonView.setChecked(false);
                    }

                }
            }
        });

        // When a preview ends, shutUp puts the row button back to play and returns the player to
        // idle, so the next setDataSource can work.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                shutUp();
            }
        });

        //Init ad SDK
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        //give context to AdView
        adView = findViewById(R.id.adView);
        //send an ad request to Google
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(receiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops any preview and uses reset to return the player to the idle state that setDataSource
     * in playMusic needs. Before that, the previous row button goes back to its play icon and
     * false state.
     */
    private void shutUp(){
        if (prevButton != null) {
            prevButton.setTag(R.bool.button_state, false);
            prevButton.setImageResource(R.drawable.play);
        }

        mediaPlayer.pause();
        mediaPlayer.stop();
        mediaPlayer.reset();
    }

    /**
     * Called by the adapter on each getView. Both listeners capture pos, so each handler acts on
     * the row index it had when the row was bound.
     */
    public void setupButtonReceivers(ImageButton pB, ImageButton xB, final int pos){

       pB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ImageButton iview = (ImageButton) view;
                // Example: pressing row 0 plays it and sets its stop icon and true state, and row
                // 0 becomes prevButton. Pressing row 1 next calls playMusic, which sees the player
                // busy, so shutUp resets row 0 before row 1 starts. The stop icon is set only if
                // playback actually started, so a failed load leaves the button showing play.
                if( (Boolean) view.getTag(R.bool.button_state) == false){
                    playMusic(Uri.parse(audioList.get(pos)));
                    if (mediaPlayer.isPlaying()) {
                        iview.setImageResource(R.drawable.stop);
                        iview.setTag(R.bool.button_state, true);
                    }
                } else if((Boolean) view.getTag(R.bool.button_state) == true) {
                    shutUp();
                }

               //if this is not the first button click, shutUp() gets rid of the previously pressed button
                prevButton = iview;
               Log.v("AudioListAdapter","Play button pressed");
           }
        });

        xB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback stops before the row at pos is removed from both lists.
                shutUp();
                removeItemFromListView(pos);
                Log.v("AudioListAdapter","Delete button pressed");
            }
        });
    }

    private void addItemToListView(String title){
        listItems.add(title);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the same index from both parallel lists, then rewrites the stored string. If items
     * remain, the service is told to reread the list. If none remain, the switch is unchecked and
     * SWITCH_OFF is sent here whatever the switch listener did.
     */
    private void removeItemFromListView(int index){
        listItems.remove(index);
        audioList.remove(index);
        editPrefs(false, "audioList", serializeList(audioList));

        //Determine if list of audio is empty, if so then turn off the service.
        if (!audioList.isEmpty()) {
            broadcastIntent("com.evrorio.unlocksound.RELOAD_AUDIOURI");
        } else {
            onOffSwitch.setChecked(false);
            serviceIsRunning = false;
            broadcastIntent("com.evrorio.unlocksound.SWITCH_OFF");
        }
        listAdapter.notifyDataSetChanged();
    }

    private void broadcastIntent(String action){
        Intent i = new Intent();
        i.setAction(action);
        sendBroadcast(i);
    }

    /**
     * With read true, returns the stored string, or an empty string when the entry is absent. With
     * read false, stores data through apply and returns null. UnlockCheck reads the same file name
     * and key.
     */
    public String editPrefs(boolean read,String entry, String data){
        SharedPreferences prefs = getSharedPreferences("com.evrorio.unlocksound.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;



        if (read==false){
            editor = prefs.edit();
            editor.putString(entry,data);
            editor.apply();
            return null;
        }
        else
        {
            return prefs.getString(entry, "");
        }
    }

    //Combines the list into a single string
    public String serializeList(ArrayList list){
        // Each item is followed by '|', including the last: [a, b] gives "a|b|". deserializeList
        // needs that trailing divider to emit the last item.
        String serialized = "";
        int limit = list.size();
        for (int i = 0; i<limit; i++){
            Log.v("MainActivity","list contents: "+list.get(i)+ " at pos: " + i);
            serialized += list.get(i) + "|";
        }
        return serialized;
    }

    //Pull out the items and make a list
    ArrayList<String> deserializeList(String string, Character divider){
        // Text after the last divider is dropped. So "a|b|" gives [a, b] and "a|b" gives [a], and
        // two dividers in a row give an empty item.
        ArrayList<String> deserial = new ArrayList<String >();
        String block = "";
        for (int i=0; i<string.length(); i++){
            if (string.charAt(i) == divider)
            {
                //perform action
                deserial.add(block);
                block ="";
            }
            else
            {
                block += string.charAt(i);
            }
        }

        return deserial;
    }

    /**
     * Each heartbeat sets serviceIsRunning before checking the switch, so the switch listener
     * sends nothing back.
     */
    public void BroadcastReceiverSetup(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //set boolean to indicate service is running
                serviceIsRunning = true;
                Log.v("MainActivity","Got a heartbeat from service.");
                //switch the visual button to indicate service is on
                onOffSwitch.setChecked(true);
            }

        };
        IntentFilter intentFilter = new IntentFilter("com.evrorio.unlocksound.SERVICE_HEARTBEAT");
        registerReceiver(receiver,intentFilter);
    }

    public void launchCheckService(){
        checkServiceIntent = new Intent(this,UnlockCheck.class);
        startService(checkServiceIntent);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent resData) {
        // Request code 1 matches the startActivityForResult call in selectFile.
        if (reqCode == 1 && resCode == RESULT_OK) {
            if (resData != null) {
                String audioUrl = resData.getData().toString(); //here you will get the data to work with in your application
                // Keeps the read grant past a restart, so the app and the service can still open the file.
                getContentResolver().takePersistableUriPermission(resData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.v("MainActivity",": "+ audioUrl);
                // Same order as removal: the list is stored first, then the service is told to
                // reread it.
                audioList.add(audioUrl);
                editPrefs(false,"audioList",serializeList(audioList));
                addItemToListView(getFileName(Uri.parse(audioUrl)));
                broadcastIntent("com.evrorio.unlocksound.RELOAD_AUDIOURI");
            }
        }
    }

    /**
     * Reads the DISPLAY_NAME column of the first row that the content resolver returns for the
     * URI. Any exception on the way, such as a null cursor, falls back to a fixed string, and the
     * cursor is closed on both paths.
     */
    public String getFileName(Uri uri){
        String result;
        Cursor cursor = null;
        try{
            cursor = getContentResolver().query(uri,null,null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            result = cursor.getString(nameIndex);
            cursor.close();
        }
        catch (Exception e){
            result = "2131427361";
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Called from the layout; limits the picker to audio and Ogg types.
     */
    public void browseButton(View view){
        String[] mimeTypes = {"audio/*", "application/ogg", "application/x-ogg"};
        selectFile(mimeTypes);
    }

    public void helpButton(View view){
        showAlertMessage("Help:","Press the folder icon to add a new sound file to the list." +
                "\n\nA random listed sound plays when you unlock your device." +
                "\n\nRemove a sound with the X button or test it with the play button." +
                "\n\nIf you need sound files try searching the internet for 'Free mp3 sound effects' or create your own." +
                "\n\nVolume is controlled using media volume." +
                "\n\nDon't forget to enable the app before closing it.");

    }

    public void selectFile(String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The wildcard type together with EXTRA_MIME_TYPES lets the picker filter by several types
        // instead of one.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, 1);
    }

    //displays a popup notification
    private void showAlertMessage(String title, String message){
        AlertDialog.Builder alertMessage = new AlertDialog.Builder(this);
        alertMessage.setTitle(title);
        alertMessage.setMessage(message);
        // Not cancelable, so only the Ok button closes it.
        alertMessage.setCancelable(false);
        alertMessage.setNeutralButton("Ok", null);
        alertMessage.show();
    }

    /**
     * Creates a new player if onDestroy has released the old one. A running preview is stopped and
     * reset first, so that setDataSource runs in the idle state. prepare runs synchronously on the
     * calling thread.
     */
    public void playMusic(Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }


        if (uri != null) {
            if (mediaPlayer.isPlaying()) {
                shutUp();
            }

            try {
                mediaPlayer.setDataSource(getApplicationContext(), uri);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                // Back to idle, so the next press can load a source.
                mediaPlayer.reset();
            }
        }
    }


}
