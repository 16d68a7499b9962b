/*
 * Plays a randomly chosen stored sound each time the screen turns on, running as a sticky
 * background service once the activity starts it. onStartCommand loads the '|'-terminated list
 * from the shared preferences and registers one receiver for screen-on and the app's control
 * actions. SWITCH_OFF stops the service, GET_HEARTBEAT answers the activity with
 * SERVICE_HEARTBEAT, and RELOAD_AUDIOURI rereads the list. audioUri holds the next clip and is
 * picked again after each play and each reload.
 */
package com.evrorio.unlocksound;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class UnlockCheck extends Service {

    BroadcastReceiver receiver = null;
    /**
     * Next clip to play. It stays null until a non-empty list is loaded, and playMusic ignores a
     * null value.
     */
    Uri audioUri = null;
    ArrayList<String> audioList = new ArrayList<>();
    /**
     * Given its action once in onCreate and sent again for each heartbeat request.
     */
    Intent sendHeartbeat = new Intent();
    MediaPlayer mediaPlayer= new MediaPlayer();

    @Override
    public void onCreate(){
        sendHeartbeat.setAction("com.evrorio.unlocksound.SERVICE_HEARTBEAT");

    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    /**
     * Runs on each startService. START_STICKY asks the system to restart the service after it is
     * killed, and a restart reloads the list here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        reloadAudioUri();
        Log.v("UnlockCheck","audioList: "+ audioList);
        ReceiverSetup();
        Log.v("UnlockCheck", "Unlock Check Service started..."+ audioUri);
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(receiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        Log.v("UnlockCheck","Destroyed Service.");
    }

    public void ReceiverSetup(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if( action == Intent.ACTION_SCREEN_ON){
                    Log.i("UnlockCheck","Received SCREEN ON event.");
                    // Plays the clip chosen earlier, then picks the next one at random, so the
                    // choice always runs one event ahead. nextInt needs a positive bound, so an
                    // empty list keeps the earlier choice, as in reloadAudioUri.
                    playMusic(audioUri);
                    if (!audioList.isEmpty()) {
                        Random rnd = new Random();
                        audioUri =  Uri.parse(audioList.get(rnd.nextInt(audioList.size())));
                    }
                }

                if( action == "com.evrorio.unlocksound.SWITCH_OFF") {
                    Log.i("UnlockCheck","Switch turned off");
                    // stopSelf leads to onDestroy, which unregisters this receiver and releases
                    // the player.
                    stopSelf();
                }
                else if (action == "com.evrorio.unlocksound.SWITCH_ON"){
                    Log.i("UnlockCheck","Switch turned on");
                }

                if( action == "com.evrorio.unlocksound.GET_HEARTBEAT") {
                    Log.i("UnlockCheck", "Got request for heartbeat");
                    // Answers the activity's query, so its switch shows the service as running.
                    sendBroadcast(sendHeartbeat);
                }

                if( action == "com.evrorio.unlocksound.RELOAD_AUDIOURI"){
                    // Sent after the activity changes the list; rereads it and picks a new next
                    // clip.
                    reloadAudioUri();
                }

                }

        };

        // ACTION_SCREEN_ON reaches only receivers registered in code, as here.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("com.evrorio.unlocksound.SWITCH_OFF");
        intentFilter.addAction("com.evrorio.unlocksound.SWITCH_ON");
        intentFilter.addAction("com.evrorio.unlocksound.GET_HEARTBEAT");
        intentFilter.addAction("com.evrorio.unlocksound.RELOAD_AUDIOURI");
        registerReceiver(receiver,intentFilter);
    }

    /**
     * Same preferences file and key that MainActivity writes; the service only reads them.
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

    /**
     * Example: three stored URIs give nextInt(3), which picks index 0, 1 or 2. With an empty list,
     * audioList becomes empty but audioUri keeps its earlier value.
     */
    private void reloadAudioUri(){
        audioList = deserializeList(editPrefs(true, "audioList", ""),'|');

        if(!audioList.isEmpty()) {
            Random rnd = new Random();
            audioUri = Uri.parse(audioList.get(rnd.nextInt(audioList.size())));

            Log.v("UnlockCheck", "Reloaded audio: " + audioList + " chosen: " + audioUri);
        }
    }

    //Pull out the items and make a list
    ArrayList<String> deserializeList(String string, Character divider){
        // Parses the same way as MainActivity.deserializeList: text after the last '|' is dropped.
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
     * Always pauses, stops and resets before loading, so the new source is set on an idle player
     * whatever the player was doing before. A failed load is only logged.
     */
    public void playMusic(Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        if (uri != null) {
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.reset();

            try {
                mediaPlayer.setDataSource(getApplicationContext(), uri);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                Log.w("UnlockCheck", "Could not play " + uri, e);
            }
        }
    }
}
