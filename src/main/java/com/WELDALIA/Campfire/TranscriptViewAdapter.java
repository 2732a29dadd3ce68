/*
 * Shows one row whose Go button fetches the current room's transcript for the picked day and puts
 * it in the viewer. Each click starts a thread that runs transcript, which reads the XML line by
 * line, cuts it into single messages and looks up each sender through nameOf. Both use get for
 * authenticated requests on the user's domain. Sender names live in a table shared by all clicks,
 * so an id that already has an entry is not fetched again while this adapter lives.
 */
package com.WELDALIA.Campfire;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * The chat screen's transcript tab: one row holding a date picker, the Go button and a viewer
 * that shows the current room's messages of the picked day.
 */
public class TranscriptViewAdapter extends BaseAdapter {

	private Context context;
	private String token;
	private String domain;
	// sender names by user id, each asked for once
	private Hashtable<Integer, String> names = new Hashtable<Integer, String>();

	public TranscriptViewAdapter(Context context, String token, String domain) {
		this.context = context;
		this.token = token;
		this.domain = domain;
	}

	public int getCount() {
		// Always a single row. getItem has no item behind it.
		return 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.transcript_view_item, null);
		}
		final DatePicker picker = (DatePicker) convertView.findViewById(R.id.datePicker1);
		final TextView viewer = (TextView) convertView.findViewById(R.id.transcriptViewer);
		Button go = (Button) convertView.findViewById(R.id.transcriptGo);
		go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// DatePicker months count from 0, hence the +1: 5 July 2011 gives
				// transcript/2011/7/5.xml.
				final String path = "room/" + lobby.getCurrentRoom().getId() + "/transcript/" + picker.getYear()
						+ "/" + (picker.getMonth() + 1) + "/" + picker.getDayOfMonth() + ".xml";
				// network work runs off the UI thread, the result is shown on it
				new Thread() {
					public void run() {
						final String transcript = transcript(path);
						// A TextView may only be changed on the UI thread, so the text is posted
						// back to it.
						viewer.post(new Runnable() {
							public void run() {
								viewer.setText(transcript);
							}
						});
					}
				}.start();
			}
		});
		return convertView;
	}

	// one line per message: time, sender's name and body
	private String transcript(String path) {
		String text = "";
		String xml = "";
		try {
			BufferedReader reader = get(path);
			String line;
			while ((line = reader.readLine()) != null) {
				// The wrapper's opening and closing lines are dropped, so each parsed chunk holds
				// one message element.
				if (line.contains("<messages") || line.contains("</messages")) {
					continue;
				}
				xml += line + "\n";
				// A message spans several lines, so the chunk is parsed and reset only when its
				// closing tag arrives. A null parse adds no line.
				if (line.contains("</message>")) {
					Msg msg = campfireApi.parseMsg(xml);
					xml = "";
					if (msg != null) {
						text += msg.getDate() + " " + nameOf(msg.getUserId()) + " " + msg.getBody() + "\n";
					}
				}
			}
		} catch (IOException e) {
		}
		// On a read failure, the lines built so far are returned; if nothing was read, the result
		// is empty.
		return text;
	}

	private String nameOf(int userId) {
		// Id 0 gets an empty name without a request.
		if (userId == 0) {
			return "";
		}
		if (!names.containsKey(userId)) {
			final String[] name = { "" };
			RootElement root = new RootElement("user");
			root.getChild("name").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					name[0] = body;
				}
			});
			try {
				Xml.parse(get("users/" + userId + ".xml"), root.getContentHandler());
			} catch (Exception e) {
			}
			// An empty name is stored when the request or the parse fails, so that id is not asked
			// for again.
			names.put(userId, name[0]);
		}
		return names.get(userId);
	}

	// a GET on the user's domain, authenticated with the token as every other request is
	private BufferedReader get(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + domain + ".campfirenow.com/" + path)
				.openConnection();
		// Same Basic scheme as Stream.readFrom: the token as user name, X as password.
		conn.setRequestProperty("Authorization", "Basic " + Stream.encode(token + ":X"));
		return new BufferedReader(new InputStreamReader(conn.getInputStream()));
	}
}
