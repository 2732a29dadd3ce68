/*
 * Lets the user pick an image through the system chooser as soon as the screen opens, shows a
 * preview, and on confirmation uploads it as a multipart POST to the current room. onCreate starts
 * the chooser. onActivityResult turns the returned content URI into a file path with getPath, or
 * falls back to the URI's own path when that query finds nothing, and then wires the cancel and
 * use buttons. The two path fields carry those values into the button listeners and the upload
 * thread. uploadFile reads the current user and current room from Default_Activity and lobby, and
 * reports an IOException or a non-2xx answer with a toast posted to the UI thread.
 */
package com.WELDALIA.Campfire;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowsePicture extends Activity {
	// initialize values
	private static final int SELECT_PICTURE = 1;// code for the picture selection intent
	private String selectedImagePath;// full path to selected file
	private String filemanagerstring;// shortened path (used if getPath() returns null)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_pic);// use the minimal choose_pic layout
		// The chooser is started straight away, so the preview and both buttons have no content
		// until onActivityResult fills them.
		startGetPhoto();
	}

	public void startGetPhoto() {
		// create implicit intent to find pictures
		Intent intent = new Intent();
		// The MIME pattern limits the chooser to image providers, and ACTION_GET_CONTENT hands
		// back a content URI in the result data rather than a file path, which is why getPath is
		// needed later.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// create and start a chooser for the intent
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if an image was returned
		if (resultCode == RESULT_OK) {
			// A cancelled pick fails the RESULT_OK test, so the buttons stay hidden and no upload
			// listener is ever attached.
			if (requestCode == SELECT_PICTURE) {
				// initalize necessary layout objects
				final Button btn = (Button) findViewById(R.id.cancelPicChooseBtn);
				final Button useBtn = (Button) findViewById(R.id.useBtn);
				final ImageView view = (ImageView) findViewById(R.id.chosenPicView);
				// The buttons are shown only after a successful pick, so the use listener always
				// has a selected URI to work with.
				btn.setVisibility(View.VISIBLE);
				useBtn.setVisibility(View.VISIBLE);
				// get the returned image
				final Uri selectedImageUri = data.getData();
				// set the cancel button's effect
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				// grab the path of the image, attempt to use getPath()
				filemanagerstring = selectedImageUri.getPath();
				// filemanagerstring is always set, but selectedImagePath is set only when the
				// media store query returns a DATA value, and that null test chooses which pair of
				// listeners is installed below.
				selectedImagePath = getPath(selectedImageUri);
				// if getPath() works
				if (selectedImagePath != null) {
					// Captured for the Toast context, because inside the anonymous listener "this"
					// refers to the listener.
					final BrowsePicture activity = this;
					useBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// spawn a thread to handle file uploading
							Thread t = new Thread() {
								public void run() {
									try {
										// open the file and upload it
										Uri uri = Uri
												.fromFile(new File(
														selectedImagePath));
										// In this branch the bytes come from a file URI built from
										// the resolved path, while the MIME type is still taken
										// from the original content URI.
										InputStream st = getContentResolver()
												.openInputStream(uri);
										String type = getContentResolver()
												.getType(selectedImageUri);
										// The upload name is the last path segment, so
										// "/storage/pics/cat.jpg" is sent as "cat.jpg".
										String fileName = uri.getLastPathSegment();
										uploadFile(st, type, fileName);
									} catch (Exception e) {
									}
								}
							};
							// start the thread
							t.start();
							// let the user know what's happening
							Toast mytoast = Toast.makeText(activity,
									"Image uploading...", Toast.LENGTH_SHORT);
							// finish() runs right after the thread starts, so the upload outlives
							// this screen, and uploadFile therefore reports failure through
							// runOnUiThread with the application context.
							mytoast.show();
							// close the activity
							finish();
						}
					});

					// update the image viewer with the chosen picture
					view.setImageURI(Uri.parse(selectedImagePath));

				} else {
					final BrowsePicture activity = this;
					// otherwise, if getPath() doesn't work
					// hook up upload button
					useBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Thread t = new Thread() {
								public void run() {
									try {
										// open the picked picture and upload it under the
										// last part of its path
										Uri uri = Uri
												.fromFile(new File(
														filemanagerstring));
										// Unlike the branch above, the data is read straight from
										// the content URI; filemanagerstring only supplies the
										// name, so a URI path "/external/images/media/42" is
										// uploaded as "42".
										InputStream st = getContentResolver()
												.openInputStream(selectedImageUri);
										String type = getContentResolver()
												.getType(selectedImageUri);
										String fileName = uri.getLastPathSegment();
										uploadFile(st, type, fileName);
									} catch (Exception e) {
									}
								}
							};
							t.start();
							Toast mytoast = Toast.makeText(activity,
									"Image uploading...", Toast.LENGTH_SHORT);
							mytoast.show();
							finish();
						}
					});
					// update the image viewer with the chosen picture
					view.setImageURI(Uri.parse(filemanagerstring));
				}

			}
		}
	}
	// get the path from android intent's returned URI
	@SuppressWarnings("deprecation")
	public String getPath(Uri uri) {
		// Stays null when the query gives no cursor or no rows, which sends onActivityResult to
		// its fallback branch.
		String fil = null;
		// define which information we want to get
		String[] projection = { MediaStore.Images.Media.DATA };
		// get a cursor to run through the data
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		// managedQuery leaves the cursor to the activity's lifecycle, so it is not closed here;
		// getColumnIndexOrThrow throws if the cursor has no DATA column.
		if (cursor != null) {
			//if we successfully got something, search for the path
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				fil = cursor.getString(column_index);
			}
		}
		return fil;
	}
	// do the file upload
	public void uploadFile(InputStream fileInputStream, final String type,
			final String fileName) {
		// initialize necessary values
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The same boundary appears in the Content-Type header and in the body, where each part
		// opens with "--" plus the boundary and the body ends with a further "--".
		String boundary = "---------------------------XXX";
		// Caps each read and write at 1024 bytes.
		int maxBufferSize = 1024;

		// The target URL is built from the logged-in user's domain and the current room's id, so a
		// login and a chosen room must both exist before an upload.
		try {
			// make the connection
			URL url = new URL("https://" + 	Default_Activity.getCurrentUser().getDomain() + ".campfirenow.com/room/"
					+ lobby.getCurrentRoom().getId() + "/uploads.xml");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// set parameters
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// set request header
			conn.setRequestMethod("POST");
			// tell the server what to expect
			String userpass = Default_Activity.getCurrentUser().getToken() + ":X";
			// The Authorization value is "Basic " followed by Stream.encode applied to the token
			// plus ":X", so the token takes the user-name position.
			String basicAuth = "Basic " + Stream.encode(userpass);
			conn.setRequestProperty("Authorization", basicAuth);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// open output stream
			DataOutputStream dos = new DataOutputStream(
					conn.getOutputStream());
			// write the file to output stream
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			// The part is named "upload" and carries the caller's file name, which comes from the
			// last URI segment.
			dos.writeBytes("Content-Disposition: form-data; name=\"upload\"; filename=\""
					+ fileName + "\"" + lineEnd);
			dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			// grab the type
			dos.writeBytes("Content-Type: " + type + lineEnd);
			// blank line ends the part headers
			dos.writeBytes(lineEnd);
			// set the buffer size
			int bytesAvailable = fileInputStream.available();
			// Each pass requests min(available, 1024) bytes into the buffer allocated here; with
			// 3000 bytes available the reads return 1024, 1024, 952 and then 0, which ends the
			// loop.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			// write the file in chunks
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}
			// cleanup
			dos.writeBytes(lineEnd);
			// The closing delimiter adds a trailing "--" to the boundary, which marks the end of
			// the multipart body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			// close streams
			fileInputStream.close();
			// The output is flushed and closed before getResponseCode, which sends the request and
			// waits; dividing by 100 accepts any 2xx code, such as 201 / 100 = 2.
			dos.flush();
			dos.close();
			// the service answers 201 Created for a stored upload
			if (conn.getResponseCode() / 100 == 2) {
				// Returning here is the only path that skips the failure toast.
				return;
			}
		} catch (IOException e) {

		}
		// the upload failed or was refused: tell the user, on the UI thread as this screen has closed
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), "Image upload failed", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
