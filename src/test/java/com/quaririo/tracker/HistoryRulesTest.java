/*
 * Tests the rules of the history screens in isolation. Row icons in HistoryAdapter and marker
 * icons in HistoryMapsActivity are pinned for GPS status, parking, motion and voltage cases. The
 * tests also check how HistoryTask rewrites its dates and which window of points OpenMap sends to
 * the map. Private members are reached by reflection, and the map activity is only built, not set
 * up.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import com.quaririo.tracker.share.MySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Rules of the history screens: the icons of HistoryAdapter and HistoryMapsActivity, HistoryTask's dates. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    @Test
    public void listIconByGpsMotionVoltageAndParking() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<HistoryData> rows = new ArrayList<>();
        rows.add(point("V", "1", 40, 23, 0, 0));       // GPS "V" wins over moving
        rows.add(point("A", "1", 40, 23, 0, 0));       // moving at 23 degrees
        rows.add(point("A", "1", 0, 23, 12.6, 12.6));  // idle, ext_power <= engine_volt
        rows.add(point("A", "1", 0, 23, 12.6, 12.7));  // idle, ext_power > engine_volt
        rows.add(point("A", "0", 0, 23, 12.6, 12.6));  // parked
        // The null listener is never used because no row is clicked.
        HistoryAdapter adapter = new HistoryAdapter(main, rows, null);
        int[] expected = {R.drawable.gpsv, R.drawable.green_en, R.drawable.acc_on, R.drawable.yellow_n, R.drawable.red_park};
        FrameLayout parent = new FrameLayout(main);
        for (int i = 0; i < expected.length; i++) {
            // createViewHolder and bindViewHolder are RecyclerView's public wrappers around the
            // adapter's own methods, so rows bind without a laid-out RecyclerView.
            HistoryAdapter.MyViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, i);
            // getCreatedFromResId tells which drawable resource the image was inflated from.
            assertEquals("row " + i, expected[i], shadowOf(holder.img_state.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Sets only the fields these rules vary; all other HistoryData fields keep their defaults.
     */
    private static HistoryData point(String gps, String state, int speed, int heading, double engineVolt, double extPower) {
        HistoryData d = new HistoryData();
        d.setGps_status(gps);
        d.setState(state);
        d.setSpeed(speed);
        d.setHeading(heading);
        d.setEngine_volt(engineVolt);
        d.setExt_power(extPower);
        return d;
    }

    @Test
    public void mapMarkerIconByGpsMotionVoltageAndParking() throws Exception {
        // onCreate is not run, because the icon method needs no view or map.
        HistoryMapsActivity maps = Robolectric.buildActivity(HistoryMapsActivity.class).get();
        // getMarkerIconId is private, and the parameter types must match exactly, including the
        // boxed Double voltages.
        Method icon = HistoryMapsActivity.class.getDeclaredMethod("getMarkerIconId",
                String.class, int.class, int.class, String.class, Double.class, Double.class);
        icon.setAccessible(true);
        // arguments: state, speed, heading, gps_status, engine_volt, ext_power
        assertEquals(R.drawable.gpsv, icon.invoke(maps, "1", 40, 338, "V", 12.0, 12.0));
        assertEquals(R.drawable.green_n, icon.invoke(maps, "1", 40, 338, "A", 12.0, 12.0));
        // With the engine idle, ext_power 11.0 below engine_volt 12.0 gives acc_on, and the next
        // line shows that equal values give the yellow heading icon.
        assertEquals(R.drawable.acc_on, icon.invoke(maps, "1", 0, 135, "A", 12.0, 11.0));
        assertEquals(R.drawable.yellow_es, icon.invoke(maps, "1", 0, 135, "A", 12.0, 12.0));
        // State "0" gives the parking icon even at speed 40.
        assertEquals(R.drawable.red_park, icon.invoke(maps, "0", 40, 135, "A", 12.0, 11.0));
    }

    @Test
    public void historyTaskReordersDayMonthYear() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryListFragment list = HistoryListFragment.newInstance("358000000000011", "ABC-1234",
                "01/12/2026", "00:00", "02/12/2026", "23:59");
        // commitNow attaches the fragment at once, before list.new builds HistoryTask, which is an
        // inner class bound to this fragment.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, list).commitNow();
        HistoryListFragment.HistoryTask task = list.new HistoryTask("demo", "demo1234", "358000000000011",
                "01/12/2026", "1/2/26", "08:00", "09:00");
        // A day/month/year date with full fields comes out as year-month-day, while the short form
        // in mDate2 is left as given.
        assertEquals("2026-12-01", field(task, "mDate1"));
        assertEquals("1/2/26", field(task, "mDate2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapGetsThe1500PointsAroundTheTappedRow() throws Exception {
        // Credentials are stored before MainActivity is built, so it starts signed in.
        MySession session = new MySession(RuntimeEnvironment.getApplication());
        session.setUsername("demo");
        session.setPassword("demo1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryListFragment list = HistoryListFragment.newInstance("358000000000011", "ABC-1234",
                "01/12/2026", "00:00", "01/12/2026", "23:59");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, list).commitNow();
        List<HistoryData> rows = (List<HistoryData>) field(list, "historyDataList");
        // Fills 3000 rows whose gpsdata_id equals their index, from 0 to 2999.
        for (int i = 0; i < 3000; i++) {
            HistoryData row = point("A", "1", 0, 0, 0, 0);
            row.setGpsdata_id(i);
            rows.add(row);
        }
        Method open = HistoryListFragment.class.getDeclaredMethod("OpenMap",
                int.class, int.class, String.class, Double.class, Double.class, String.class);
        open.setAccessible(true);
        // Opening the map at row 1500 is expected to send 1500 points starting at id 750, that is,
        // ids 750 to 2249, with the tapped row in the middle.
        open.invoke(list, 1500, 1500, "ABC-1234", 13.7, 100.5, "");
        List<HistoryDataMap> sent = (List<HistoryDataMap>) shadowOf(main).getNextStartedActivity().getSerializableExtra("data");
        assertEquals(1500, sent.size());
        assertEquals(750, sent.get(0).getGpsdata_id());
    }

    /**
     * getDeclaredField looks only at the owner's own class, so fields inherited from a superclass
     * are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
