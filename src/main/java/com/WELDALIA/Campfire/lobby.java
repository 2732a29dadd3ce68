package com.WELDALIA.Campfire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.belmetix.mobile.sdk.AdManagerFactory;
import com.belmetix.mobile.sdk.IAdManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;

//Allows user to select a chat room.
public class lobby extends Activity implements AdWhirlLayout.AdWhirlInterface{
	private static RoomViewAdapter adapter;
	private List<Room> roomsAL;
	private static User theUser;
	private static TextView latest;
	private static Runnable toastIt;
	private static Runnable changeView;
	private static ListView listView;
	private static String status;
	private static Room nextRoom;
	private Toast toast;
	private Drawable image;
	public static String latestmsg = "";
	static final Handler mHandler = new Handler();
	private static Handler viewHandler = new Handler();
	static final Runnable mStreamer = new Runnable() {
		public void run() {
			latest.setText(latestmsg);
		}
	};
	//Sets the user
	public static void setUser(User newUser)
	{
		theUser = newUser;
	}

	//When starting activity, the user's name is displayed and the rooms available are shown.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roomlobby);
		//If first creation
		final Object[] configData = (Object[])getLastNonConfigurationInstance();
		if(configData == null)
		{
			//Gets the user
			if(theUser == null)
			{
				theUser = Default_Activity.getCurrentUser();
			}
			if(theUser == null)
			{
				theUser = new User(Default_Activity.getUserName(), Default_Activity.getPassword(), Default_Activity.getDomain());
			}
			// If the name cannot be shortened, control goes back to the login screen. The dialog
			// is closed, the login button is restored and this activity finishes before any view
			// is touched.
			try{
				theUser.shortenName();
			}catch (Exception e){
				Toast.makeText(this, "Error Connecting: Please Try Again", Toast.LENGTH_SHORT).show();
				Default_Activity.tr = null;
				Default_Activity.closeDialog();
				Default_Activity.loginBtn();
				finish();
				return;
			}
			//Gets the list of rooms
			roomsAL = Default_Activity.getRoomList();
			//Gets the user's avatar from its URL
			try{
				image = ImageOperations(this, theUser.getUrl());
				if(image == null)
				{
					//Sets it to the default if there is no user avatar
					Resources res = getResources();
					image = res.getDrawable(R.drawable.default_avatar);
				}
			}catch (Exception e){
				image = getResources().getDrawable(R.drawable.default_avatar);
			}
			// Every row reports disabled, so the ListView never treats a row as selectable.
			adapter =  new RoomViewAdapter(this, roomsAL){
				//Set all items disabled
				@Override
				public boolean areAllItemsEnabled()
				{
					return false;
				}
				@Override
				public boolean isEnabled(int position){
					return false;
				}
			};
		}
		else //upon orientation change
		{
			// The indices must match the order of the array built in
			// onRetainNonConfigurationInstance: user, rooms, avatar, adapter.
			theUser = (User) configData[0];
			roomsAL = (List<Room>) configData[1];
			image = (Drawable) configData[2];
			adapter = (RoomViewAdapter) configData[3];
		}
		//Initialize views
		TextView welcomeText = (TextView)findViewById(R.id.welcomeText);
		TextView defaultMessage = (TextView)findViewById(R.id.roomsAvailableText);
		ImageView avatar = (ImageView)findViewById(R.id.avatarView);
		//Display avatar
		avatar.setImageDrawable(image);
		welcomeText.setText("Hi, " + theUser.getName() + "!");
		defaultMessage.setText("Rooms available: " + Integer.toString(roomsAL.size()));
		//Define Runnable
		changeView = new Runnable(){
			public void run() {
				joinRoom();		
			}
		};
		//Define Runnable
		toastIt = new Runnable(){
			public void run(){
				//Cancel any toast still showing
				if(toast != null){
					toast.cancel();
					toast = null;
				}
				//Set the toast
				if(status != null && status.equals("423"))
				{
					toast = Toast.makeText(getApplicationContext(), "Cannot connect: Room is locked", Toast.LENGTH_SHORT);
					// told once, so a later failure is told for what it is
					status = null;
					closeStream();
				}
				else
					toast = Toast.makeText(getApplicationContext(), "Could not connect", Toast.LENGTH_SHORT);
				toast.show();
			}
		};
		//Initialize ListView and set scrollbar fading false
		listView = (ListView) findViewById(R.id.roomsListView);

