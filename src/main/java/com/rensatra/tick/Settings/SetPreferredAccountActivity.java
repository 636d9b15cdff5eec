/*
 * Lists the user's trading accounts and lets them pick one as preferred, marking the choice with a
 * check icon. onStart reuses AppState.accounts when it already holds entries. Otherwise it runs
 * LoadAccountsTask, which fetches the accounts as JSON, appends them to that shared list and then
 * binds the adapter. A row click saves the pick through AccountStore for AppState.userId, mirrors
 * it into AppState, and redraws the rows so the check moves.
 */
package com.rensatra.tick.Settings;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.StringPair;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays PreferredAccount screen
 */
public class SetPreferredAccountActivity extends ListActivity
{

  ListView accountList;

  ProgressDialog progressDialog;

  /**
   * Shared by all rows and reassigned in every getView call; it holds only the row currently being
   * bound.
   */
  AccountViewHolder viewHolder;

  ImageButton backButton;

  AccountAdapter adapter;
  Toast toast;
  /**
   * Created in every onStart and used both to read the saved preferred account and to store new
   * picks.
   */
  AccountStore accountStore;

  public SetPreferredAccountActivity()
  {
    new SessionUtils();
  }

  @Override
  public void onBackPressed()
  {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_preferred_account);

    accountList = (ListView) findViewById(android.R.id.list);
    backButton = (ImageButton) findViewById(R.id.preferredBack);

