/*
 * Shows a pull-to-refresh list of notification messages fetched from a server with the credentials
 * in MySession. A NotificationTask posts the login and MainActivity.FCM_TOKEN to an endpoint off
 * the UI thread. Back on the UI thread it stops the refresh spinner, parses the JSON reply into the
 * messages list that the adapter shows and tells the adapter to redraw. Loads start when the
 * view is created, on a pull-to-refresh, and when messageReceiver gets a broadcast. onCreate must
 * run before onCreateView, because every load reads the session it builds.
 */
package com.quaririo.tracker;

import model.NotificationMessage;
import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {

    private int pageNumber = 1;
    private NotificationListener listener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private NotificationAdapter adapter;
    private MySession session;
    /**
     * Set only when a reply has a nonzero code; showResult parses it on the UI thread.
     */
    private JSONObject lastResponse = null;
    /**
     * The adapter is given this same list instance, so parseMessages refills it in place rather
     * than replacing it; a new list would not be seen by the adapter.
     */
    private List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
    BroadcastReceiver messageReceiver;

    /**
     * Turns the reply's messages array into NotificationMessage objects; a missing key or a wrong
     * type throws JSONException to fetchNotifications.
     */
    private void parseMessages(JSONObject response) throws JSONException {
        if (!isAdded()) {
            return;
        }
        // Clearing comes before the null check, so a null reply leaves the list empty, while a
        // detached fragment leaves it untouched.
        messages.clear();

        if (response == null) {
            return;
        }

        JSONArray data = response.getJSONArray("messages");

        // Order is kept: an array of three objects yields three messages in server order, each
        // needing all five string keys.
        for (int i = 0; i < data.length(); i++ ) {
            JSONObject m = data.getJSONObject(i);

            NotificationMessage message = new NotificationMessage();
            message.setImei(m.getString("imei"));
            message.setPlateNo(m.getString("plate_no"));
            message.setMsg(m.getString("msg"));
            message.setEventTime(m.getString("event_time"));
            message.setSendTime(m.getString("send_time"));
            messages.add(message);

        }
    }


    public NotificationFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a new task on each call, since an AsyncTask instance can execute only once.
     */
    void loadMessages() {
        NotificationTask task = new NotificationTask(session.getUsername(), session.getPassword());
        task.execute();
    }
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.menu_notification);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("com.quaririo.tracker.MyFirebaseMessagingService.onMessageReceived"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement NotificationListener; any other host makes attaching
        // throw.
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new MySession(this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);

        // Any broadcast delivered to this receiver reloads the list; the extra is only logged, and
        // failures are printed rather than rethrown.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String messageTitle = intent.getStringExtra("key");
                    Log.d("BroadcastReceiver", messageTitle);
                    loadMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessages();
            }
        });

        recyclerView = view.findViewById(R.id.list);
        adapter = new NotificationAdapter(getActivity(), messages, new NotificationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(NotificationMessage message) {

            }
        });

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });

        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        // With an empty stored login no first load is started; a pull or a broadcast can still
        // start one.
        if (!session.getUsername().equals("")) {
            NotificationTask task = new NotificationTask(session.getUsername(), session.getPassword());
            task.execute();
        }

        // The container's existing child views are removed before this view is returned.
        container.removeAllViews();

        return view;
    }

    public interface NotificationListener {
    }

    /**
     * Runs one fetch per instance: doInBackground fetches, then onPostExecute parses and updates
     * the view.
     */
    public class NotificationTask extends AsyncTask<Void, Void, Integer> {

        private String lastError = "";
        private String endpoint = getResources().getString(R.string.api_domain) + "/mobile/android/notification";
        private String login = getResources().getString(R.string.api_user);
        private String password;

        /**
         * Returns the reply's msg_count, or 0 when the code is 0, on a JSON error or on an
         * interrupt. For example, code 1 with msg_count 5 returns 5. Code 0 only logs msg and
         * leaves lastResponse as it was.
         */
        protected Integer fetchNotifications(Void... params) {
            try {
                ContentValues data = new ContentValues();
                data.put("login", login);
                data.put("token", MainActivity.FCM_TOKEN);
                Log.d("MessageTask login", data.get("login").toString());

                JSONObject response = RestClient.get(endpoint, login, password, data);

                Log.d("MessageTask", response.toString());

                // Waits half a second before the code is read; an interrupt during the wait
                // returns 0 with nothing parsed.
                Thread.sleep(500);

                if (response.getInt("code") == 0) {
                    Log.d("MessageTask", response.getString("msg"));
                    return 0;
                }

                lastResponse = response;
                return response.getInt("msg_count");
            } catch (InterruptedException e) {
                return 0;
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Always stops the spinner. While the fragment is attached it refills the list from the
         * last reply with a nonzero code, here on the UI thread, and redraws whatever the count.
         */
        protected void showResult(Integer result) {

            refreshLayout.setRefreshing(false);
            if (lastResponse != null && isAdded()) {

                try {
                    parseMessages(lastResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The passed login replaces the value the login field was given at construction.
         */
        NotificationTask(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchNotifications(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }
    }
}
