/*
 * Announces incoming calls and SMS messages aloud through a text-to-speech engine, driven by
 * choices stored in the "MyPrefs" shared preferences. start() attaches a phone-state listener and
 * one broadcast receiver that takes both SMS arrivals and headset plug events, and stop() detaches
 * them. A ringing call looks up the caller's contact name and queues an announcement, possibly
 * after a delay; an SMS is joined from its PDUs and spoken as the checkbox, message-body and
 * headset settings allow. The listeners write shared fields such as st, ttsp, hdset, from and txt,
 * and speak() and speakMessage() only read them, so each speak method depends on a listener having
 * set them first.
 */
package com.zalvedex.callername.sms.textreader;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class SmsHelper {
 
	private Context ctx;
	private TelephonyManager tm;
	private CallStateListener callStateListener;
	private SmsReceiver smsReceiver;
	private TextToSpeech tts;
	TextSpeaker tts1;
	String call = null;
	String callname = null;
	String headphone = null;
	String from = null;
	String hdset = null;
	String messagebody = null;
	String txt = null;
	String strMessageFrom = null;
	String strMessageBody = null;
	/**
	 * Set to 1 when the "rptcall" preference is "callrpt"; onUtteranceCompleted then keeps the
	 * caller announcement repeating.
	 */
	int rpt = 0;
	/**
	 * Delay index from "delaySelection": 0 to 4 map to 0.5, 5, 10, 15 and 20 seconds before a
	 * known caller is announced.
	 */
	int de = -1;
	String delay = null;
	int spi = 0;
	String sp = null;
	/**
	 * Speech speed index from "ttsspeed": 0 slow, 1 normal, 2 fast; any other value leaves the
	 * engine's rate as it was.
	 */
	int ttsp = -1;
	String ttss = null;
	String chkbox = null;
	/**
	 * Call state shared with speak(): 0 ringing, 1 idle, 2 off hook.
	 */
	int st = 0;
	String number;
	String contactName = null;
	SharedPreferences sharedpref;
	TextToSpeech ttobj;
	public static final String MyPREFERENCES = "MyPrefs";
	public static final String ringone = "oneKey";

	public SmsHelper(Context ctx) {
		this.ctx = ctx;
		callStateListener = new CallStateListener();
		smsReceiver = new SmsReceiver();
		// Engine set-up begins here; onInit runs later and reads sharedpref, which is assigned on
		// the next line.
		tts1 = new TextSpeaker(ctx);
		sharedpref = ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Must run before stop(), because stop() uses tm, which is only assigned here.
	 */
	public void start() {
		tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Only senders holding BROADCAST_SMS can deliver to this registration. The headset-plug
		// broadcast is sticky, so the second registration delivers the current plug state at once
		// and sets hdset.
		ctx.registerReceiver(smsReceiver, intentFilter,
				android.Manifest.permission.BROADCAST_SMS, null);
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		ctx.registerReceiver(smsReceiver, filter);

	}

	public void stop() {
		tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		// One unregister call removes both registrations of smsReceiver made in start().
		ctx.unregisterReceiver(smsReceiver);

	}

	public void speak() {

		// Rates 0.6, 1.0 and 1.8 for ttsp 0, 1 and 2, each with pitch 1.1.
		if (ttsp == 0) {
			tts1.tts.setSpeechRate(0.6f);
			tts1.tts.setPitch(1.1f);
		} else if (ttsp == 1) {
			tts1.tts.setSpeechRate(1.0f);
			tts1.tts.setPitch(1.1f);
		} else if (ttsp == 2) {
			tts1.tts.setSpeechRate(1.8f);
			tts1.tts.setPitch(1.1f);

		}
		// Only a ringing call is announced; in any other state the engine is stopped, which also
		// drops queued speech and ends the repeat loop.
		if (st == 0) {

			if (contactName == null || contactName.isEmpty()) {
				HashMap<String, String> myHash = new HashMap<String, String>();
				// The "done" id is what onUtteranceCompleted matches to repeat the announcement.
				myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
				tts1.tts.speak(
						number+ "Calling",  
						TextToSpeech.QUEUE_ADD,
						myHash);
			} else {
				HashMap<String, String> myHash = new HashMap<String, String>();
				myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
				tts1.tts.speak(
						contactName + "Calling" ,
						TextToSpeech.QUEUE_ADD,
						myHash);
			}
		} else if (st == 2)
			tts1.tts.stop();
		else
			tts1.tts.stop();

	}

	public void speakMessage() {
		if (ttsp == 0) {
			tts1.tts.setSpeechRate(0.6f);
			tts1.tts.setPitch(1.1f);
		} else if (ttsp == 1) {
			tts1.tts.setSpeechRate(1.0f);
			tts1.tts.setPitch(1.1f);
		} else if (ttsp == 2) {
			tts1.tts.setSpeechRate(1.8f);
			tts1.tts.setPitch(1.1f);

		}
		// "checked" adds the sender, "messagechk" adds the body; "unchecked" with "messageunchk"
		// matches no branch, so nothing is spoken.
		if (chkbox.equals("checked")&& messagebody.equals("messagechk")) {

			// With "headchk" set, speech happens only while a headset is plugged; without it, both
			// plug states reach the final else and speak.
			if (hdset.equals("pluged") && headphone.equals("headchk")) {
				tts1.tts.speak(from + "   " + txt, TextToSpeech.QUEUE_ADD,
						null);
			} else if (hdset.equals("unpluged") && headphone.equals("headchk")) {
				// Headset unplugged: stay silent
			} else
				tts1.tts.speak( from + "  " + txt, TextToSpeech.QUEUE_ADD,
						null);

		}
		else if (chkbox.equals("checked") && messagebody.equals("messageunchk")) {

			if (hdset.equals("pluged") && headphone.equals("headchk")) {
				tts1.tts.speak( "Message from"+ from ,
						TextToSpeech.QUEUE_ADD, null);
			} else if (hdset.equals("unpluged") && headphone.equals("headchk")) {
				// Headset unplugged: stay silent
			} else 
				tts1.tts.speak("Message from"+ from ,
						TextToSpeech.QUEUE_ADD, null);

		}
		
		else if (chkbox.equals("unchecked")&& messagebody.equals("messagechk")) {
			if (hdset.equals("pluged") && headphone.equals("headchk")) {
				tts1.tts.speak("Text Message"+ txt , TextToSpeech.QUEUE_ADD,
						null);
			} else if (hdset.equals("unpluged") && headphone.equals("headchk")) {
				// Headset unplugged: stay silent
			} else 
				tts1.tts.speak("Text Message"+ txt, TextToSpeech.QUEUE_ADD,
						null);

		}
			

	}

	private class CallStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, final String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				st = 0;
				sp = sharedpref.getString("spinnerSelection", "");
				// These preferences must hold integer strings, since parseInt is applied to the
				// stored value or to the empty default.
				spi = Integer.parseInt(sp);

				ttss = sharedpref.getString("ttsspeed", "");
				ttsp = Integer.parseInt(ttss);
				sharedpref.getString(ringone, "");
				call = sharedpref.getString("rptcall", "");
				callname = sharedpref.getString("call", "");

				// Preferences are re-read on every ringing call, so changes apply to the next
				// call.
				if (call.equals("callrpt")) {
					rpt = 1;

				} else
					rpt = 0;

				delay = sharedpref.getString("delaySelection",	"");
				de = Integer.parseInt(delay);

				Uri uri = Uri.withAppendedPath(
						PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(incomingNumber));
				Cursor cs = ctx.getContentResolver().query(uri,
						new String[] { PhoneLookup.DISPLAY_NAME }, null, null,
						null);
				// Only when "call" is "callname" is anything announced; otherwise the lookup
				// cursor is just closed.
				if (callname.equals("callname")) {
					// A number found in contacts is announced after the chosen delay; an unknown
					// number is announced at once.
					if (cs != null && cs.moveToFirst()) {
						contactName = cs.getString(cs.getColumnIndex(PhoneLookup.DISPLAY_NAME));
						cs.close();

						// Announce the caller after the selected delay
						if (de == 0) {
							// millisInFuture sets the delay and onTick does nothing, so the
							// interval has no effect; a de outside 0 to 4 starts no timer and
							// nothing is spoken.
							new CountDownTimer(500, 500) {
								public void onTick(long millisUntilFinished) {
								} 
								public void onFinish() {
									// speak() reads st when the timer fires, so a call answered or
									// ended during the delay stops the engine instead of being
									// announced.
									speak();
								}
							}.start();
						} else if (de == 1) {
							new CountDownTimer(5000, 5000) {
								public void onTick(long millisUntilFinished) {
								} 
								public void onFinish() {
									speak();
								}
							}.start();

						}

						else if (de == 2) {
							new CountDownTimer(10000, 9000) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									speak();
								}
							}.start();

						} else if (de == 3) {
							new CountDownTimer(15000, 14000) {
								public void onTick(long millisUntilFinished) {
								} 
								public void onFinish() {
									speak();
								}
							}.start();

						}
						else if (de == 4) {
							new CountDownTimer(20000, 19000) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									speak();
								}
							}.start();

						}
				
					}
					else
					{
						contactName = null;
						// Puts a space after each character that has another after it, e.g. "123"
						// becomes "1 2 3", so the digits are read one by one.
						number  = incomingNumber.replaceAll(".(?=.)", "$0 ");
						speak();
					}
				}
				if (cs != null)
					cs.close();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				st = 1;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				st = 2;
				break;
			}

		}

		private SharedPreferences getDefaultSharedPreferences(Context ctx) {
			return null;
		}
	}

	/**
	 * Re-reads the speech and message preferences on every broadcast, before checking which action
	 * arrived.
	 */
	public class SmsReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {
			sp = sharedpref.getString("spinnerSelection", "");
			spi = Integer.parseInt(sp);

			ttss = sharedpref.getString("ttsspeed", "");
			ttsp = Integer.parseInt(ttss);
			messagebody = sharedpref.getString("msg", "");
			headphone = sharedpref.getString("head", "");
			chkbox = sharedpref.getString("check", "");

			String ACTION = "android.provider.Telephony.SMS_RECEIVED";
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// The extra is 0 for unplugged and 1 for plugged; any other value leaves hdset
				// unchanged.
				int state = intent.getIntExtra("state", -1);

				switch (state) {
				case 0:
					hdset = "unpluged";

					break;
				case 1:

					hdset = "pluged";
					break;
				default:
					Log.d("call", "I have no idea what the headset state is");
				}
			}

			if (intent.getAction().equals(ACTION)) {
 				 Bundle bundle = intent.getExtras();  
		         if (bundle != null)  
		         {  
		            
		        	  // Each PDU is one part of a possibly multipart message; the bodies are
		        	  // appended in arrival order into a single text.
		        	  Object[] pdus = (Object[]) bundle.get("pdus");
						if (pdus == null || pdus.length == 0) {
							return;
						}
						SmsMessage[] sms = new SmsMessage[pdus.length];

						StringBuffer messageFinal = new StringBuffer();
						for (int i = 0; i < pdus.length; i++) {
							sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
							messageFinal.append(sms[i].getMessageBody());
						}

						// The sender is taken from the first part and replaced by a contact name
						// when one matches.
						from = sms[0].getOriginatingAddress();

						if (from != null) {
							from = getContactName(from);
						}

						txt = messageFinal.toString();

						speakMessage(); 

		         }

			}
		}

		/**
		 * Returns the display name of the first matching contact, or the number itself when the
		 * lookup yields no cursor, no row or a null name.
		 */
		private String getContactName(String phoneNumber) {
			ContentResolver cr = ctx.getContentResolver();
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			Cursor cursor = cr.query(uri,
					new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor == null) {
				return phoneNumber;
			} else {
				String contactName = null;
				if (cursor.moveToFirst()) {
					contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				if (contactName == null) {
					contactName = phoneNumber;
				}
				
				return contactName;
			}

			
		}
	}

	/**
	 * Owns the engine that speak() and speakMessage() use through tts1.tts.
	 */
	public class TextSpeaker implements OnInitListener,
			OnUtteranceCompletedListener {

		TextToSpeech tts;

		public TextSpeaker(Context ctx) {
			tts = new TextToSpeech(ctx, this);

		}

		@Override
		public void onInit(int status) {
			 

			if (status == TextToSpeech.SUCCESS) {

				Toast.makeText(ctx, "Text-To-Speech engine is Ready",
						Toast.LENGTH_SHORT).show();

				// The language is set only here, from the choice stored when the engine finishes
				// initialising. Later changes apply once detection is started again.
				spi = Integer.parseInt(sharedpref.getString("spinnerSelection", ""));
				// Index 4 builds a Spanish locale; an index outside 0 to 4 keeps the engine's
				// default language.
				if (spi == 0) {
					tts.setLanguage(Locale.US);
				} else if (spi == 1) {
					tts.setLanguage(Locale.FRENCH);
				} else if (spi == 2) {
					tts.setLanguage(Locale.GERMAN);
				} else if (spi == 3) {
					tts.setLanguage(Locale.ITALIAN);
				} else if (spi == 4) {
					tts.setLanguage(new Locale("es"));
				}

			
				// volume
				AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
				// Raises the music stream to its maximum with no flags, so no volume UI is shown.
				int amStreamMusicMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol, 0);
				// Without this registration no completion callbacks arrive, and the repeating
				// caller announcement never runs.
				int result = tts.setOnUtteranceCompletedListener(this);
				Log.v("AndroidTextToSpeechActivity", "Result: " + result);

			} else if (status == TextToSpeech.ERROR) {
				Toast.makeText(ctx, "Error initializing Text-To-Speech engine",
						Toast.LENGTH_SHORT).show();

			}

		}

		/**
		 * Only speak() tags its utterance "done"; speakMessage() passes no id. So only the caller
		 * announcement repeats. Each repeat calls speak() again, which queues another announcement
		 * only while st is still 0. Answering or ending the call moves st to 2 or 1, and speak()
		 * then stops the engine, which ends the loop.
		 */
		public void onUtteranceCompleted(String uttId) {

			// rpt comes from the "rptcall" preference read when the phone last rang.
			if (rpt == 1) {
				if (uttId.equalsIgnoreCase("done")) {

					speak();

				}

			}
		}

	}
}
