/*
 * Launches MainActivity in Robolectric and checks what the screen stores in the MyPrefs file and
 * what it restores from it. Every launch goes through launch(), which idles the main looper so
 * that work Android posts instead of running at once is done before any assertion. Checkboxes,
 * spinners and the detection toggle each write one key, and a fresh launch shows the stored value
 * again. The toggle also starts or stops CallDetectService.
 */
package com.zalvedex.callername.sms.textreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void firstLaunchWritesDefaults() {
		launch();
		Map<String, String> expected = new HashMap<>();
		expected.put("click", "on");
		expected.put("call", "callname");
		expected.put("rptcall", "callrpt");
		expected.put("check", "checked");
		expected.put("msg", "messagechk");
		expected.put("head", "headchk");
		expected.put("spinnerSelection", "0");
		expected.put("delaySelection", "0");
		expected.put("ttsspeed", "0");
		expected.put("oneKey", "one");
		// Whole-map equality, so the first launch writes exactly these ten keys, all as strings,
		// and nothing else.
		assertEquals(expected, prefs.getAll());
	}

	@Test
	public void checkboxesStoreTheirMarkersAndAreRestored() {
		// Parallel arrays: index i gives one box, its key, and its off and on markers.
		int[] ids = { R.id.callname, R.id.callrpt, R.id.checkBox1, R.id.messagebody, R.id.headphone };
		String[] keys = { "call", "rptcall", "check", "msg", "head" };
		String[] off = { "notcallname", "notcallrpt", "unchecked", "messageunchk", "headunchk" };
		String[] on = { "callname", "callrpt", "checked", "messagechk", "headchk" };
		MainActivity activity = launch();
		for (int i = 0; i < ids.length; i++) {
			((CheckBox) activity.findViewById(ids[i])).performClick();
			assertEquals(off[i], prefs.getString(keys[i], null));
		}
		// A fresh activity reads the file, so each box comes back unchecked; a click then stores
		// its on marker.
		activity = launch();
		for (int i = 0; i < ids.length; i++) {
			CheckBox box = activity.findViewById(ids[i]);
			assertFalse(keys[i], box.isChecked());
			box.performClick();
			assertEquals(on[i], prefs.getString(keys[i], null));
		}
		activity = launch();
		for (int id : ids) {
			assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
		}
	}

	@Test
	public void spinnersStoreTheirPositionsAndAreRestored() {
		MainActivity activity = launch();
		((Spinner) activity.findViewById(R.id.spinner)).setSelection(4);
		((Spinner) activity.findViewById(R.id.delay)).setSelection(2);
		((Spinner) activity.findViewById(R.id.ttsspeed)).setSelection(2);
		// Spinner selections reach their listener through the looper, so the positions are stored
		// only after idling.
		ShadowLooper.idleMainLooper();
		assertEquals("4", prefs.getString("spinnerSelection", null));
		assertEquals("2", prefs.getString("delaySelection", null));
		assertEquals("2", prefs.getString("ttsspeed", null));

		activity = launch();
		// Position 4 of the languages is Spanish, position 2 of the delays is "Ten Sec" (10000 ms
		// in DetectionTest), and position 2 of the speeds is "Fast".
		assertEquals("Spanish", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals("Ten Sec", ((Spinner) activity.findViewById(R.id.delay)).getSelectedItem());
		assertEquals("Fast", ((Spinner) activity.findViewById(R.id.ttsspeed)).getSelectedItem());
	}

	private ImageView toggle() {
		return launch().findViewById(R.id.buttonDetectToggle);
	}

	private void assertShows(int picture, ImageView toggle) {
		// Compares the resource id the toggle's current drawable was created from.
		assertEquals(picture, shadowOf(toggle.getDrawable()).getCreatedFromResId());
	}

	private void assertIsTheService(Intent intent) {
		assertEquals(CallDetectService.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void toggleFlipsStoresAndIsRestoredWithTheService() {
		// The default "on" shows the on picture and starts the service at launch; a click stores
		// "off" and stops it.
		ImageView toggle = toggle();
		assertShows(R.drawable.on, toggle);
		assertIsTheService(shadowOf(app).getNextStartedService());
		toggle.performClick();
		assertShows(R.drawable.off, toggle);
		assertEquals("off", prefs.getString("click", null));
		assertIsTheService(shadowOf(app).getNextStoppedService());

		// A launch with "off" stored shows the off picture and asks again for the service to stop.
		toggle = toggle();
		assertShows(R.drawable.off, toggle);
		assertIsTheService(shadowOf(app).getNextStoppedService());
		toggle.performClick();
		assertShows(R.drawable.on, toggle);
		assertEquals("on", prefs.getString("click", null));
		assertIsTheService(shadowOf(app).getNextStartedService());

		// A launch after switching back on shows the on picture and starts the service again.
		assertShows(R.drawable.on, toggle());
		assertIsTheService(shadowOf(app).getNextStartedService());
	}
}
