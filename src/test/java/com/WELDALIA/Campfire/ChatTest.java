/*
 * Tests of the chat screen against the chat server: joining, sending, live messages, the
 * population and transcript tabs, the room menu, picture upload, notifications and leaving. Each
 * test sets server state directly or through bob (id 102), enters the Lounge (room 1, row 0) as
 * Alice (id 101), and checks both the screen and the server. Rows from shown are the sender, a
 * tab, then the text, so a check starting with a tab matches any sender.
 */
package com.WELDALIA.Campfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

public class ChatTest extends AppTest {

	/**
	 * A fresh folder per test holds the picture files the upload test creates.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void joiningOpensTheRoomWithItsRecentMessages() throws Exception {
		// Bob's join and message go in first, so they belong to the recent history the screen
		// loads.
		bob("POST", "room/1/join.xml", "");
		bob("POST", "room/1/speak.xml", "<message><body>hi there</body></message>");
		chat chat = enterLounge();
		// The title is the room name and its topic, joined by a dash.
		assertEquals("Lounge - Anything goes", chat.getTitle().toString());
		waitFor(() -> shown(chat).containsAll(Arrays.asList("Bob B.\thas entered the room", "Bob B.\thi there",
				"Alice A.\thas entered the room")));
		assertTrue(ChatServer.rooms.get(1).members.contains(101));
	}

	@Test
	public void aRoomLockedAfterTheListLoadedIsRefused() throws Exception {
		lobby lobby = login(start(), "alice", "wonderland").get();
		// The lock comes after the list loaded, so the row still offers join, and the refusal must
		// come from the server's answer.
		bob("POST", "room/1/lock.xml", "");
		ListView rooms = (ListView) lobby.findViewById(R.id.roomsListView);
		waitFor(() -> rooms.getChildCount() > 0);
		rooms.getChildAt(0).findViewById(R.id.joinBtn).performClick();
		waitFor(() -> "Cannot connect: Room is locked".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ChatServer.rooms.get(1).members.contains(101));
	}

	@Test
	public void aGoneAccountsMessagesShowWithoutAName() throws Exception {
		bob("POST", "room/1/join.xml", "");
		bob("POST", "room/1/speak.xml", "<message><body>bye all</body></message>");
		// With Bob removed from the room and from the accounts, his earlier message has no sender
		// to look up.
		ChatServer.rooms.get(1).members.remove(102);
		ChatServer.accounts.remove(102);
		chat chat = enterLounge();
		// The row starts with the tab: an empty sender column.
		assertTrue(shown(chat).contains("\tbye all"));
	}

	@Test
	public void sendingShowsTheMessageAndPostsIt() throws Exception {
		// a room Alice is already in, with one message in its recent history
		bob("POST", "room/1/join.xml", "");
		ChatServer.rooms.get(1).messages.remove(0);
		ChatServer.rooms.get(1).members.add(101);
		chat chat = enterLounge();
		say(chat, "hello all");
		assertTrue(shown(chat).contains("Alice A.\thello all"));
		type(chat, R.id.edit_text_out, "by keyboard");
		((EditText) chat.findViewById(R.id.edit_text_out)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> holds("by keyboard"));
		waitFor(() -> shown(chat).contains("\tby keyboard"));
		int held = ChatServer.rooms.get(1).messages.size();
		// A text of only spaces is not sent. The sleep gives a send time to happen before the
		// count is compared.
		type(chat, R.id.edit_text_out, "   ");
		chat.findViewById(R.id.button1).performClick();
		Thread.sleep(300);
		assertEquals(held, ChatServer.rooms.get(1).messages.size());
		// a post the room refuses: Alice is no longer in it
		ChatServer.rooms.get(1).members.remove(101);
		type(chat, R.id.edit_text_out, "anyone?");
		chat.findViewById(R.id.button1).performClick();
		waitFor(() -> ShadowToast.showedToast("Unable to send message"));
	}

	@Test
	public void liveMessagesArriveOnce() throws Exception {
		bob("POST", "room/1/join.xml", "");
		chat chat = enterLounge();
		type(chat, R.id.edit_text_out, "a draft");
		bob("POST", "room/1/speak.xml", "<message><body>live one</body></message>");
		bob("POST", "room/1/speak.xml", "<message><body>live two</body></message>");
		// both arrive before the UI thread runs
		Thread.sleep(300);
		waitFor(() -> shown(chat).contains("Bob B.\tlive one") && shown(chat).contains("\tlive two"));
		Thread.sleep(300);
		// Each live message must show exactly once, even though both came in before the screen
		// refreshed.
		assertEquals(1, shown(chat).stream().filter(row -> row.endsWith("\tlive one")).count());
		assertEquals(1, shown(chat).stream().filter(row -> row.endsWith("\tlive two")).count());
		// Incoming messages leave the half-typed text in place.
		assertEquals("a draft", text(chat, R.id.edit_text_out));
		// A ten-line body shows as a paste link built from the message id, which is read here from
		// the last message the server holds.
		bob("POST", "room/1/speak.xml", "<message><body>1\n2\n3\n4\n5\n6\n7\n8\n9\n10</body></message>");
		int id = ChatServer.rooms.get(1).messages.get(ChatServer.rooms.get(1).messages.size() - 1).id;
		waitFor(() -> shown(chat).contains("\tLong paste message, click below to open\nhttps://acme.campfirenow.com/room/1/paste/" + id));
		// the stream ends once Alice is no longer in the room
		ChatServer.rooms.get(1).members.remove(101);
		waitFor(() -> ShadowToast.showedToast("Could not send message: Try re-joining"));
	}

	@Test
	public void populationTabListsMembersAndShowsTheirDetails() throws Exception {
		bob("POST", "room/1/join.xml", "");
		chat chat = enterLounge();
		// Tapping the population label puts the member list in the list view the messages used.
		chat.findViewById(R.id.populationLabel).performClick();
		ListView people = (ListView) chat.findViewById(R.id.messageView);
		// Only Bob is listed, not Alice herself.
		waitFor(() -> people.getChildCount() == 1);
		TextView name = (TextView) people.getChildAt(0).findViewById(R.id.occupantName);
		assertEquals("Bob Baker", name.getText().toString());
		name.performClick();
		assertEquals("Bob Baker", text(chat, R.id.userNameText));
		assertEquals("bob@example.com", text(chat, R.id.userEmailText));
		ImageView avatar = (ImageView) chat.findViewById(R.id.userAvatarView);
		// The avatar must differ from the built-in default, so the member's own picture was
		// loaded.
		assertNotEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		// Leaving and joining again update the list without any action on the screen.
		bob("POST", "room/1/leave.xml", "");
		waitFor(() -> people.getChildCount() == 0);
		bob("POST", "room/1/join.xml", "");
		waitFor(() -> people.getChildCount() == 1);
	}

	@Test
	public void transcriptTabShowsThePickedDay() throws Exception {
		bob("POST", "room/1/join.xml", "");
		bob("POST", "room/1/speak.xml", "<message><body>for the record</body></message>");
		chat chat = enterLounge();
		chat.findViewById(R.id.transcriptLabel).performClick();
		ListView list = (ListView) chat.findViewById(R.id.messageView);
		waitFor(() -> list.getChildCount() == 1);
		// The day is picked in UTC, and DatePicker months count from 0, hence the -1.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		((DatePicker) list.getChildAt(0).findViewById(R.id.datePicker1)).updateDate(today.getYear(), today.getMonthValue() - 1,
				today.getDayOfMonth());
		list.getChildAt(0).findViewById(R.id.transcriptGo).performClick();
		TextView viewer = (TextView) list.getChildAt(0).findViewById(R.id.transcriptViewer);
		// The transcript is fetched on its own thread, so the wait ends once the text holds
		// Alice's entrance.
		waitFor(() -> viewer.getText().toString().contains("Alice Archer has entered the room"));
		String[] lines = viewer.getText().toString().split("\n");
		// Transcript lines give the time, the sender's full name and the body, unlike the short
		// names in chat rows.
		assertTrue(lines[1].matches("\\d\\d/\\d\\d at \\d+:\\d\\d [AP]M Bob Baker has entered the room"));
		assertTrue(lines[2].endsWith(" Bob Baker for the record"));
	}

	@Test
	public void menuLocksAndUnlocksTheRoom() throws Exception {
		chat chat = enterLounge();
		shadowOf(chat).clickMenuItem(R.id.lock_room);
		// The toast shows at once, while the lock reaches the server later and is awaited.
		assertEquals("Room locked", ShadowToast.getTextOfLatestToast());
		waitFor(() -> ChatServer.rooms.get(1).locked);
		shadowOf(chat).clickMenuItem(R.id.unlock_room);
		assertEquals("Room unlocked", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !ChatServer.rooms.get(1).locked);
	}

	@Test
	public void menuChangesTheTopic() throws Exception {
		chat chat = enterLounge();
		shadowOf(chat).clickMenuItem(R.id.change_topic);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("  ");
		dialog.findViewById(R.id.changeBtn).performClick();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editText1)).setText("Plans for Friday");
		dialog.findViewById(R.id.changeBtn).performClick();
		// The new topic shows in the title and is stored on the server.
		waitFor(() -> chat.getTitle().toString().equals("Lounge - Plans for Friday"));
		assertEquals("Plans for Friday", ChatServer.rooms.get(1).topic);
	}

	@Test
	public void menuUploadsAPicture() throws Exception {
		chat chat = enterLounge();
		// The picture lives under DCIM/Camera in the temporary folder, copied from the app's icon.
		File picture = new File(storage.newFolder("DCIM", "Camera"), "IMG_1.png");
		Files.copy(Paths.get("src/main/res/drawable/icon.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(chat).clickMenuItem(R.id.upload_picture);
		BrowsePicture browse = next(chat, BrowsePicture.class).get();
		// The picture screen asks a chooser for a result when it starts. This hands it the file as
		// the chosen picture.
		shadowOf(browse).receiveResult(shadowOf(browse).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		assertEquals(View.VISIBLE, browse.findViewById(R.id.useBtn).getVisibility());
		assertNotNull(((ImageView) browse.findViewById(R.id.chosenPicView)).getDrawable());
		browse.findViewById(R.id.useBtn).performClick();
		assertTrue(browse.isFinishing());
		waitFor(() -> ChatServer.uploads.size() == 1);
		ChatServer.Upload upload = ChatServer.uploads.values().iterator().next();
		assertEquals(picture.getName(), upload.name);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), upload.bytes);
		// The chat shows a row ending with the upload's path: uploads, the upload's key, then the
		// file name.
		waitFor(() -> shown(chat).stream().anyMatch(row -> row.endsWith("/uploads/" + ChatServer.uploads.keySet().iterator().next() + "/" + picture.getName())));
		// a picture from the gallery, whose media query gives no path
		ContentValues item = new ContentValues();
		item.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The gallery item has no data path, so the app must read its bytes through the resolver.
		// The supplier serves the first upload's bytes.
		Uri gallery = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item);
		item.putNull(MediaStore.Images.Media.DATA);
		chat.getContentResolver().update(gallery, item, null, null);
		shadowOf(chat.getContentResolver()).registerInputStreamSupplier(gallery, () -> new ByteArrayInputStream(upload.bytes));
		pick(gallery).findViewById(R.id.useBtn).performClick();
		waitFor(() -> ChatServer.uploads.size() == 2);
		// The newest upload, the one with the greatest key, must carry the MIME type given to the
		// gallery item.
		assertEquals("image/png", ChatServer.uploads.get(Collections.max(ChatServer.uploads.keySet())).contentType);
		// an upload the room refuses: Alice is no longer in it
		ChatServer.rooms.get(1).members.remove(101);
		pick(Uri.fromFile(picture)).findViewById(R.id.useBtn).performClick();
		waitFor(() -> ShadowToast.showedToast("Image upload failed"));
		// Cancelling on a freshly picked screen finishes it.
		BrowsePicture cancelled = pick(Uri.fromFile(picture));
		cancelled.findViewById(R.id.cancelPicChooseBtn).performClick();
		assertTrue(cancelled.isFinishing());
	}

	// a new picture screen, given this picture by the chooser
	static BrowsePicture pick(Uri picture) {
		// setup starts the chooser, whose request is then answered with this picture.
		BrowsePicture browse = Robolectric.buildActivity(BrowsePicture.class).setup().get();
		shadowOf(browse).receiveResult(shadowOf(browse).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picture));
		return browse;
	}

	@Test
	public void pausedChatNotifiesOfNewMessages() throws Exception {
		bob("POST", "room/1/join.xml", "");
		ActivityController<chat> screen = join(login(start(), "alice", "wonderland").get(), 0);
		NotificationManager manager = (NotificationManager) screen.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Messages arriving while the screen is paused raise a notification.
		screen.pause();
		bob("POST", "room/1/speak.xml", "<message><body>are you there?</body></message>");
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New Message", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		bob("POST", "room/1/speak.xml", "<message><body>hello?</body></message>");
		// A second message turns the same notification's title into a count.
		waitFor(() -> "2 New Messages".equals(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
		screen.resume();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void joiningAnotherRoomClosesTheFirstOnesStream() throws Exception {
		// Alice is already in the Lounge, which holds no messages: its stream opens, its screen doesn't
		ChatServer.rooms.get(1).members.add(101);
		lobby lobby = login(start(), "alice", "wonderland").get();
		ListView rooms = (ListView) lobby.findViewById(R.id.roomsListView);
		waitFor(() -> rooms.getChildCount() > 1);
		rooms.getChildAt(0).findViewById(R.id.joinBtn).performClick();
		// The toast shows the screen did not open, yet the server still counts one listener on the
		// Lounge stream.
		waitFor(() -> "Could not connect".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> ChatServer.rooms.get(1).listeners.size() == 1);
		join(lobby, 1);
		// Joining the second room must close the Lounge stream, leaving no listener.
		waitFor(() -> ChatServer.rooms.get(1).listeners.isEmpty());
	}

	@Test
	public void goingBackToTheLobbyLeavesTheRoom() throws Exception {
		ActivityController<lobby> lobby = login(start(), "alice", "wonderland");
		ActivityController<chat> chat = join(lobby.get(), 0);
		// The lobby is stopped, as it is behind the chat screen.
		lobby.pause().stop();
		waitFor(() -> ChatServer.rooms.get(1).listeners.size() == 1);
		chat.get().onBackPressed();
		assertTrue(chat.get().isFinishing());
		// The test expects the room to be left and its stream closed once the lobby comes back.
		lobby.restart().resume();
		waitFor(() -> !ChatServer.rooms.get(1).members.contains(101));
		waitFor(() -> ChatServer.rooms.get(1).listeners.isEmpty());
	}

	@Test
	public void screensKeepTheirStateWhenTurned() throws Exception {
		ActivityController<lobby> lobby = login(start(), "alice", "wonderland");
		// recreate destroys and rebuilds the screen, as turning the device does.
		lobby.recreate();
		assertEquals("Hi, Alice Archer!", text(lobby.get(), R.id.welcomeText));
		ListView rooms = (ListView) lobby.get().findViewById(R.id.roomsListView);
		waitFor(() -> rooms.getChildCount() == 3);
		ActivityController<chat> chat = join(lobby.get(), 0);
		say(chat.get(), "before turning");
		chat.recreate();
		assertEquals("Lounge - Anything goes", chat.get().getTitle().toString());
		// The message sent before the turn is still shown, and sending still works after it.
		assertTrue(shown(chat.get()).contains("Alice A.\tbefore turning"));
		say(chat.get(), "after turning");
		assertTrue(shown(chat.get()).contains("\tafter turning"));
	}
}
