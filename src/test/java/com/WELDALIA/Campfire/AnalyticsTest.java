/*
 * Checks that usage events reach the chat server's SimpleDB store. recorded counts matching items
 * across every domain. Each test drives the app through AppTest's helpers and waits until the
 * expected count appears.
 */
package com.WELDALIA.Campfire;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.ChatServer;

public class AnalyticsTest extends AppTest {

	// how many stored SimpleDB items record this event for Alice
	static long recorded(String event) {
		// An item counts only with this event type, Alice's email and a DateTime set.
		return ChatServer.simpleDb.values().stream().flatMap(items -> items.values().stream())
				.filter(item -> event.equals(item.get("EventType")) && "alice@example.com".equals(item.get("Email"))
						&& item.get("DateTime") != null)
				.count();
	}

	@Test
	public void usageEventsReachSimpleDb() throws Exception {
		lobby lobby = login(start(), "alice", "wonderland").get();
		waitFor(() -> recorded("logged in") == 1);
		chat chat = join(lobby, 0).get();
		waitFor(() -> recorded("joined room") == 1);
		for (int i = 1; i <= 10; i++) {
			say(chat, "message " + i);
		}
		waitFor(() -> recorded("sent 10 messages") == 1);
	}

	@Test
	public void messageCountOutlastsARestart() throws Exception {
		ActivityController<lobby> firstRun = login(start(), "alice", "wonderland");
		chat chat = join(firstRun.get(), 0).get();
		for (int i = 1; i <= 5; i++) {
			say(chat, "first run " + i);
		}
		chat.finish();
		// The lobby's pause and resume follow the finished chat. The test then waits until Alice,
		// id 101, is out of the Lounge before it logs in again.
		firstRun.pause().resume();
		waitFor(() -> !ChatServer.rooms.get(1).members.contains(101));
		// a new process: the next lobby has no room of the first run to leave
		lobby.setCurrentRoom(null);
		chat = join(login(start(), "alice", "wonderland").get(), 0).get();
		for (int i = 1; i <= 4; i++) {
			say(chat, "second run " + i);
		}
		waitFor(() -> recorded("sent 10 messages") == 1);
	}
}
