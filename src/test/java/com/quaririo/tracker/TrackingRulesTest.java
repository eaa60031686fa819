/*
 * Checks three rules of the tracking list with no server involved. The first two tests call
 * TrackingFragment's private parseResult through reflection on hand-written location JSON, then
 * read the private trackingDataList it fills. The search test types into the fragment's search box
 * and reads the only remaining row. The icon test builds TrackingAdapter directly on made-up rows
 * and checks which drawable each row's status image is created from.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.quaririo.tracker.share.MySession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Rules of the tracking list: parseResult, the status icon of TrackingAdapter and its search filter. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    /**
     * Set by parse(), so the search test can reach the fragment's views after parsing.
     */
    private TrackingFragment fragment;

    /** Shows a TrackingFragment in MainActivity and runs its parseResult on the given locations. */
    @SuppressWarnings("unchecked")
    private List<TrackingData> parse(String locations) throws Exception {
        // Building MainActivity first gives the fragment a host. commitNow adds the fragment at
        // once, so its view exists before parseResult runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = new TrackingFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, fragment).commitNow();
        // parseResult is private, so it is looked up and opened through reflection.
        Method parse = TrackingFragment.class.getDeclaredMethod("parseResult", JSONObject.class);
        parse.setAccessible(true);
        // The rows are wrapped as {"locations": [...]}. The Android JSON parser accepts the tests'
        // unquoted keys and single-quoted strings.
        parse.invoke(fragment, new JSONObject("{\"locations\":" + locations + "}"));
        // The parsed rows are read back from the private trackingDataList field.
        Field list = TrackingFragment.class.getDeclaredField("trackingDataList");
        list.setAccessible(true);
        return (List<TrackingData>) list.get(fragment);
    }

    @Test
    public void jsonNullsLeaveFieldsEmpty() throws Exception {
        // The first row has a null data_date. Its state '1', speed 9 and address 'A' are not kept,
        // leaving state and address empty and speed 0. The second row is dated, and its JSON nulls
        // come out as empty strings, not "null".
        List<TrackingData> rows = parse("[{imei:'111',plate_no:'P-1',data_date:null,state:'1',speed:9,address:'A'},"
                + "{imei:'222',plate_no:'P-2',data_date:'2026-12-01 08:00:00',state:'1',speed:5,"
                + "fuel_left:null,temperature:null,address:null,track3:null,track1:null}]");
        TrackingData undated = rows.get(0);
        assertEquals("1 111 P-1", undated.getNo() + " " + undated.getImei() + " " + undated.getPlate_no());
        assertEquals("|0|", undated.getState() + "|" + undated.getSpeed() + "|" + undated.getAddress());
        TrackingData dated = rows.get(1);
        assertEquals("1 5", dated.getState() + " " + dated.getSpeed());
        assertEquals("||||", dated.getFuel_left() + "|" + dated.getTemp() + "|" + dated.getAddress()
                + "|" + dated.getTrack3() + "|" + dated.getTrack1());
    }

    @Test
    public void track1SegmentsJoinWithSpaces() throws Exception {
        // The asserts fix the track1 cleanup: '^ABC$^DEF$' becomes "ABC DEF", and 'ABC$XY?'
        // becomes "ABC XY".
        List<TrackingData> rows = parse("[{data_date:'d',track1:'^ABC$^DEF$'},{data_date:'d',track1:'ABC$XY?'}]");
        assertEquals("ABC DEF", rows.get(0).getTrack1());
        assertEquals("ABC XY", rows.get(1).getTrack1());
    }

    @Test
    public void searchFiltersByPlateOrImeiAndEmptyRestores() throws Exception {
        parse("[{imei:'358000000000011',plate_no:'ABC-1234'},{imei:'358000000000029',plate_no:'KLM-5678'},"
                + "{imei:'358000000000037',plate_no:'XYZ-9012'}]");
        EditText search = fragment.getView().findViewById(R.id.editTextversion);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // The lowercase "abc" still finds ABC-1234, so plate matching ignores case.
        search.setText("abc");
        AppTestSupport.waitFor(() -> "ABC-1234".equals(onlyPlate(list)));
        // "0029" appears in no plate, only in the second IMEI, so this shows the search also
        // checks IMEIs.
        search.setText("0029");
        AppTestSupport.waitFor(() -> "KLM-5678".equals(onlyPlate(list)));
        search.setText("");
        // Clearing the text brings all three rows back. Each step waits, since the filtered list
        // may arrive after setText returns.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    /** The plate of the only row shown, or null when not exactly one row is shown. */
    private static String onlyPlate(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        if (adapter.getItemCount() != 1) return null;
        // A fresh holder is bound to position 0 instead of reading a laid-out child, so no layout
        // pass is needed.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        return ((TrackingAdapter.MyViewHolder) holder).tv_plate_no.getText().toString();
    }

    @Test
    public void statusIconByStaleGpsMotionVoltageAndParking() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<TrackingData> rows = new ArrayList<>();
        rows.add(row(31, "V", "1", 40, 0, 0));     // stale wins over GPS "V" and moving
        rows.add(row(30, "V", "1", 40, 0, 0));     // 30 minutes is not stale
        rows.add(row(0, "A", "1", 40, 12, 13));    // moving at 135 degrees
        rows.add(row(0, "A", "1", 0, 12.6, 12.6)); // idle, ext_power <= engine_volt
        rows.add(row(0, "A", "1", 0, 12.6, 12.7)); // idle, ext_power > engine_volt
        rows.add(row(0, "A", "0", 0, 12.6, 12.6)); // parked
        // A do-nothing item listener is enough, because only binding is checked.
        TrackingAdapter adapter = new TrackingAdapter(new MySession(main), main, rows, item -> { });
        // Expected icons follow the order of the rows above, one per row.
        int[] expected = {R.drawable.loss, R.drawable.gpsv, R.drawable.green_es, R.drawable.acc_on,
                R.drawable.yellow_n, R.drawable.red_park};
        FrameLayout parent = new FrameLayout(main);
        for (int i = 0; i < expected.length; i++) {
            TrackingAdapter.MyViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, i);
            // getCreatedFromResId shows which drawable resource the bound status image was made
            // from.
            assertEquals("row " + i, expected[i], shadowOf(holder.img_state.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Every row gets heading 135, so only the given minutes, GPS status, state, speed and voltages
     * differ between rows.
     */
    private static TrackingData row(int diffMinute, String gps, String state, int speed, double engineVolt, double extPower) {
        TrackingData d = new TrackingData();
        d.setDiff_minute(diffMinute);
        d.setGps_status(gps);
        d.setState(state);
        d.setSpeed(speed);
        d.setHeading(135);
        d.setEngine_volt(engineVolt);
        d.setExt_power(extPower);
        return d;
    }
}
