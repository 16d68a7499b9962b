/*
 * Builds each row of the sound list. It inflates a row view or reuses the one passed in, then
 * shows the display name stored at that position. It tags the play button with the row position
 * and a not-playing state, and tags the remove button with the position. It then passes both
 * buttons to MainActivity.setupButtonReceivers, which attaches their click handlers.
 */
package com.evrorio.unlocksound;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class AudioListAdapter extends ArrayAdapter<String>{
    public MainActivity mainActivity;
    public AudioListAdapter(Context context, ArrayList<String> listItems, MainActivity mainActivity){
            super(context,0,listItems);
            this.mainActivity = mainActivity;
    }



    @Override
    public View getView(final int pos, View convertView, ViewGroup parent){
        String title = getItem(pos);

        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.audio_listitem,parent,false);
        }

        TextView filename = convertView.findViewById(R.id.listviewtext);
            ImageButton pButton = convertView.findViewById(R.id.playbutton);
            ImageButton xButton = convertView.findViewById(R.id.xbutton);

            // The play state is reset to false on every bind, so a reused row always starts as not
            // playing. The play handler reads this tag to choose between starting and stopping
            // playback.
            pButton.setTag(R.integer.buttonposition,pos);
            pButton.setTag(R.bool.button_state,false);

            xButton.setTag(pos);

        mainActivity.setupButtonReceivers(pButton,xButton,pos);

        filename.setText(title);
        Log.v("AudioListAdapter", "finished getView()");

        return convertView;
    }
}
