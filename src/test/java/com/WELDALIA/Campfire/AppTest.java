/*
 * Base for the app's Robolectric tests: the chat server and current room are reset before each
 * test, and the stream is closed after it. Helpers drive screens as a user would and follow the
 * activities they start. Because the app works on its own threads, every dependent check goes
 * through waitFor, which keeps the main looper running until the condition holds. holds and bob
 * reach the server directly.
 */
package com.WELDALIA.Campfire;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.ChatServer;

@RunWith(CampfireTestRunner.class)
public abstract class AppTest {

	@After
	public void closeStream() {
		// Stops a stream reader thread from one test running on into the next.
		Stream.closeConnection();
	}

	@Before
	public void resetServer() throws Exception {
		ChatServer.reset();
		// a new process: no room from an earlier test
		lobby.setCurrentRoom(null);
	}

	// runs what the app's threads post to the UI thread until the condition holds
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 seconds; fail throws, so the loop never outlives the deadline.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Idling runs posted UI work, and the sleep lets background threads move on between
			// checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	static Default_Activity start() {
		return Robolectric.buildActivity(Default_Activity.class).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// the screen the activity started last, built as the system would
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
		// Robolectric only records a started activity, so the next screen is built here from the
		// recorded intent.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}

	static ActivityController<chat> join(lobby lobby, int row) throws Exception {
		ListView rooms = (ListView) lobby.findViewById(R.id.roomsListView);
		// Rows appear only once the room list loads, so this waits for the wanted row first.
		waitFor(() -> rooms.getChildCount() > row);
		rooms.getChildAt(row).findViewById(R.id.joinBtn).performClick();
		return next(lobby, chat.class);
	}

	static chat enterLounge() throws Exception {
		return join(login(start(), "alice", "wonderland").get(), 0).get();
	}

	// sends a message from the chat screen and waits for the server to hold it
	static void say(chat chat, String text) throws Exception {
		type(chat, R.id.edit_text_out, text);
		chat.findViewById(R.id.button1).performClick();
		// Two waits: the server holding the text shows it was sent, and the emptied box shows the
		// screen finished with it.
		waitFor(() -> holds(text));
		waitFor(() -> text(chat, R.id.edit_text_out).isEmpty());
	}

	// whether the Lounge holds this text message of Alice's
	static boolean holds(String body) {
		for (ChatServer.Message m : ChatServer.rooms.get(1).messages) {
			// Id 101 is Alice and room 1 is the Lounge. Messages of any type but TextMessage are
			// skipped.
			if (Integer.valueOf(101).equals(m.userId) && m.type.equals("TextMessage") && m.body.equals(body)) {
				return true;
			}
		}
		return false;
	}

	// each row the chat screen shows: sender, a tab, then the text
	static List<String> shown(chat chat) throws Exception {
		ListView messages = (ListView) chat.findViewById(R.id.messageView);
		// Pending UI posts run first so the rows are current.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < messages.getChildCount(); i++) {
			View row = messages.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.senderName)).getText() + "\t"
					+ ((TextView) row.findViewById(R.id.messageText)).getText());
		}
		return rows;
	}

	// a request of the second account through the stand-in's own API
	static void bob(String method, String path, String xml) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://acme.campfirenow.com/" + path).openConnection();
		connection.setRequestMethod(method);
		// Sent with the second account's token, so the server sees Bob's request.
		connection.setRequestProperty("Authorization", "Basic " + Stream.encode("bobtoken:X"));
		if (xml != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(xml.getBytes("UTF-8"));
		}
		// Reading the response code sends the request and waits for the answer.
		connection.getResponseCode();
	}

	static ActivityController<lobby> login(Default_Activity login, String username, String password) throws Exception {
		type(login, R.id.domainText, "acme");
		type(login, R.id.usernameBox, username);
		type(login, R.id.passwordBox, password);
		login.findViewById(R.id.loginBtn).performClick();
		return next(login, lobby.class);
	}
}