    accountList.setFastScrollEnabled(true);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
    {
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    AppState.currentActivity = this;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    
    // onStart runs each time the screen becomes visible, so accounts are fetched only when the
    // shared list is still empty.
    if (AppState.accounts.size() <= 0)
    {
      new LoadAccountsTask().execute();
    }
    else
    {
      adapter = new AccountAdapter(getApplicationContext(), AppState.accounts);
      setListAdapter(adapter);
    }

    accountStore = new AccountStore(getApplicationContext());
    // Loads the saved choice into AppState before rows render, since getView compares each row
    // against preferredAccountNo.
    AppState.preferredAccountNo = accountStore.getPreferredAccount(AppState.userId).getFirst();
    AppState.preferredAccountName = accountStore.getPreferredAccount(AppState.userId).getSecond();

    accountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id)
      {
        StringPair account = (StringPair) adapter.getItem(position);
        // Both lists are the same object, because the adapter wraps AppState.accounts, so position
        // indexes the same account here and in adapter.getItem.
        accountStore.setPreferredAccount(AppState.accounts.get(position),AppState.userId);
        accountStore.commitPreferredAccount(AppState.userId);
        AppState.preferredAccountNo = account.getFirst();
        AppState.preferredAccountName = account.getSecond();
        // Rebinds the visible rows so the check icon moves to the newly chosen account.
        adapter.notifyDataSetChanged();

      }
    });

    backButton.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        finish();
      }
    });

    // The session-expired toast is prepared here but only shown by LoadAccountsTask when the
    // server replies with "ENDUP".
    View layout = getLayoutInflater().inflate(R.layout.toast_warning,
        (ViewGroup) findViewById(R.id.toast_layout_root));
    TextView textView = (TextView) layout.findViewById(R.id.toastText);
    textView.setText("Your Session has been expired!");
    toast = new Toast(this);
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(layout);

  }

  public class AccountAdapter extends BaseAdapter
  {
    /**
     * Holds a reference to the caller's list, so entries later appended to AppState.accounts show
     * up after the next notify or rebind.
     */
    List<StringPair> accounts;

    public AccountAdapter(Context context, List<StringPair> accs)
    {
      accounts = accs;
    }

    @Override
    public int getCount()
    {
      return accounts.size();
    }

    @Override
    public Object getItem(int position)
    {
      return accounts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // Row ids are simply positions, as the list has no stable keys.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View rowView = convertView;
      // Inflates a row and caches its views in the tag only when no recycled view is offered;
      // recycled rows reuse the cached holder.
      if (rowView == null)
      {
        rowView = inflater.inflate(R.layout.listitem_account, null);

        viewHolder = new AccountViewHolder();

        viewHolder.numberText = (TextView) rowView.findViewById(R.id.accNo);
        viewHolder.nameText = (TextView) rowView.findViewById(R.id.accName);
        viewHolder.checkIcon = (ImageView) rowView.findViewById(R.id.check);

        rowView.setTag(viewHolder);
      }
      else
      {
        viewHolder = (AccountViewHolder) rowView.getTag();
      }

      // Account numbers are compared case-insensitively; INVISIBLE rather than GONE keeps every
      // row the same width.
      if (accounts.get(position).getFirst()
          .equalsIgnoreCase(AppState.preferredAccountNo))
      {
        viewHolder.checkIcon.setVisibility(View.VISIBLE);
      }
      else
      {
        viewHolder.checkIcon.setVisibility(View.INVISIBLE);
      }

      viewHolder.numberText.setText(accounts.get(position).getFirst());
      viewHolder.nameText.setText(accounts.get(position).getSecond());

      return rowView;
    }
  }

  private class AccountViewHolder
  {
    TextView numberText;
    TextView nameText;
    ImageView checkIcon;
  }

  private class LoadAccountsTask extends AsyncTask<Void, Void, Void>
  {

    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);

      if (progressDialog != null)
      {
        if (progressDialog.isShowing())
        {
          progressDialog.dismiss();
        }
      }
      // Binds the adapter even after an error, so the list shows whatever accounts were appended
      // before the failure, possibly none.
      adapter = new AccountAdapter(getApplicationContext(), AppState.accounts);
      setListAdapter(adapter);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      if (progressDialog != null)
      {
        progressDialog = null;
      }
      progressDialog = new ProgressDialog(SetPreferredAccountActivity.this);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("Loading Accounts!");
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params)
    {

      Thread.currentThread().setName("Loading All Account");

      new HttpHelper();
      try
      {

        String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
        String user = URLEncoder.encode(AppState.userId, "UTF-8");
        String fromActivity=URLEncoder.encode("SetPreferredAccount","UTF-8");
        String getAccountResponse = HttpHelper
            .fetch(AppConfig.baseUrl +"GetAccount?"+"FromActivity="+ fromActivity+"&userid="
                + user + "&SESSION_ID=" + sessionId+"&account=android");

        // An "ENDUP" reply skips parsing, leaving the list empty; the toast is posted to the UI
        // thread because this runs on a worker thread.
        if (getAccountResponse.contains("ENDUP"))
        {
          runOnUiThread(() -> toast.show());
          return null;
        }

        // Expects an array of objects with "account" and "name". If the third of three lacks
        // "name", the first two stay in AppState.accounts and the error toast appears.
        JSONArray array = new JSONArray(getAccountResponse);
        for (int i = 0; i < array.length(); i++)
        {
          JSONObject json = array.getJSONObject(i);
          StringPair pair = new StringPair();
          pair.setFirst(json.getString("account"));
          pair.setSecond(json.getString("name"));
          // Appends to the shared list rather than replacing it; it is only reached when onStart
          // found the list empty.
          AppState.accounts.add(pair);
        }
      }
      catch (JSONException e)
      {
        SessionUtils.logException(e);
        runOnUiThread(() -> Toast.makeText(SetPreferredAccountActivity.this, "Error in loading accounts!", Toast.LENGTH_LONG).show());
      }
      catch (Exception e)
      {
    	  SessionUtils.logException(e);
    	  // Any other failure, such as a network error, gets the same logging and toast as a parse
    	  // error.
    	  runOnUiThread(() -> Toast.makeText(SetPreferredAccountActivity.this, "Error in loading accounts!", Toast.LENGTH_LONG).show());
      }
      return null;
    }

  }
}
