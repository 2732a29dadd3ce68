/*
 * Turns a list of Msg entries into chat rows, each with a sender name and a body, and caches users
 * by id. The table starts with the logged-in user. When a row has an unknown id, addUserLater
 * fetches that user once on a background thread through addUser, which parses the user's XML, then
 * posts notifyDataSetChanged so the rows redraw with the right name and colours. addInitialUsers
 * fills the table from a room's XML and passes each other member to chat.updatePopJoin. The
 * numMessages countdown, taken from the current room, sets doneInitial after that many rows have
 * been drawn, and only after that does addUser announce newly seen users. The constructor needs a
 * current user and a current room.
 */
package com.WELDALIA.Campfire;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;

public class MessageViewAdapter extends BaseAdapter {
	// initialize views
	private Context context;
	private List<Msg> list;
	/**
	 * Hashtable methods are synchronized, so the fetch threads and the UI thread share this table
	 * without extra locking.
	 */
	private Hashtable<Integer, User> users;
	private int numMessages;
	private boolean doneInitial;
	// users being fetched off the UI thread, each asked for once
	private Set<Integer> fetching = new HashSet<Integer>();
	/**
	 * Bound to the looper of the thread that builds the adapter; fetch threads post their refresh
	 * through it.
	 */
	private Handler handler = new Handler();

	// create a new adapter
	public MessageViewAdapter(Context context, List<Msg> list) {
		this.context = context;
		this.list = list;
		// start new hashtable for users
		users = new Hashtable<Integer, User>();
		// add the logged in user to the array (it's not there by defualt)
		users.put(Default_Activity.getCurrentUser().getId(), Default_Activity
				.getCurrentUser());
		// get and set the number of messages we'll be ignoring initially
		numMessages = lobby.getCurrentRoom().getNumMessages();
		// popups are held back until the initial messages have been shown
		doneInitial = false;
	}

	// fetch item (username) from list via function 
	public String getNameFromId(int id) {
		// Unlike getUser, which returns null for an unknown id, this calls a method on the lookup
		// result and so throws for an id that is not in the table.
		return users.get(id).getName();
	}

