/*
 * Lists the entries of the shared AppState.messageLog map in a ListView. The list is rebuilt from
 * scratch when the screen resumes and whenever the refresh button is pressed. loadMessages copies
 * the map values into the reused messages list, and showMessages then passes that list to the
 * adapter on the UI thread.
 */
package com.rensatra.tick.Message;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import app.adapter.MessageAdapter;
import app.model.LogEntry;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageWindowActivity extends Activity {
    /**
     * One list instance is kept for the whole screen and cleared on every load, so the adapter
     * always receives the same object with new contents.
     */
    private ArrayList<LogEntry> messages = new ArrayList<LogEntry>();
    private MessageAdapter adapter;
    private ListView listView;
    private void loadMessages() {
        try{
            messages.clear();
            // Each value is inserted at index 0, which reverses the map's iteration order: keys
            // met as A, B, C end up shown as C, B, A.
            for(Iterator<String> iterator = AppState.messageLog.keySet().iterator(); iterator.hasNext();) {
                messages.add(0,AppState.messageLog.get(iterator.next()));
            }
            System.out.println("allData is: "+messages);
            showMessages(messages);
        }catch (Exception e){
            SessionUtils.logException(e);
        }
    }

    private void showMessages(final ArrayList<LogEntry> messages){

        // The adapter must be changed on the UI thread; runOnUiThread runs the update at once when
        // already on it, as it is from onResume and the click handler.
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.setItems(messages);
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_window);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MessageAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        ImageButton refreshBtn = (ImageButton) findViewById(R.id.refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionUtils.logDebug("Refresh Button of Messages is Pressed!");
                loadMessages();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_window, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The screen registers itself as the current activity before loading, so the shared state
        // points here even if loading fails.
        AppState.currentActivity = this;
        loadMessages();
    }
}
