/*
 * Runs the login screen and keeps the signed-in user, the room list, the saved credentials and two
 * usage counters in static fields that other screens read. onCreate fills the entry boxes from
 * SharedPreferences. The login button then shows a loading dialog that cannot be cancelled and
 * starts a thread that builds a User from the entered values. On success that thread saves the
 * credentials if "remember" is checked, writes a login record through simpleDB and opens the
 * lobby. On failure startOp posts mRun to a handler made on the UI thread, which re-enables login
 * and closes the dialog. The static pref field is set only in onCreate, so logStarts and
 * logMessages rely on onCreate having run first.
 */
package com.WELDALIA.Campfire;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class Default_Activity extends Activity {
	// initiate global login variables
	private static String domain;
	private static String username;
	private static String password;
	/**
	 * Replaced on every login attempt, including failed ones, and read by getCurrentUser from
	 * other classes and threads.
	 */
	private static User theUser;
	private static Button loginbtn;

	private Handler mHandler;
	private Runnable mRun;
	/**
	 * Static so that the static closeDialog can reach the loading dialog created by the login
	 * button.
	 */
	private static Dialog dialog;

	/**
	 * Assigned only through setRooms; the login thread treats a null list as a failed login.
	 */
	private static ArrayList<Room> theRoomList;
	// some variables and strings to use when logging analytics
	public static int numOfStarts = 0;
	private static int numOfMessages = 0;
	/**
	 * The counters are stored as strings under these keys and parsed with Integer.parseInt in
	 * onCreate, so a stored value that is not numeric would throw there.
	 */
	private static final String PREF_STARTUPS = "1";
	private static final String PREF_MESSAGE = "2";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_DOMAINNAME = "domainName";
	public static volatile Thread tr;
	private static SharedPreferences pref;
	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// initialize resources and layout components
		simpleDB.startGetCredentials();
		loginbtn = (Button) findViewById(R.id.loginBtn);
		final Button btn = (Button) findViewById(R.id.forget);
		final Button helpBtn = (Button) findViewById(R.id.helpBtn);
		final EditText domainText = (EditText) findViewById(R.id.domainText);
		final EditText usernameText = (EditText) findViewById(R.id.usernameBox);
		final EditText passwordText = (EditText) findViewById(R.id.passwordBox);
		final CheckBox remember = (CheckBox) findViewById(R.id.rememberCheck);
		// give the login button focus
		loginbtn.requestFocus();
		// pull stored credentials from file
		pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final String username = pref.getString(PREF_USERNAME, null);
		final String password = pref.getString(PREF_PASSWORD, null);
		final String domainname = pref.getString(PREF_DOMAINNAME, null);
		// With nothing stored, both counters start at 1, so a first launch gives numOfStarts = 1
		// and numOfMessages = 1.
		numOfStarts = Integer.parseInt(pref.getString(PREF_STARTUPS, "1"));
		numOfMessages = Integer.parseInt(pref.getString(PREF_MESSAGE, "1"));
		// set the GUI to these values
		domainText.setText(domainname);
		usernameText.setText(username);
		passwordText.setText(password);
		// if the user hits the "done" button on the keyboard, emulate a click
		// to login
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Any editor action in the password box triggers login; returning false also lets the
			// editor do its default handling.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				loginbtn.performClick();
				return false;
			}
		});
		// if credentials are stored, check the "remember me" box
		if (username != null) {
			// The checkbox state comes from whether a username is stored, not from any saved
			// checkbox value.
			remember.setChecked(true);
			btn.setVisibility(View.VISIBLE);
		} else {
			// otherwise, don't show the "forget" button
			btn.setVisibility(View.GONE);
			remember.setChecked(false);
		}
		final Default_Activity activity = this;
		// popup a dialog to help the user format their domain
		helpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This local dialog hides the static field, so closeDialog never touches the help
				// dialog.
				final Dialog dialog = new Dialog(activity);
				dialog.setContentView(R.layout.help_dialog);
				dialog.setTitle("Domain name help");
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
		// if forget button pressed, delete stored credentials
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing null to putString removes the key, so the next onCreate reads null and
				// hides the forget button.
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
						.putString(PREF_USERNAME, null)
						.putString(PREF_PASSWORD, null)
						.putString(PREF_DOMAINNAME, null).commit();
				usernameText.setText(null);
				passwordText.setText(null);
				domainText.setText(null);
				remember.setChecked(false);
				btn.setVisibility(View.GONE);
			}
		});
		// The handler is created on the main thread, so runnables posted to it from background
		// threads, as startOp does, run on the UI thread.
		mHandler = new Handler();
		// this gets executed when the login fails
		mRun = new Runnable() {
			public void run() {
				// re-enable the login, close the loading dialog, display popup, clear password field
				loginBtn();
				closeDialog();
				Toast mytoast = Toast.makeText(getApplicationContext(),
						"Login Incorrect", Toast.LENGTH_SHORT);
				mytoast.show();
				passwordText.setText("");
			}
		};
		// hook up login button
		loginbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open a dialog to keep user happy
				dialog = new Dialog(activity);
				dialog.setContentView(R.layout.loading);
				dialog.setTitle("Loading");
				// Back cannot dismiss the loading dialog, and the login button is disabled below,
				// so a second attempt cannot start until mRun re-enables it.
				dialog.setCancelable(false);
				dialog.show();
				// disable the login button
				loginbtn.setEnabled(false);
				// if the user checks remember me, swtich on the forget button
				if (remember.isChecked()) {
					btn.setVisibility(View.VISIBLE);
				}
				// generate a thread to login remotely
				tr = new Thread(new Runnable() {
					public void run() {
						// Every attempt lowers numOfStarts by one. The attempt succeeds only if
						// the User built from the boxes has a token and getRoomList is non-null;
						// otherwise startOp reports the failure.
						numOfStarts--;
						// pull in credentials from entry boxes
						String userName = new String(usernameText.getText()
								.toString());
						String userPass = new String(passwordText.getText()
								.toString());
						String domainName = new String(domainText.getText()
								.toString());
						// login
						theUser = new User(userName, userPass, domainName);
						// if login successful
						if (theUser != null
								&& theUser.getToken() != null
								&& getRoomList() != null) {
							// if the remember checkbox is checked
							if (remember.isChecked()) {
								// store credentials
								SharedPreferences preferences = getSharedPreferences(
										PREFS_NAME, MODE_PRIVATE);
								// commit writes synchronously, which happens here on the login
								// thread rather than the UI thread.
								preferences.edit()
										.putString(PREF_USERNAME, userName)
										.putString(PREF_PASSWORD, userPass)
										.putString(PREF_DOMAINNAME, domainName)
										.commit();
							}
							// write analytics
							loggedIn();
							// enter the next activity
							enterLobby(userName, userPass, domainName);

						} else {
							// upon failure, start method to clean up
							startOp();
						}
					}
				});
				tr.start();
			}
		});

		// if the remember box is checked, put the forget button on.
		if (remember.isChecked()) {
			// remember is checked here only when a username was stored, so the password box is
			// cleared whenever nothing is remembered.
			btn.setVisibility(View.VISIBLE);
		} else {
			// clear password field
			passwordText.setText("");
		}
		// always want login button enabled
		loginbtn.setEnabled(true);
	}

	protected void startOp() {
		// spawn a thread to run the login failed function on the UI thread
		Thread t = new Thread(new Runnable() {
			public void run() {
				// This thread only posts; mRun itself runs on the thread that created mHandler.
				mHandler.post(mRun);
			}
		});
		t.start();
	}

	public static void loginBtn() {
		// re-enable login button
		if (loginbtn != null) {
			loginbtn.setEnabled(true);
		}
	}

	protected void enterLobby(String u, String p, String d) {
		// set the values for global use
		username = u;
		password = p;
		domain = d;
		// The user is handed to lobby before its activity starts, so the lobby can read it as soon
		// as it starts.
		lobby.setUser(theUser);
		// launch into the next activity
		Intent i = new Intent(this, lobby.class);
		// This activity is not finished, so it stays below the lobby on the back stack.
		startActivity(i);
	}

	// getters, setters, and wrappers for use in other classes
	public static String getUserName() {
		return username;
	}

	public static String getPassword() {
		return password;
	}

	public static String getDomain() {
		return domain;
	}

	public static synchronized User getCurrentUser() {
		return theUser;
	}

	public static void setRooms(ArrayList<Room> list) {
		theRoomList = list;
	}

	public static void closeDialog() {
		// The isShowing test makes a second call do nothing; the dialog is made cancelable again
		// before cancel.
		if (dialog != null && dialog.isShowing()) {
			dialog.setCancelable(true);
			dialog.cancel();
		}
	}

	public static ArrayList<Room> getRoomList() {
		return theRoomList;
	}

	public static void logStarts() {
		// if user has started the application more than five times since the
		// last upload, reduce count by 5
		if (numOfStarts > 5) {
			// For example, 7 stored starts become 2, while 5 stays 5. The method needs pref to
			// have been set by onCreate.
			numOfStarts = numOfStarts - 5;
		}
		pref.edit().putString(PREF_STARTUPS, numOfStarts + "").commit();
	}

	public static void addOneMessage() {
		numOfMessages++;
		// for every ten messages, record an analytics entry
		if (numOfMessages >= 10) {
			// Subtracting 10 keeps any extra; because the count starts at 1 by default, a fresh
			// install writes its first record after nine messages.
			numOfMessages = numOfMessages - 10;
			Thread t = new Thread() {
				public void run() {
					// The record holds the current user's email, a label and the time from
					// toGMTString, and it is written off the calling thread.
					simpleDB.createItem(
							Default_Activity.getCurrentUser().getEmail(),
							"sent 10 messages", (new Date()).toGMTString());
				}
			};
			t.start();
		}
	}
	// write successful login to analytics
	public static void loggedIn() {
		Thread t = new Thread() {
			public void run() {
				simpleDB.createItem(Default_Activity.getCurrentUser().getEmail(),
						"logged in", (new Date()).toGMTString());
			}
		};
		t.start();
	}
	// write room join to analytics
	public static void joinedRoom() {
		Thread t = new Thread() {
			public void run() {
				simpleDB.createItem(Default_Activity.getCurrentUser().getEmail(),
						"joined room", (new Date()).toGMTString());
			}
		};
		t.start();
	}
	// store message count locally after app closure
	public static void logMessages() {
		// Saves the leftover message count so that counting resumes from it on the next launch.
		pref.edit().putString(PREF_MESSAGE, numOfMessages + "").commit();
	}

}
