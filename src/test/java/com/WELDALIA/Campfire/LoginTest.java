/*
 * Tests of the login screen and the lobby it opens: the help text, the room list, time formatting
 * in the default zone, a refused password, remembered logins, and logging in again as another
 * account. Each test starts a fresh login screen and logs in through AppTest's helpers, waiting on
 * what the app's threads produce.
 */
package com.WELDALIA.Campfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

public class LoginTest extends AppTest {

	@Test
	public void helpButtonExplainsTheDomain() {
		Default_Activity login = start();
		assertEquals(View.VISIBLE, login.findViewById(R.id.domainText).getVisibility());
		// With no login remembered, the forget control stays hidden.
		assertEquals(View.GONE, login.findViewById(R.id.forget).getVisibility());
		login.findViewById(R.id.helpBtn).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// The help dialog's content holds a single text, which must name the domain suffix.
		TextView text = (TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains(".campfirenow.com"));
	}

	@Test
	public void loginOpensTheLobbyWithTheRooms() throws Exception {
		lobby lobby = login(start(), "alice", "wonderland").get();
		assertEquals("Hi, Alice Archer!", text(lobby, R.id.welcomeText));
		assertEquals("Rooms available: 3", text(lobby, R.id.roomsAvailableText));
		ListView rooms = (ListView) lobby.findViewById(R.id.roomsListView);
		waitFor(() -> rooms.getChildCount() == 3);
		View row = rooms.getChildAt(0);
		assertEquals("Lounge", ((TextView) row.findViewById(R.id.roomTitle)).getText().toString());
		assertEquals("Anything goes", ((TextView) row.findViewById(R.id.roomTopic)).getText().toString());
		// Last update reads as month/day, then the hour without a leading zero, the minutes and AM
		// or PM.
		assertTrue(((TextView) row.findViewById(R.id.lastUpdated)).getText().toString().matches("\\d\\d/\\d\\d at \\d+:\\d\\d [AP]M"));
		assertEquals("join", ((Button) row.findViewById(R.id.joinBtn)).getText().toString());
		// The third room is locked: its button says so and cannot be pressed.
		Button vault = (Button) rooms.getChildAt(2).findViewById(R.id.joinBtn);
		assertEquals("locked", vault.getText().toString());
		assertFalse(vault.isEnabled());
	}

	@Test
	public void timesShowInTheLocalZone() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// New York is at UTC-4 in July, so 16:30Z becomes 12:30 PM the same day.
			assertEquals("07/05 at 12:30 PM", Room.formatTime("2011-07-05T16:30:00Z"));
			// In January it is at UTC-5, so 18:30Z becomes 1:30 PM.
			assertEquals("01/05 at 1:30 PM", Room.formatTime("2011-01-05T18:30:00Z"));
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			// Tokyo is at UTC+9, so 15:10Z on 5 March is 00:10 on 6 March, shown as 12:10 AM.
			assertEquals("03/06 at 12:10 AM", Room.formatTime("2011-03-05T15:10:00Z"));
		} finally {
			// The default zone is process-wide, so it is put back even when an assert fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Default_Activity login = start();
		type(login, R.id.domainText, "acme");
		type(login, R.id.usernameBox, "alice");
		type(login, R.id.passwordBox, "guess");
		login.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> "Login Incorrect".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login clears the password and lets the user try again.
		assertEquals("", text(login, R.id.passwordBox));
		assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
	}

	@Test
	public void rememberMeKeepsTheLoginUntilForgotten() throws Exception {
		Default_Activity first = start();
		((CheckBox) first.findViewById(R.id.rememberCheck)).setChecked(true);
		login(first, "alice", "wonderland");
		// With remember me checked, the next login screen starts filled in and shows the forget
		// control.
		Default_Activity again = start();
		assertEquals("acme", text(again, R.id.domainText));
		assertEquals("alice", text(again, R.id.usernameBox));
		assertEquals("wonderland", text(again, R.id.passwordBox));
		assertEquals(View.VISIBLE, again.findViewById(R.id.forget).getVisibility());
		again.findViewById(R.id.forget).performClick();
		// Forget empties the fields at once and drops the stored login, so the third screen starts
		// empty.
		assertEquals("", text(again, R.id.usernameBox));
		assertEquals(View.GONE, again.findViewById(R.id.forget).getVisibility());
		Default_Activity third = start();
		assertEquals("", text(third, R.id.domainText));
		assertEquals(View.GONE, third.findViewById(R.id.forget).getVisibility());
	}

	@Test
	public void aSecondLoginUsesItsOwnAccount() throws Exception {
		Default_Activity login = start();
		ActivityController<lobby> first = login(login, "alice", "wonderland");
		first.get().onBackPressed();
		// The first lobby is closed and destroyed, then the same login screen is used again.
		first.pause().stop().destroy();
		ActivityController<lobby> second = login(login, "bob", "builder");
		assertEquals("Hi, Bob Baker!", text(second.get(), R.id.welcomeText));
		ActivityController<chat> chat = join(second.get(), 0);
		second.pause().stop();
		// Waits for the chat's stream to reach the Lounge; Bob, id 102, is now a member.
		waitFor(() -> ChatServer.rooms.get(1).listeners.size() == 1);
		assertTrue(ChatServer.rooms.get(1).members.contains(102));
		chat.get().onBackPressed();
		second.restart().resume();
		// Going back to the lobby makes Bob leave the room.
		waitFor(() -> !ChatServer.rooms.get(1).members.contains(102));
	}
}
