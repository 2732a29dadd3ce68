/*
 * Opens, reads and closes a room's live stream. getConnection puts the new connection in a static
 * field shared by all threads, replacing any earlier one, and also in a per-thread slot. readFrom
 * must then be called on it to authenticate and start reading. closeConnection closes whatever is
 * current, while closeOpened closes it only for the thread that opened it.
 */
package com.WELDALIA.Campfire;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;

/**
 * A room's live message stream. One connection is current at a time, and closing it ends the
 * thread that reads it.
 */
public class Stream {

	/**
	 * The one current stream. Every method that reads or writes it is synchronized on the class.
	 */
	private static HttpURLConnection connection;
	// the connection each stream thread opened
	private static final ThreadLocal<HttpURLConnection> opened = new ThreadLocal<HttpURLConnection>();

	// opens a connection to the room's live stream on the service's streaming host
	public static synchronized HttpURLConnection getConnection(String room) throws IOException {
		connection = (HttpURLConnection) new URL("https://streaming.campfirenow.com/room/" + room
				+ "/live.xml").openConnection();
		opened.set(connection);
		return connection;
	}

	// authenticates with the user's API token; the body keeps delivering lines as messages arrive
	public static HttpEntity readFrom(HttpURLConnection conn, User user) throws IOException {
		// This must come before getInputStream, which sends the request. The token goes as the
		// Basic user name, with X as the password.
		conn.setRequestProperty("Authorization", "Basic " + encode(user.getToken() + ":X"));
		BasicHttpEntity entity = new BasicHttpEntity();
		entity.setContent(conn.getInputStream());
		return entity;
	}

	public static synchronized void closeConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	// closes the connection this thread opened, unless it was closed or replaced since; says whether
	public static synchronized boolean closeOpened() {
		// Example: thread A opens, then thread B opens, so the field holds B's connection. A's
		// call returns false and B's stream stays open.
		if (connection == null || connection != opened.get()) {
			return false;
		}
		closeConnection();
		return true;
	}

	// the Base64 text of the string's bytes
	public static String encode(String text) {
		// NO_WRAP keeps line breaks out of the header value.
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}
}