		listView.setAdapter(adapter);

		listView.setTextFilterEnabled(true);
		listView.setScrollbarFadingEnabled(false);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

		LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout2);
		try{
			//Configure the Ad
			AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
			adWhirlLayout.setAdWhirlInterface(this);
			RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(adWhirlLayout, adWhirlLayoutParams);
			layout.invalidate();
		}catch (Exception e){
		}
		try{
			//Configure the ad unit
			IAdManager adManager = AdManagerFactory.createInstance(getApplication());
			// The registration prompt is driven by launch count, here an interval of 5 launches.
			adManager.setRegistrationInterval(5);
			adManager.setRegistrationMode(IAdManager.RegistrationMode.RegistrationAfterIntervalInLaunches); 
			// The first two whitespace-separated tokens of the name become first and last name. A
			// one-word name throws at the second nextToken, so the email is never set; the catch
			// below swallows this.
			StringTokenizer st = new StringTokenizer(Default_Activity.getCurrentUser().getName());
			adManager.setRegistrationData("first_name", st.nextToken()); 
			adManager.setRegistrationData("last_name", st.nextToken()); 
			adManager.setRegistrationData("email", Default_Activity.getCurrentUser().getEmail()); 
		}catch (Exception e){}
		// Setup is done, so the login dialog is dismissed and the login button reset.
		Default_Activity.tr = null;
		Default_Activity.closeDialog();
		Default_Activity.loginBtn();
	}

	@Override
	public Object[] onRetainNonConfigurationInstance(){
		// The element order is read back by index in onCreate.
		final Object[] adap = new Object[]{theUser, roomsAL, image, adapter};
		return adap;
	}

	protected void joinRoom()
	{
		Intent i = new Intent(this, chat.class);
		startActivity(i);
	}
	protected static void changeToRoom(Room room)
	{
		// A room only counts as joinable when its list is non-null and non-empty. Otherwise the
		// join dialog is closed, the button unlocked and a failure toast shown.
		if(room.getList() != null && room.getList().size() > 0){
		Thread t = new Thread(){
			public void run(){
				// The view change goes through viewHandler, so joinRoom runs on the handler's
				// thread, not on this new thread.
				viewHandler.post(changeView);
				Default_Activity.joinedRoom();
			}
		};
		t.start();
		}else{
			RoomViewAdapter.closeDialog();
			RoomViewAdapter.unlockBtn();
			viewHandler.post(toastIt);
		}
	}
	private Object fetch(String address) throws MalformedURLException,IOException {    
		URL url = new URL(address);    
		Object content = url.getContent();    
		return content;
	}
	//Downloads the image at the passed URL
	private Drawable ImageOperations(Context ctx, String url) 
	{
		// A bad URL or an I/O error yields null, which the caller swaps for the default avatar.
		// Other exceptions reach the caller's catch.
		Drawable d = null;
		try {
			//Set drawable from the image at the passed URL
			InputStream in = (InputStream) this.fetch(url);
			d = Drawable.createFromStream(in, "src");
			in.close();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return d;
	}

	//Gets the next room
	public static Room getCurrentRoom()
	{
		return nextRoom;
	}

	//Sets the next room
	public static void setCurrentRoom(Room room)
	{
		nextRoom = room;
	}
	//Closes the room stream and leaves the current room
	public static void closeStream(){
		// The room is left only when one was recorded. adapter.closeStream runs either way, so
		// adapter must already be set.
		if (nextRoom != null){
			Stream.closeConnection();
			campfireApi.leaveRoom(theUser, ""+nextRoom.getId());
		}
		adapter.closeStream();
	}


	//Logs usage, refreshes the room list and closes any open stream when returning to the lobby
	public void onResume()
	{
		// Logging and closing the stream run off the calling thread. The adapter is rebuilt over
		// the same room list each time the lobby is shown again.
		Thread t = new Thread(new Runnable(){
			public void run(){
				Default_Activity.logMessages();
				Default_Activity.numOfStarts++;
				Default_Activity.logStarts();
				closeStream();
			}
		});
		adapter =  new RoomViewAdapter(this, roomsAL);
		listView.setAdapter(adapter);
		Default_Activity.closeDialog();
		t.start();
		super.onResume();
	}

	@Override
	public void adWhirlGeneric() {
	}
	public static void setStatus(String s){
		status = s;
	}
}
