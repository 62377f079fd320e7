/*
 * Settings screen that shows ads and controls whether CallDetectService runs. It restores five
 * checkboxes, three spinners and an on/off toggle from the private "MyPrefs" preferences, seeding
 * any missing key on first run. It then writes each change straight back with a synchronous
 * commit. Every option is stored as a string: checkboxes as paired marker values and spinners as
 * decimal positions. The toggle's "on"/"off" value starts or stops the service at creation through
 * onoff() and on each tap through setDetectEnabled().
 */
package com.zalvedex.callername.sms.textreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemSelectedListener itself, but each spinner in onCreate is given its own
 * anonymous listener instead.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {
	private Activity act = this;
	/**
	 * Holds the last value written under the chk key, either cbxkeystring or "unchecked".
	 */
	String checkboox;
	SharedPreferences sharedpref;
	SharedPreferences sharedpreferences;
	/**
	 * Shared by every listener, each of which replaces it with a fresh editor before writing, so
	 * no edit is left pending between callbacks.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences.Editor pe;
	/**
	 * Name of the preference file; the constants below are keys within it, except cbxkeystring.
	 */
	public static final String MyPREFERENCES = "MyPrefs";
	public static final String chk = "check";
	public static final String msg = "msg";
	public static final String head = "head";
	/**
	 * Not a key but the value stored under chk while the sender box is ticked; unticking stores
	 * "unchecked" instead.
	 */
	public static final String cbxkeystring = "checked";
	/**
	 * Key for the detection toggle, holding "on" or "off"; onoff() treats any value other than
	 * "on", including an empty one, as off.
	 */
	public static final String click = "click";
	/**
	 * Key overwritten with "one" on every onCreate, whatever it held before.
	 */
	public static final String ringone = "oneKey";
	Spinner spinner;
	Spinner delay;
	Spinner ttsspeed;
	CheckBox callname;
	CheckBox sender;
	CheckBox messagebody;
	CheckBox headphone;
	CheckBox repeat;
	String n1;
	String clicked;
	String repeatcall;
	String message;
	String headph;
	String callername;
	private ImageView buttonToggleDetect;
	private ImageView share;
	private ImageView rateus;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		final String publisherId = "YOUR_HEYZAP_PUBLISHER_ID"; 
		// The ad SDK is started with the publisher id before its interstitial is displayed on the
		// next line.
		HeyzapAds.start(publisherId, this);
		InterstitialAd.display(this);
		// heyzap advertise show the start of the application
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// google banner advertise

		spinner = (Spinner) findViewById(R.id.spinner);
		delay = (Spinner) findViewById(R.id.delay);
		ttsspeed = (Spinner) findViewById(R.id.ttsspeed);
		sender = (CheckBox) findViewById(R.id.checkBox1);
		messagebody = (CheckBox) findViewById(R.id.messagebody);
		headphone = (CheckBox) findViewById(R.id.headphone);
		callname = (CheckBox) findViewById(R.id.callname);
		repeat = (CheckBox) findViewById(R.id.callrpt);

		// MODE_PRIVATE limits the file to this app; every read and write below goes through this
		// one instance.
		sharedpref = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		

		buttonToggleDetect = (ImageView) this
				.findViewById(R.id.buttonDetectToggle);
		// An existing toggle state restores the icon and starts or stops the service to match. On
		// a first run "on" is written, shown and started.
		if (sharedpref.contains(click)) {
			clicked = sharedpref.getString(click, "");
			if (clicked.equals("on")) {

				
				buttonToggleDetect.setImageResource(R.drawable.on);
			} else {
				
				buttonToggleDetect.setImageResource(R.drawable.off);
			}
			// onoff() dereferences clicked, so it is called only after clicked is set.
			onoff();
		} else {
			String clk = "on";
			editor = sharedpref.edit();
			editor.putString(click, clk);
			editor.commit();
			clicked = clk;
			buttonToggleDetect.setImageResource(R.drawable.on);
			onoff();
		}

		// Only the exact value "callname" ticks the box, and any other stored value unticks it. On
		// first run only the preference is seeded, and the box keeps whatever state the layout
		// gives it.
		if (sharedpref.contains("call")) {
			
			String spvalue = sharedpref.getString("call", "");
			if (spvalue.equals("callname"))
				callname.setChecked(true);
			else {
				callname.setChecked(false);
			}
		} else {
			
			editor = sharedpref.edit();
			editor.putString("call", "callname");
			editor.commit();
		}
		if (sharedpref.contains("rptcall")) {
			
			String rptvalue = sharedpref.getString("rptcall", "");
			if (rptvalue.equals("callrpt"))
				repeat.setChecked(true);
			else {
				repeat.setChecked(false);
			}
		} else {
			
			editor = sharedpref.edit();
			editor.putString("rptcall", "callrpt");
			editor.commit();
		}

		if (sharedpref.contains(chk)) {
			String chkbox = sharedpref.getString(chk, "");
			if (chkbox.equals(cbxkeystring))
				sender.setChecked(true);
			else
				sender.setChecked(false);
		} else {
			checkboox = cbxkeystring;
			editor = sharedpref.edit();
			editor.putString(chk, checkboox);
			editor.commit();
		}

		if (sharedpref.contains(msg)) {
			String messagebox = sharedpref.getString(msg, "");
			if (messagebox.equals("messagechk"))
				messagebody.setChecked(true);
			else
				messagebody.setChecked(false);
		} else {
			message = "messagechk";
			editor = sharedpref.edit();
			editor.putString(msg, message);
			editor.commit();
		}

		if (sharedpref.contains(head)) {
			String headbox = sharedpref.getString(head, "");
			if (headbox.equals("headchk"))
				headphone.setChecked(true);
			else
				headphone.setChecked(false);
		} else {
			headph = "headchk";
			editor = sharedpref.edit();
			editor.putString(head, headph);
			editor.commit();
		}
		// Listeners are attached only after the restore steps above, so the setChecked calls there
		// do not fire them and cause extra commits.
		repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Reading isChecked() here gives the same answer as the isChecked parameter, since
				// the listener runs after the state change.
				if (repeat.isChecked()) {
					editor = sharedpref.edit();
					editor.putString("rptcall", "callrpt");
					editor.commit();

				} else {
					editor = sharedpref.edit();
					editor.putString("rptcall", "notcallrpt");
					editor.commit();
				}

			}
		});
		callname.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (callname.isChecked()) {
					editor = sharedpref.edit();
					editor.putString("call", "callname");
					editor.commit();

				} else {
					editor = sharedpref.edit();
					editor.putString("call", "notcallname");
					editor.commit();
				}
			}
		});

		sender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (sender.isChecked()) {

					checkboox = "checked";
					editor = sharedpref.edit();
					editor.putString(chk, checkboox);
					editor.commit();

				} else {

					checkboox = "unchecked";
					editor = sharedpref.edit();
					editor.putString(chk, checkboox);
					editor.commit();
				}

			}
		});

		messagebody.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (messagebody.isChecked()) {
					message = "messagechk";
					editor = sharedpref.edit();
					editor.putString(msg, message);
					editor.commit();

				} else {
					message = "messageunchk";
					editor = sharedpref.edit();
					editor.putString(msg, message);
					editor.commit();
				}
			}
		});

		headphone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (headphone.isChecked()) {
					headph = "headchk";
					editor = sharedpref.edit();
					editor.putString(head, headph);
					editor.commit();

				} else {
					headph = "headunchk";
					editor = sharedpref.edit();
					editor.putString(head, headph);
					editor.commit();
				}
			}
		});

		// Spinner Drop down elements
		List<String> categories = new ArrayList<String>();
		// The order of each list fixes the positions that get stored. For example, delay position
		// 2 is "Ten Sec" and is saved as "2".
		List<String> categories1 = new ArrayList<String>();
		List<String> categories2 = new ArrayList<String>();
		categories.add("English(US)");
		categories.add("French");
		categories.add("German");
		categories.add("Italian");
		categories.add("Spanish");
		categories2.add("One Sec");
		categories2.add("Five Sec");
		categories2.add("Ten Sec");
		categories2.add("Fifteen Sec");
		categories2.add("Twenty Sec");
		categories1.add("Slow");
		categories1.add("Normal");
		categories1.add("Fast");
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, categories);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, categories1);
		dataAdapter1
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, categories2);
		dataAdapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);
		ttsspeed.setAdapter(dataAdapter1);
		delay.setAdapter(dataAdapter2);

		// This write runs unconditionally on every creation of the screen, not only on first run.
		n1 = "one";
		editor = sharedpref.edit();
		editor.putString(ringone, n1);
		editor.commit();

		if (sharedpref.contains("spinnerSelection")) {
			
			// Parsing succeeds because this key is only ever written as "0" or via String.valueOf
			// of a position; a non-numeric value would throw NumberFormatException here.
			int stored = Integer.parseInt(sharedpref.getString(
					"spinnerSelection", ""));
			spinner.setSelection(stored);

		} else {
			
			editor = sharedpref.edit();
			editor.putString("spinnerSelection", "0");
			editor.commit();
			// First run stores and selects position 0, which is "English(US)"; the delay and speed
			// defaults below likewise select "One Sec" and "Slow".
			spinner.setSelection(0);
		}
		if (sharedpref.contains("delaySelection")) {
			
			int stored = Integer.parseInt(sharedpref.getString("delaySelection",
					""));
			delay.setSelection(stored);

		} else {
			
			editor = sharedpref.edit();
			editor.putString("delaySelection", "0");
			editor.commit();
			delay.setSelection(0);
		}
		if (sharedpref.contains("ttsspeed")) {
			
			int stored = Integer.parseInt(sharedpref.getString("ttsspeed", ""));
			ttsspeed.setSelection(stored);

		} else {
			
			editor = sharedpref.edit();
			editor.putString("ttsspeed", "0");
			editor.commit();
			ttsspeed.setSelection(0);
		}
		// Each tap flips the stored toggle; the icon, the preference and the service state change
		// together in setDetectEnabled().
		buttonToggleDetect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDetectEnabled();
			}
		});
		delay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the spinner's own current position as a decimal string, the same format
				// the restore code parses.
				int position1 = delay.getSelectedItemPosition();
				editor = sharedpref.edit();
				editor.putString("delaySelection", String.valueOf(position1));
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int position1 = spinner.getSelectedItemPosition();
				editor = sharedpref.edit();
				editor.putString("spinnerSelection", String.valueOf(position1));
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ttsspeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int position1 = ttsspeed.getSelectedItemPosition();
				editor = sharedpref.edit();
				editor.putString("ttsspeed", String.valueOf(position1));
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Starts the service only when clicked is exactly "on", and stops it for any other value. It
	 * is called from onCreate so the running state follows the saved toggle each time the screen
	 * opens.
	 */
	public void onoff() {
		Intent intent = new Intent(this, CallDetectService.class);
		if (clicked.equals("on")) {
			startService(intent);
		} else {
			stopService(intent);
		}
	}

	private void setDetectEnabled() {
		// Rereads the saved value rather than trusting the field, so the flip is based on what is
		// actually stored. A missing key reads as "", which falls to the else branch and turns
		// detection on.
		clicked = sharedpref.getString(click, "");
		Intent intent = new Intent(this, CallDetectService.class);

		// Example: if the stored value is "on", the icon switches to off, "off" is committed and
		// the service is stopped; if it is "off", the reverse happens.
		if (clicked.equals("on")) {

			buttonToggleDetect.setImageResource(R.drawable.off);
			String clk = "off";
			editor = sharedpref.edit();
			editor.putString(click, clk);
			editor.commit();
			stopService(intent);
		} else {
			buttonToggleDetect.setImageResource(R.drawable.on);
			String clk = "on";
			editor = sharedpref.edit();
			editor.putString(click, clk);
			editor.commit();
			startService(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Branches on the id of the view passed in; only R.id.spinner saves anything, using the
		// same key and format as the spinner's anonymous listener.
		switch (view.getId()) {
		case R.id.spinner:
			int position1 = spinner.getSelectedItemPosition();
			editor = sharedpref.edit();
			editor.putString("spinnerSelection", String.valueOf(position1));
			editor.commit();
			break;

		default:

			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onBackPressed() {
		// Only delegates to the default back handling, which finishes the activity without
		// touching any preference or service.
		super.onBackPressed();
	}

}
