/*
 * Drives the real screen and detection service inside Robolectric and checks what the
 * text-to-speech engine is asked to say. Each test first runs startDetection, which launches
 * MainActivity twice, stores settings in between and builds the service from the intent the screen
 * started. Calls then come through the shadow TelephonyManager, and SMS arrive as SMS_RECEIVED
 * broadcasts carrying PDUs built by pdu(). Time moves only when the main looper is idled, so
 * delays and repeats are checked to the millisecond, and results are read from the spoken-text
 * list of the last engine created.
 */
package com.zalvedex.callername.sms.textreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen with detection on, then calls and SMS from the host, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preference file the screen writes; tests change settings here between events, and
	 * the next event already follows them.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	/**
	 * Set by startDetection; destroying it ends all listening, as serviceListensOnlyWhileItRuns
	 * checks.
	 */
	private ServiceController<CallDetectService> service;
	private TextToSpeech tts;

	/** The host's contacts: they know 5550100 as Alice. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Built from the caller's projection, so the one-value row below fits only a
			// single-column projection, since MatrixCursor rejects a row of another length. Any
			// other number yields an empty cursor, and the tests then expect the number itself to
			// be spoken.
			MatrixCursor cursor = new MatrixCursor(projection);
			// The lookup URI ends in the number, so only the exact digits 5550100 match, with no
			// normalising.
			if (uri.getLastPathSegment().equals("5550100")) {
				cursor.addRow(new Object[] { "Alice" });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining members do nothing, as the tests only query.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Registers the provider under the contacts authority so that contact lookups made by the
		// code under test reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
		// Sticky, so a receiver registered later still gets it on registration: every test starts
		// with headphones unplugged.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
	}

	/** A first launch, the settings as the screen stores them, then a launch that starts detection. */
	private void startDetection(String... settings) {
		// The first launch writes the default settings, so the chosen ones are stored only
		// afterwards, on top of those defaults.
		Robolectric.buildActivity(MainActivity.class).setup();
		store(settings);
		Robolectric.buildActivity(MainActivity.class).setup();
		// create() runs only onCreate, which is where the helper starts listening; the intent
		// comes from the application's queue of started services.
		service = Robolectric.buildService(CallDetectService.class, shadowOf(app).getNextStartedService()).create();
		// The engine made during creation; spoken() and the rate and language checks all read this
		// one instance.
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Runs the tasks posted so far, before any test event.
		ShadowLooper.idleMainLooper();
	}

	private void store(String... settings) {
		SharedPreferences.Editor editor = prefs.edit();
		// Arguments go key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key. commit writes synchronously, so the next event reads the new values.
		for (int i = 0; i < settings.length; i += 2) {
			editor.putString(settings[i], settings[i + 1]);
		}
		editor.commit();
	}

	private List<String> spoken() {
		return shadowOf(tts).getSpokenTextList();
	}

	private void call(int state, String number) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state, number);
	}

	private static void passes(long millis) {
		// Advances the looper clock by millis and runs every task that falls due, which is how
		// announcement delays are hit exactly.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Bounded, as a repeating announcement posts its next one without end. */
	private static void runTasks(ShadowLooper looper, int count) {
		// The count is of looper tasks, not of announcements: in
		// announcementRepeatsWhileRingingOnlyWhenAsked six tasks give four announcements.
		for (int i = 0; i < count; i++) {
			looper.runOneTask();
		}
	}

	/** An SMS-DELIVER PDU as the radio hands it on: no SMSC, 7-bit text. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		// This length counts digits, not bytes.
		out.write(from.length());
		out.write(0x81);
		// An odd digit count is padded with F, and each pair is written low nibble first, so
		// 5550100 becomes 5550100F and the bytes 0x55 0x05 0x01 0xF0.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Character.digit(digits.charAt(i), 16) | Character.digit(digits.charAt(i + 1), 16) << 4);
		}
		out.write(0x00);
		out.write(0x00);
		out.write(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
		// This length counts characters, not the packed bytes that follow.
		out.write(text.length());
		// Packs each 7-bit character into a running bit buffer and sheds full bytes low end first.
		// For "Hi": H=72 fills bits 0 to 6, then i=105 shifted by 7 makes 13512, whose low byte
		// 0xC8 is written, leaving 52 in 6 bits. Text must hold only characters below 128, or they
		// overlap the next one's bits.
		int bits = 0;
		int acc = 0;
		for (char c : text.toCharArray()) {
			acc |= c << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xFF);
				acc >>>= 8;
				bits -= 8;
			}
		}
		// Leftover bits go out as one last partial byte, 52 (0x34) for "Hi".
		if (bits > 0) {
			out.write(acc);
		}
		return out.toByteArray();
	}

	private void sms(byte[]... parts) {
		// Each part becomes one element of the "pdus" extra, so several PDUs in one broadcast
		// arrive together, as messageInTwoPartsIsReadAsOne relies on.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) parts));
		// The broadcast reaches receivers through the main looper, so idling runs them before the
		// assertions.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void serviceListensOnlyWhileItRuns() {
		// The headphone requirement is switched off, since setUp leaves headphones unplugged.
		startDetection("head", "headunchk");
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		call(TelephonyManager.CALL_STATE_IDLE, null);
		sms(pdu("5551234", "Hi"));
		// While the service runs, the call and the SMS give two announcements.
		assertEquals(2, spoken().size());

		// After destroy the same events add nothing, and no receiver is left registered.
		service.destroy();
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		sms(pdu("5551234", "Hi"));
		assertEquals(2, spoken().size());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void contactIsAnnouncedAfterTheChosenDelayAtTheChosenSpeed() {
		// Index i selects delaySelection i and ttsspeed i % 3; for i = 3 that is 15000 ms at rate
		// 60.
		long[] delays = { 500, 5000, 10000, 15000, 20000 };
		int[] rates = { 60, 100, 180 };
		// Repeats are off, so each call yields exactly one announcement.
		startDetection("rptcall", "notcallrpt");
		for (int i = 0; i < delays.length; i++) {
			store("delaySelection", String.valueOf(i), "ttsspeed", String.valueOf(i % 3));
			call(TelephonyManager.CALL_STATE_RINGING, "5550100");
			// One millisecond short of the delay nothing new is said, and the last millisecond
			// brings "AliceCalling".
			passes(delays[i] - 1);
			assertEquals(i, spoken().size());
			passes(1);
			assertEquals("AliceCalling", spoken().get(i));
			// The rate is read from the engine's private parameter bundle.
			Bundle params = ReflectionHelpers.getField(tts, "mParams");
			assertEquals(rates[i % 3], params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
			// Going idle ends the call before the next round changes the settings.
			call(TelephonyManager.CALL_STATE_IDLE, null);
		}
	}

	@Test
	public void unknownNumberIsSpokenDigitByDigitAtOnceAndOnlyWhenAsked() {
		startDetection("rptcall", "notcallrpt");
		call(TelephonyManager.CALL_STATE_RINGING, "5550100");
		// A known caller waits the default 500 ms, while an unknown one is spoken the moment it
		// rings, its digits separated by spaces.
		passes(500);
		call(TelephonyManager.CALL_STATE_IDLE, null);
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals(Arrays.asList("AliceCalling", "5 5 5 1 2 3 4Calling"), spoken());
		call(TelephonyManager.CALL_STATE_IDLE, null);

		// With the call option off, neither an unknown nor a known caller is announced, even after
		// 20 seconds and two rings without an idle between them.
		store("call", "notcallname");
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		call(TelephonyManager.CALL_STATE_RINGING, "5550100");
		passes(20000);
		assertEquals(2, spoken().size());
	}

	@Test
	public void announcementRepeatsWhileRingingOnlyWhenAsked() {
		startDetection();
		// Reports the engine ready before the call comes.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		// With repeats on by default, six looper tasks yield four identical announcements.
		runTasks(looper, 6);
		assertEquals(Collections.nCopies(4, "5 5 5 1 2 3 4Calling"), spoken());
		// Answering stops both the repeats and the engine.
		call(TelephonyManager.CALL_STATE_OFFHOOK, null);
		looper.idle();
		assertEquals(4, spoken().size());
		assertTrue(shadowOf(tts).isStopped());
		call(TelephonyManager.CALL_STATE_IDLE, null);

		store("rptcall", "notcallrpt");
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		// With repeats off, the same six tasks add only one announcement.
		runTasks(looper, 6);
		assertEquals(5, spoken().size());
	}

	@Test
	public void engineReadySetsTheStoredLanguageAndFullVolume() {
		// spinnerSelection i maps to these language codes, and each readiness report applies the
		// value stored at that moment.
		String[] languages = { "en", "fr", "de", "it", "es" };
		startDetection();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		for (int i = 0; i < languages.length; i++) {
			store("spinnerSelection", String.valueOf(i));
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertEquals(languages[i], shadowOf(tts).getCurrentLanguage().getLanguage());
		}
		assertEquals("Text-To-Speech engine is Ready", ShadowToast.getTextOfLatestToast());
		// Readiness also sets the music stream to its maximum volume.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// A failed start shows an error toast instead.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("Error initializing Text-To-Speech engine", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsSenderIsReadByContactNameOrNumber() {
		startDetection("head", "headunchk");
		// A sender is read as the contact name, or else as the raw number without spaces, unlike
		// an unknown caller.
		sms(pdu("5550100", "Hi"));
		sms(pdu("5551234", "Hi"));
		assertEquals(Arrays.asList("Alice  Hi", "5551234  Hi"), spoken());
	}

	@Test
	public void smsIsReadByTheOptions() {
		// The options choose the parts read: check on and msg off gives "Message fromAlice", check
		// off and msg on gives "Text MessageHi", and both off says nothing.
		startDetection("head", "headunchk", "msg", "messageunchk");
		sms(pdu("5550100", "Hi"));
		store("check", "unchecked", "msg", "messagechk");
		sms(pdu("5550100", "Hi"));
		store("msg", "messageunchk");
		sms(pdu("5550100", "Hi"));
		assertEquals(Arrays.asList("Message fromAlice", "Text MessageHi"), spoken());
	}

	@Test
	public void messageInTwoPartsIsReadAsOne() {
		startDetection("head", "headunchk", "check", "unchecked");
		// Two PDUs in one broadcast are read as one body: "Good " followed by "morning".
		sms(pdu("5550100", "Good "), pdu("5550100", "morning"));
		assertEquals(Arrays.asList("Text MessageGood morning"), spoken());
	}

	@Test
	public void headphonesOnlyFollowsThePlug() {
		startDetection();
		// Headphones are required by default: unplugged gives silence, plugged gives "Alice   Hi"
		// with three spaces, unplugged again gives silence, and with the requirement off it gives
		// "Alice  Hi" with two.
		sms(pdu("5550100", "Hi"));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		sms(pdu("5550100", "Hi"));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		sms(pdu("5550100", "Hi"));
		store("head", "headunchk");
		sms(pdu("5550100", "Hi"));
		assertEquals(Arrays.asList("Alice   Hi", "Alice  Hi"), spoken());
	}
}