	// fetch user object via function
	public User getUser(int id) {
		return users.get(id);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public Hashtable<Integer, User> getUserList() {
		return users;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// do initial check to determine if we've got all the initial messages
		if (!doneInitial) {
			// Counts getView calls, not distinct messages, so redrawn rows also count; with 3 from
			// the room, calls take the count 3→2→1→0 and the fourth call sets doneInitial.
			if (numMessages == 0) {
				doneInitial = true;
			} else {
				numMessages--;
			}
		}
		Msg entry = list.get(position);
		// check if the user is already known to the hashtable
		if (entry.getType().equals("EnterMessage")) {
			// addUserLater ignores ids it has already requested, so this call and the lookup below
			// fetch an enter message's user at most once between them.
			if (!users.containsKey(entry.getUserId())) {
				addUserLater(entry.getUserId());
			}
		}
		// set up layout object
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled views keep earlier settings, so every attribute changed for some rows, such
			// as the gravity that timestamp rows set, is reset for every row.
			convertView = inflater.inflate(R.layout.message_list_item, null);

		}

		TextView senderName = (TextView) convertView
				.findViewById(R.id.senderName);
		// align the username right, vertically centred
		senderName.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		// if this message is from a valid user
		if (entry.getUserId() != 0) {
			try {
				User user = users.get(entry.getUserId());
				// if we can't find them
				if (user == null) {
					// fetch them off the UI thread, and show the row without a name until then
					addUserLater(entry.getUserId());
					// The placeholder is not stored, so the redraw posted after the fetch picks up
					// the real entry.
					user = new User(entry.getUserId());
				}
				// set the GUI text to the name
				senderName.setText(user.getSName());
				// set the GUI background colour to the users custon colour
				entry.setColours(user.getColourM(), user.getColourN());
				// setColours stores the user's colours on the Msg, and the body background set
				// below reads getColourM back from it.
				senderName.setBackgroundColor(entry.getColourN());
			} catch (Exception e) {
				return null;
			}
		} else {
			// otherwise this is a system message, show no sender name
			senderName.setText("");
		}
		// fetch a handle for the messageText view
		TextView messageText = (TextView) convertView
				.findViewById(R.id.messageText);
		// if this is a message that we want the user to read
		if (entry.getType().equals("TextMessage")
				|| entry.getType().equals("PasteMessage")) {
			// change the colour of the message body
			messageText.setBackgroundColor(entry.getColourM());
			senderName.setTextColor(Color.BLACK);
			messageText.setTextColor(Color.BLACK);
			// figure out if consectutive messages are from the same person
			// this is an exception, we're going to look at the Msg previous in the list
			// that's why we have to make sure position is valid
			if (position > 0) {
				// For example, two consecutive text rows from user 7 show the name only on the
				// first; a system row between them brings the name back.
				Msg entryMinus = list.get(position - 1);
				// if the previous message was a valid user text message
				if (entryMinus.getType().equals("TextMessage")
						|| entryMinus.getType().equals("PasteMessage")) {
					// if the ids match
					if (entryMinus.getUserId() == entry.getUserId()) {
						// don't display the name
						senderName.setText("");
					}
				}
			}
		} else {
			// if this is a system message
			messageText.setTextColor(Color.WHITE);
			messageText.setBackgroundColor(Color.BLACK);
			senderName.setTextColor(Color.BLACK);
			// if this is a timestamp message
			if (entry.getType().equals("TimestampMessage")) {
				// align the time stamp at the bottom and display it
				senderName.setText(entry.getDate());
				// Timestamp rows reuse the name view for the date, with white text on black
				// instead of the sender's colours.
				senderName.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.BOTTOM);
				senderName.setTextColor(Color.WHITE);
				senderName.setBackgroundColor(Color.BLACK);
			}
		}
		// set the text size from storage
		int size = entry.getTextSize();
		// Both views take the size stored on the message, so rows can differ in size.
		senderName.setTextSize(size);
		messageText.setTextSize(size);
		// set the body text
		messageText.setText(entry.getBody());
		return convertView;
	}

	// fetch a user from the server and add them to the hashtable
	private void addUser(final int userid) {
		// grab the body from the http request
		HttpEntity entity = campfireApi.httpGet(Default_Activity.getCurrentUser(),
				"users/" + userid + ".xml", Default_Activity.getCurrentUser().getDomain());
		// Called only from addUserLater's thread, so this network read never runs on the UI
		// thread.
		InputStream instream = null;
		// handle the streams
		try {
			instream = entity.getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			lobby.closeStream();
		}
		// set up the XML parser
		RootElement root = new RootElement("user");//set the root
		// make a new user object
		final User newUser = new User(userid);
		// handle all fields
		root.getChild("name").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						newUser.setName(body);
					}
				});
		root.getChild("id").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						newUser.setUserId(Integer.parseInt(body));
					}
				});
		root.getChild("email-address").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						newUser.setEmail(body);
					}
				});
		root.getChild("avatar-url").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {

						// The table is filled only when avatar-url ends, and setColour and
						// shortenName use fields set by earlier elements, so name must come before
						// avatar-url in the response. The popup call runs on the fetch thread.
						newUser.setUrl(body);
						// set the user's colour and shortened display name
						newUser.setColour();
						newUser.shortenName();
						// put the user in the hashtable, unless addInitialUsers has put them there
						// meanwhile: the population list holds that copy
						if (users.containsKey(userid)) {
							return;
						}
						users.put(userid, newUser);
						// if this is not an initial entrance message
						if (doneInitial) {
							// display the popup
							chat.updatePopJoin(newUser);
						}
					}
				});

		try {
			// try to parse the streams and handle them acccordingly
			Xml.parse(instream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
		}

	}
	// fetch a user off the UI thread, once, and show the rows again when they are known
	private void addUserLater(final int userid) {
		// Set.add returns false for an id already present, so only the first request for an id
		// starts a thread.
		if (fetching.add(userid)) {
			new Thread() {
				public void run() {
					addUser(userid);
					// notifyDataSetChanged is posted rather than called so that it runs on the
					// handler's thread, not the fetch thread.
					handler.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}.start();
		}
	}
	// allow chat to add a new message to the list from outside
	public void addItem(Msg msg) {
		// Only appends to the backing list; the list view shows the new row after
		// notifyDataSetChanged is called.
		list.add(msg);
	}
	// allow chat to check the size of the array from outside
	public int listSize() {
		return list.size();
	}

	// read in the initial users we're going to see in the initial messages
	// and add them to the hashtable
	public void addInitialUsers(final int id) {
		// The load runs only while the table holds just the logged-in user, so a repeat call, or
		// one made after a fetch thread has added someone, does nothing.
		int i = users.size();
		String current = "";
		try {
			// only when the logged in user is the sole entry in the hashtable
			if (i == 1) { 
				// fetch the room id's xml
				HttpEntity entity = campfireApi.httpGet(Default_Activity.getCurrentUser(),
						"room/" + id + ".xml", Default_Activity.getCurrentUser().getDomain());
				// grab all the body's content
				BufferedReader buffreader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				
				// Lines collect into current, which is reset at the "<users" line and after each
				// parsed "</user>", so each parse sees one "<user>…</user>" block and everything
				// before the users list is dropped.
				String line;
				// read all the lines in from the buffer
				while (((line = buffreader.readLine()) != null)) {
					// add them to a string
					current = current + line + "\n";
					// if it's the start of the users list
					if (line.contains("<users")) {
						// start collecting from here
						current = "";
					} else {
						// once a closing user tag is reached, parse the collected user
						if (line.contains("</user>")) {
							RootElement root = new RootElement("user");
							// The id and name placeholders are kept only if the block lacks id or
							// name elements.
							final User newUser = new User(11111, "blank");
							// set the end listeners
							root.getChild("avatar-url").setEndTextElementListener(
									new EndTextElementListener() {
										public void end(String body) {
											newUser.setUrl(body);
										}
									});
							root.getChild("name").setEndTextElementListener(
									new EndTextElementListener() {
										public void end(String body) {
											newUser.setName(body);
										}
									});
							root.getChild("email-address").setEndTextElementListener(
									new EndTextElementListener() {
										public void end(String body) {
											newUser.setEmail(body);
										}
									});
							root.getChild("id").setEndTextElementListener(
									new EndTextElementListener() {
										public void end(String body) {
											newUser.setUserId(Integer
													.parseInt(body));
										}
									});

							try {
								Xml.parse(current, root.getContentHandler());
								newUser.setColour();
								// An entry already in the table is kept as is, and the freshly
								// parsed copy is dropped.
								if (!users.containsKey(newUser.getId())) {
									newUser.shortenName();
									users.put(newUser.getId(), newUser);
								}
								// every other user of the room joins the population, as the copy in
								// the hashtable, which getView may have put there first
								if (newUser.getId() != Default_Activity.getCurrentUser().getId()) {
									chat.updatePopJoin(users.get(newUser.getId()));
								}
								current = "";
							}catch (Exception e) {
								// Any parse failure ends the loop, so no users after a bad block
								// are read.
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
