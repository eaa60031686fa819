/*
 * Shows a vehicle's plate number and two buttons that each send an engine-cut request for its
 * device. The imei and plate_no arguments and a MySession are read in onCreate, before
 * onCreateView uses them. Each tap clears the reply text and starts a new EngineCutTask with the
 * session's username and password, the imei and a state flag. The task shows a progress dialog,
 * posts to the engine-cut endpoint off the main thread, then writes the server's message plus a
 * fixed sentence into tv_resp, in blue when code is 1 and red otherwise.
 */
package com.quaririo.tracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that sends engine-cut commands for a single vehicle.
 */
public class EngineCutFragment extends Fragment {

    private MySession mMySession;

    private static final String ARG_IMEI = "imei";
    private static final String ARG_PLATE_NO = "plate_no";

    /**
     * Both stay null when the fragment has no arguments.
     */
    private String mImei;
    private String mPlateNo;

    /**
     * Shared with EngineCutTask, whose onPostExecute writes the reply here on the main thread.
     */
    TextView tv_resp;
    private View mLoginFormView;

    public EngineCutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mImei = getArguments().getString(ARG_IMEI);
            mPlateNo = getArguments().getString(ARG_PLATE_NO);
        }
        mMySession = new MySession(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_engine_cut, container, false);

        // plate-no
        TextView tv_plate_no = root.findViewById(R.id.tv_plate_no);
        tv_plate_no.setText(mPlateNo);

        Button vEngineCut = root.findViewById(R.id.btn_engine_cut0);
        Button vUnlockEngineCut = root.findViewById(R.id.btn_engine_cut1);

        tv_resp = root.findViewById(R.id.tv_resp);

        // This button builds the task with state true, which posts "1" and appends the engine-cut
        // sentence.
        vUnlockEngineCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so an earlier reply does not stay on screen during the new
                // request.
                tv_resp.setText("");
                // A new task on each tap, since one AsyncTask instance may be executed only once.
                EngineCutTask mEngineCutTask = new EngineCutTask(mMySession.getUsername(), mMySession.getPassword(), mImei, true, getContext());
                mEngineCutTask.execute();
            }
        });

        vEngineCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_resp.setText("");
                // State false posts "0" and appends the cancel sentence.
                EngineCutTask mEngineCutTask = new EngineCutTask(mMySession.getUsername(), mMySession.getPassword(), mImei, false, getContext());
                mEngineCutTask.execute();


            }
        });

        return root;
    }


    /**
     * Sends the engine-cut state for the device to the server and shows the reply.
     */
    private class EngineCutTask extends AsyncTask<String, String, JSONObject> {

        private final String mUsername;
        private final String mPassword;
        private final String mIMEI;
        private final Boolean mState;
        private ProgressDialog dialog;

        /**
         * Leaves dialog null; only the five-argument form, the one the buttons use, creates the
         * dialog that onPreExecute and onPostExecute call.
         */
        EngineCutTask(String username, String password, String imei, Boolean state) {
            mUsername = username;
            mPassword = password;
            mIMEI = imei;
            mState = state;
        }
        EngineCutTask(String username, String password, String imei, Boolean state, Context activity) {
            mUsername = username;
            mPassword = password;
            mIMEI = imei;
            mState = state;
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            // Resources are read through the fragment, so it must still be attached when the task
            // runs.
            String url = getResources().getString(R.string.api_domain) + "/mobile/engine-cut/";
            JSONObject postParams = new JSONObject();
            // Starts empty, so a JSONException or an interrupt returns an object with no "message"
            // or "code", which onPostExecute shows as a failure.
            JSONObject jResp = new JSONObject();

            try {
                postParams.put("imei", mIMEI);
                // The Boolean flag is unboxed here and sent as the text "1" for true and "0" for
                // false.
                if (mState)
                    postParams.put("state", "1");
                else
                    postParams.put("state", "0");

                jResp = RestClient.post(url, mUsername, mPassword, postParams);

                // Holds 200 ms after the reply, so the progress dialog stays up at least that long
                // past the request.
                Thread.sleep(200);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return jResp;
        }

        @Override
        protected void onPostExecute(final JSONObject jResp) {
            try {
                // A missing "message" reads as empty and a missing "code" as 0, so a reply without
                // them, like the empty object of a failed request, shows in red as a failure.
                String msg = jResp.optString("message");
                int code = jResp.optInt("code");

                if (code == 1)
                    tv_resp.setTextColor(Color.BLUE);
                else
                    tv_resp.setTextColor(Color.RED);

                String formatStr;
                if (mState)
                    formatStr = " engine-cut command ws sent";
                else
                    formatStr = " cancel engine-cut command was sent";

                // For example, message "OK" with state true reads "OK engine-cut command ws sent".
                msg += formatStr;
                tv_resp.setText(msg);
            } finally {
                // In finally, so the dialog closes even if updating the text throws.
                dialog.dismiss();
            }
        }

    }

}
