package com.WELDALIA.Campfire;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

import org.apache.http.entity.StringEntity;

/**
 * Chat screen with three tabs (room, population, transcript) that share one ListView. State lives
 * in static fields so the static methods called from outside the activity reach the current
 * screen.
 */
public class chat extends Activity implements AdWhirlLayout.AdWhirlInterface {
	private static MessageViewAdapter adapter;
	private static PopulationViewAdapter popAdapter;
	private static TranscriptViewAdapter transAdapter;
	private static ImageView avatarView;
	private EditText editor;
	private static TextView nameText;
	private static TextView emailText;
	private static Msg nxtMsg;
	private static String firstMsg;
	private TextView roomLabel;
	private TextView populationLabel;
	private TextView transcriptLabel;
	private LinearLayout sendingLayout;
	private LinearLayout userInfoLayout;
	private EditText sendText;
	private int currentView;
	private Button sendBtn;
	private Button change;
	private Dialog topicDialog;
	private Boolean hasClicked = false;
	private static int counter;
	private ListView listView;
	private static Room thisRoom;
	private static Handler viewHandler = new Handler();//Handles posting to other thread
	private static Runnable mStreamer; //Handles posting to thread
	private Runnable unableToSend; //Tells the user, on the main thread, that a post failed
	private static boolean isPaused;
	private volatile Thread t;
	private User theUser;
	private static NotificationManager mNM;
	private static int NOTIFICATION = 42133742;
	private static Context con;
	private int TO_TRUNCATE = 26; //Length of the prefix stripped from topic change message bodies
	
	//Called when activity is put into background
	@Override
    public void onPause(){
    	super.onPause();
    	// isPaused makes startOp show notifications. Resetting counter starts a new notification
    	// group.
    	isPaused = true;
    	counter=0;
    }
	
	//Called when activity returns to forefront
    @Override
    public void onResume(){
    	super.onResume();
    	// Cancel the persistent notification.
    	mNM.cancel(NOTIFICATION);
    	isPaused = false;
    	// Always returns to the room tab, whatever tab was open before the pause.
    	listView.setAdapter(adapter);
    	listView.setStackFromBottom(true);
    	//Reset Tabs
    	roomLabel.setBackgroundColor(Color.WHITE);
    	roomLabel.setTextColor(Color.BLACK);
    	populationLabel.setBackgroundColor(Color.BLACK);
    	populationLabel.setTextColor(Color.WHITE);
    	transcriptLabel.setBackgroundColor(Color.BLACK);
    	transcriptLabel.setTextColor(Color.WHITE);
    	sendingLayout.setVisibility(View.VISIBLE);
    	userInfoLayout.setVisibility(View.GONE);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	IAdManager adMgr = AdManagerFactory.createInstance(this.getApplication());
    	//If the number of app starts is divisible by 5 and Belmetix has an offer available then show it
        if(Default_Activity.numOfStarts % 5 == 0 && adMgr.hasValidRegistrationData()){
	        adMgr.startMultiOfferActivity();
        	Default_Activity.logStarts();
        }
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.room);
    	con = this; //Reference to self for context
        listView = (ListView)findViewById(R.id.messageView); //Assigns messages view
        Object[] retained = (Object[]) getLastNonConfigurationInstance(); //Holds retained constants
        // retained is null on the first build. After a configuration change it holds the array
        // from onRetainNonConfigurationInstance.
        if(retained == null){ //If first building of view
        	// A room given through setRoom takes priority. The lobby is only used when none was
        	// set.
        	if(thisRoom == null){ //Room not set yet
        		thisRoom = lobby.getCurrentRoom();
        	}
        	// Every row is disabled, so message rows cannot be selected or clicked.
        	adapter = new MessageViewAdapter(this, thisRoom.getList()){
        		@Override
        		//not all items are enabled and are not clickable
        		public boolean areAllItemsEnabled()
        		{
        			return false;
        		}
        		@Override
        		public boolean isEnabled(int position)
        		{
        			return false;
        		}
        	};
        	//open a new thread since network activity can't be performed on main thread
        	Thread th = new Thread(){ 
        		@Override
        		public void run(){
        				//have MessageViewAdapter add initial users of the room
        				adapter.addInitialUsers(thisRoom.getId());
        		}
        	};
        	th.start(); //start up new thread
        	theUser = Default_Activity.getCurrentUser(); //get the user
        	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        	popAdapter = new PopulationViewAdapter(con);
        	
        	currentView = 0; //start out on room tab
        	transAdapter = new TranscriptViewAdapter(con, theUser.getToken(), theUser.getDomain());
        }
        else { //for if the view has been built once before
        	// These indexes must match the array built in onRetainNonConfigurationInstance.
        	adapter = (MessageViewAdapter) retained[0];
        	mNM = (NotificationManager) retained[1];
        	theUser = (User) retained[2];
        	popAdapter = (PopulationViewAdapter) retained[3];
        	currentView = (Integer) retained[4]; 
        	transAdapter = (TranscriptViewAdapter) retained[5];
        }
    	roomLabel = (TextView)findViewById(R.id.roomLabel);
    	populationLabel = (TextView)findViewById(R.id.populationLabel);
    	transcriptLabel = (TextView)findViewById(R.id.transcriptLabel);
    	sendBtn = (Button)findViewById(R.id.button1);
    	sendText = (EditText)findViewById(R.id.edit_text_out);
    	nameText = (TextView)findViewById(R.id.userNameText);
    	emailText = (TextView)findViewById(R.id.userEmailText);
    	avatarView = (ImageView)findViewById(R.id.userAvatarView);
    	sendingLayout = (LinearLayout)findViewById(R.id.sendingLayout);
    	userInfoLayout = (LinearLayout)findViewById(R.id.userInfo);
    	sendText.setText(null);
    	sendBtn.setText("Send");
    	roomLabel.requestFocus();
    	// currentView picks the adapter: 0 for room, 1 for population, 2 for transcript. These
    	// branches must stay in step with the tab click handlers.
    	if (currentView == 0){ //if on room
    		listView.setAdapter(adapter);
    	    listView.setFocusable(false);
    	    listView.setFocusableInTouchMode(false);
    	    //set tab color
    	    roomLabel.setBackgroundColor(Color.WHITE);
    	    roomLabel.setTextColor(Color.BLACK);
    	    sendingLayout.setVisibility(View.VISIBLE);
    	    userInfoLayout.setVisibility(View.GONE);
    	}
    	else if(currentView == 1){ //if on population
    		listView.setAdapter(popAdapter);
    		// Population and transcript list from the top. The room list is stacked from the
    		// bottom in onResume and in the room tab handler.
    		listView.setStackFromBottom(false);
    	    listView.setFocusable(true);
    	    listView.setFocusableInTouchMode(true);
    	    //set tab color
    	    populationLabel.setBackgroundColor(Color.WHITE);
    	    populationLabel.setTextColor(Color.BLACK);
    	    sendingLayout.setVisibility(View.GONE);
    	    userInfoLayout.setVisibility(View.VISIBLE);
    	}
    	else if(currentView == 2){ //if on transcript
    		listView.setAdapter(transAdapter);
    		listView.setStackFromBottom(false);
    	    listView.setFocusable(true);
    	    listView.setFocusableInTouchMode(true);
    	    //set tab color
    	    transcriptLabel.setBackgroundColor(Color.WHITE);
    	    transcriptLabel.setTextColor(Color.BLACK);
    	    sendingLayout.setVisibility(View.GONE);
    	    userInfoLayout.setVisibility(View.GONE);
    	}
    	// New rows always scroll into view.
    	listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    	listView.setTextFilterEnabled(true);
    	// Removes the row separators completely.
    	listView.setDivider(null);
    	listView.setDividerHeight(0);
    	setTitle(thisRoom.getName() + " - " + thisRoom.getTopic());
    	// Starts a fresh notification group for this screen.
    	counter = 0;
    	firstMsg = "";	
    	//New Runnable for new thread to handle adding a new message
    	mStreamer = new Runnable()
    	{ 
    		@Override
    	    public void run()
    	    { 
    			thisRoom.addMessage(nxtMsg);
    			adapter.notifyDataSetChanged();
    			// A null message is treated as a lost connection.
    			if (nxtMsg != null){ //Are we still connected
    				if(adapter.getUserList().containsKey(nxtMsg.getUserId()) && nxtMsg.getType().equals("EnterMessage")) //If a new user has entered update population
	 					updatePopJoin(adapter.getUser(nxtMsg.getUserId()));
	    			else if(nxtMsg.getType().equals("LeaveMessage")){ //If a user has left the room update the population
	    				updatePopLeave(adapter.getUser(nxtMsg.getUserId()));
	    			}
	    			else if(nxtMsg.getType().equals("TopicChangeMessage")) //If a new topic, update it.
	    				setNewTopic(nxtMsg.getBody().substring(TO_TRUNCATE));
    			}
    			else{
    				Toast t = Toast.makeText(getApplicationContext(), "Could not send message: Try re-joining", Toast.LENGTH_SHORT);
    				t.show();
    			}
    			// This is the only place hasClicked is cleared, and only the user's own message
    			// clears it: until then every later send is ignored. An incoming message leaves the
    			// draft and the count of sent messages alone.
    			if (isOwnText(nxtMsg)){
    				hasClicked = false; //The message has been sent
    				sendText.setText("");
    				Default_Activity.addOneMessage();
    				t = null;
    			}
    	    }
    		};
    	unableToSend = new Runnable(){
    		public void run(){
    			Toast unableToSend = Toast.makeText(con, "Unable to send message", Toast.LENGTH_SHORT);
    			unableToSend.show();
    		}
    	};
     	
         sendText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
 
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
             	// Blank or whitespace-only text is never sent.
             	if(v.getText().toString().trim().length() > 0){
             			// Allows one send at a time, so repeated taps or Enter presses do nothing
             			// while a send is in flight.
             			if(hasClicked == false){
             				hasClicked = true;
            			//Creates a new thread to handle putting the message remotely
             				t = new Thread(new Runnable() {                
     
             					public void run() {                
             						Msg sent = new Msg();
             						sent.setBody(sendText.getText().toString());
             						sent.setUserId(Default_Activity.getCurrentUser().getId());
             						sent.setType("TextMessage");
             						String sendT = sendText.getText().toString();
             						// The message is shown locally before postToRoom is called, so
             						// it appears whether or not the post succeeds.
             						postMessage(sent);
             						try{
             							// postToRoom returns null when the post fails
             							if(campfireApi.postToRoom(theUser, thisRoom, sendT) == null){ //send message
             								viewHandler.post(unableToSend);
             							}
             						}
             						catch(Exception e){
             							viewHandler.post(unableToSend);
             						}
            				
             					}              
             				});
            			//Start the new thread that puts the message
             				t.start();              
             			}
             	}
             	// Always consumes the editor action, even when nothing is sent.
             	return true;
             }
         });
         sendBtn.setOnClickListener(new View.OnClickListener() {
        	 
         public void onClick(View v) {
         	// Same rules as the editor action: no blank text and one send at a time.
         	if(sendText.getText().toString().trim().length() > 0){
         			if(hasClicked == false){
         				hasClicked = true;
         				t = new Thread(new Runnable() {                
 
         					public void run() {                
         						Msg sent = new Msg();
         						sent.setBody(sendText.getText().toString());
         						sent.setUserId(Default_Activity.getCurrentUser().getId());
         						sent.setType("TextMessage");
         						String sendT = sendText.getText().toString();
         						// Posted before the network call, as in the editor action path.
         						postMessage(sent);
         						try{
         							if(campfireApi.postToRoom(theUser, thisRoom, sendT) == null){
         								viewHandler.post(unableToSend);
         							}
         						}
         						catch(Exception e){
         							viewHandler.post(unableToSend);
         						}
        				
         					}              
         				});
         				t.start();              
         			}
         	}
         }
         });
     
         //If the room tab is clicked.
         roomLabel.setOnClickListener(new View.OnClickListener() {
 			
 			public void onClick(View v) {
 				roomLabel.setBackgroundColor(Color.WHITE);
 			   	roomLabel.setTextColor(Color.BLACK);
 			   	populationLabel.setBackgroundColor(Color.BLACK);
 			   	populationLabel.setTextColor(Color.WHITE);
 			   	transcriptLabel.setBackgroundColor(Color.BLACK);
 			   	transcriptLabel.setTextColor(Color.WHITE);
 			   	sendingLayout.setVisibility(View.VISIBLE);
 		    	userInfoLayout.setVisibility(View.GONE);
 		    	currentView = 0; //on room tab now
 		    	listView.setAdapter(adapter);
 		    	listView.setStackFromBottom(true);
 		    	listView.setFocusable(false);
 		    	listView.setFocusableInTouchMode(false);
 		    	
 			}
         });
         //If the population tab is clicked
         populationLabel.setOnClickListener(new View.OnClickListener() {
 			
 			public void onClick(View v) {
 				roomLabel.setBackgroundColor(Color.BLACK);
 			   	roomLabel.setTextColor(Color.WHITE);
 			   	populationLabel.setBackgroundColor(Color.WHITE);
 			   	populationLabel.setTextColor(Color.BLACK);
 			   	transcriptLabel.setBackgroundColor(Color.BLACK);
 			   	transcriptLabel.setTextColor(Color.WHITE);
 			   	sendingLayout.setVisibility(View.GONE);
 		    	userInfoLayout.setVisibility(View.VISIBLE);
 		    	currentView = 1; //on population tab
 		    	listView.setAdapter(popAdapter);
 		    	listView.setStackFromBottom(false);
 		    	listView.setFocusable(true);
 		    	listView.setFocusableInTouchMode(true);
 		    	
 			}
         });
         //If the transcript tab is clicked
         transcriptLabel.setOnClickListener(new View.OnClickListener() {
 			
 			public void onClick(View v) {
 				roomLabel.setBackgroundColor(Color.BLACK);
 			   	roomLabel.setTextColor(Color.WHITE);
 			   	populationLabel.setBackgroundColor(Color.BLACK);
 			   	populationLabel.setTextColor(Color.WHITE);
 			   	transcriptLabel.setBackgroundColor(Color.WHITE);
 			   	transcriptLabel.setTextColor(Color.BLACK);
 			   	sendingLayout.setVisibility(View.GONE);
 		    	userInfoLayout.setVisibility(View.GONE);
 		    	currentView = 2; //on transcript tab
 		    	listView.setAdapter(transAdapter);
 		    	listView.setStackFromBottom(false);
 		    	listView.setFocusable(true);
 		    	listView.setFocusableInTouchMode(true);
 				
 			}
         });   
 		LinearLayout layout = (LinearLayout)findViewById(R.id.lL2);      
 	    AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
 	    adWhirlLayout.setAdWhirlInterface(this);
 	    RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
 	    adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
 	    layout.addView(adWhirlLayout, adWhirlLayoutParams);
 	    
 	    layout.invalidate();
 	    //Resets values in RoomViewAdapter that are used for dialogs should they not be there
 	    RoomViewAdapter.newChat = null;
 	    RoomViewAdapter.closeDialog();
 	    // Keeps the keyboard hidden when the screen opens.
 	    this.getWindow().setSoftInputMode(
 	    	      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.room_menu, menu);
        return true;
    }
    
    //Pass to the population adapter to update the view
    public static void updatePopJoin(final User user){
    	// The threads that fetch users call this too, so the adapter changes on the main thread.
    	// popAdapter is created in onCreate, before any of them starts.
    	viewHandler.post(new Runnable(){
    		public void run(){
    			popAdapter.updateJoin(user);
    			popAdapter.notifyDataSetChanged();
    		}
    	});
    }
  //Pass to the population adapter to update the view
    public static void updatePopLeave(User user){
    	popAdapter.updateLeave(user);
    	popAdapter.notifyDataSetChanged();
    }
    
    //Shows a users information on the population tab
    public static void showUserInfo(String name, String email, String avatar){
    	// Uses the views from the most recent onCreate.
    	nameText.setText(name);
    	emailText.setText(email);
    	try{
        	Drawable image = ImageOperations(con,avatar);
        	// A null image means the URL was malformed or could not be read.
        	if(image != null){
        		avatarView.setImageDrawable(image);
        	}
        	else{
        		avatarView.setImageResource(R.drawable.default_avatar);
        	}
    	}
    	catch(Exception e){
    		avatarView.setImageResource(R.drawable.default_avatar);
    	}
    }
    
    private static Object fetch(String address) throws MalformedURLException,IOException {  
        URL url = new URL(address);  
        // getContent returns whatever object the URL's content handler produces. ImageOperations
        // casts it to an InputStream.
        Object content = url.getContent();  
         return content;  
    }  
    
    //Creates the drawable object for avatar image
    private static Drawable ImageOperations(Context ctx, String url) {
        Drawable d = null;
		try {
			InputStream in = (InputStream) fetch(url);
			d = Drawable.createFromStream(in, "src");
			in.close();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}  
   
        return d;  
    }
    
    @Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	    switch (item.getItemId()) { 	  
	    	case R.id.lock_room:{
	    		Thread j = new Thread() {
	    			@Override
	    			public void run() {
	    				// Appending "" turns the room id into the string lockRoom takes.
	    				campfireApi.lockRoom(theUser, thisRoom.getId() + "");
	    			}
	    		};
	    		j.start();
	    		// The toast appears at once and does not wait for the request's result.
	    		Toast toast = Toast.makeText(getApplicationContext(), "Room locked", Toast.LENGTH_SHORT);
	    		toast.show();
	    		return true;
	    	}
	    	case R.id.unlock_room:{
	    		Thread j = new Thread() {
	    			@Override
	    			public void run() {
	    				campfireApi.unlockRoom(theUser, thisRoom.getId() + "");
	    			}
	    		};
	    		j.start();
	    		Toast toast = Toast.makeText(getApplicationContext(), "Room unlocked", Toast.LENGTH_SHORT);
	    		toast.show();
	    		return true;
	    	}
	    	case R.id.change_topic:{        	
	    		topicDialog = new Dialog(this);
	    		topicDialog.setContentView(R.layout.topicchange);
	    		topicDialog.setTitle("New Topic");
	    		topicDialog.setCancelable(true);
	    		topicDialog.show();
	    		change = (Button) topicDialog.findViewById(R.id.changeBtn);
	    		editor = (EditText)topicDialog.findViewById(R.id.editText1);
	    		editor.setSelected(false);
            
	    		change.setOnClickListener(new View.OnClickListener() {           
                
	    			public void onClick(View v) {   
	    				// A blank topic is ignored and the dialog stays open.
	    				if(editor.getText().toString().trim().length() > 0){
	    					Thread t = new Thread() {
	    						@Override
	    						public void run() {
	    							try{
	    								change.setEnabled(false); 
	    								//Escape the topic so it can't break the XML body
	    								String xml = "<room><topic>" + TextUtils.htmlEncode(editor.getText().toString()) + "</topic></room>";
				    	        
	    								StringEntity se = new StringEntity( xml,  "UTF-8"); 
	    								se.setContentType("application/xml");
				    	        
	    								// The path is built from the room id, so id 42 gives
	    								// "room/42.xml".
	    								campfireApi.httpPut(theUser, "room/" + thisRoom.getId() + ".xml", se, theUser.getDomain());
	    							}
	    							catch(Exception e){
	    						
	    							}

	    						}       
	    					};
	    					// The dialog closes before the request starts. A failed request is
	    					// swallowed, and the new topic only appears when a topic change
	    					// message comes back.
	    					topicDialog.cancel();
	    					t.start();
	    					Toast uploadMessage = Toast.makeText(con, "Topic changing...", Toast.LENGTH_SHORT);
	    					uploadMessage.show();      
	    				}
	    			}              
	    		});     
	    		return true;            
	    	}
	    	case R.id.upload_picture:{
	    		Intent i = new Intent(con, BrowsePicture.class);
	    		startActivity(i);
	    		return true;
	    	}
	    	default: return super.onOptionsItemSelected(item);
	    }            
	}           
    
    
    @Override
    //Gets the necessary data so that the activity views won't have to be rebuilt
    public Object[] onRetainNonConfigurationInstance(){
		// The order here must match the indexes read back in onCreate: adapter, mNM, theUser,
		// popAdapter, currentView, transAdapter. currentView is boxed to an Integer.
		Object[] adap = {adapter, mNM, theUser, popAdapter, currentView, transAdapter};
		return adap;
    }
    
    //Static method to pass a new incoming message here to start new thread in order to update view
    protected static void startOp(final Msg nextMsg){
		// Runs off the main thread. Views are only updated through mStreamer on viewHandler.
		Thread t = new Thread(){ 
			@Override
			public void run(){
				
					// Notifications appear only while the screen is paused, and only for text,
					// paste and upload messages. A null message tells that the stream has ended.
					if(isPaused == true && nextMsg != null){ //If the view is in background show a notification
						if(nextMsg.getType().equals("TextMessage") || nextMsg.getType().equals("PasteMessage")){
							showNotification(nextMsg.getBody());
						}	
						else if (nextMsg.getType().equals("UploadMessage")){
							showNotification("Upload posted");
						}
					}
			    			//Don't re-add messages from yourself
					if(!isOwnText(nextMsg)){
			    		// Views may only be touched on the main thread, so the update is posted
			    		// through viewHandler.
			    		postMessage(nextMsg); //request UI change
					}
			 }
		};
		t.start(); //start the new thread
    }
    
    //Whether the message is a text message of the logged in user
    private static boolean isOwnText(Msg msg){
    	return msg != null && msg.getUserId() == Default_Activity.getCurrentUser().getId() && msg.getType().equals("TextMessage");
    }
    
    //Hands a message to mStreamer on the main thread. Each post carries its own message, as
    //mStreamer reads it from the shared field nxtMsg.
    private static void postMessage(final Msg msg){
    	viewHandler.post(new Runnable(){
    		public void run(){
    			nxtMsg = msg;
    			mStreamer.run();
    		}
    	});
    }
    
    //Called when a new topic is set
    public void setNewTopic(String top){
    	// The stored topic comes from nxtMsg, not from the argument, so this must run while nxtMsg
    	// still holds the topic change message.
    	thisRoom.setTopic(nxtMsg.getBody().substring(TO_TRUNCATE));
    	setTitle(thisRoom.getName() + " - " + top);
    }
    
    //When a user has joined a new room and the room is set
    public static void setRoom(Room room){
    	// Once set, onCreate uses this room instead of asking the lobby.
    	thisRoom = room;
    }
    
    //Add message to the room
    public static void addMessage(Msg msg){
    	// Requires a room from setRoom or onCreate, otherwise throws NullPointerException.
    	thisRoom.addMessage(msg);
    }
    
    //Handles notifications.  Will be for when activity put in background.  If a user clicks
    //A notification they will be taken to the last active room at the time of the notification
    public static void showNotification(String message){
    	// Counts notifications since the last pause. onPause and onCreate reset it to 0.
    	counter++;
    	int icon = R.drawable.icon;        // icon from resources
    	CharSequence tickerText = "New Message";              // ticker-text
    	long when = System.currentTimeMillis();         // notification time
    	Notification notification = new Notification(icon, tickerText, when);
    	// SINGLE_TOP with CLEAR_TOP brings back the existing chat screen rather than stacking a
    	// new one.
    	Intent intent = new Intent(con, chat.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	PendingIntent contentIntent = PendingIntent.getActivity(con, 0, intent, 0);
    	// Only the first message plays sound and vibrates. Later ones are silent and grouped:
    	// after the third message the title reads "3 New Messages" and the text is still the first
    	// message.
    	if (counter ==1){
    		firstMsg = message;
    		notification.setLatestEventInfo(con, "New Message", message, contentIntent);
    		
    		notification.defaults |= Notification.DEFAULT_SOUND;
    		notification.defaults |= Notification.DEFAULT_VIBRATE;

    	    
    	}
    	else {
    		notification.setLatestEventInfo(con, Integer.toString(counter) + " New Messages", firstMsg, contentIntent);
    		notification.sound = null;
    		notification.vibrate = null;
    	}
    	
        // Send the notification.
        mNM.notify(NOTIFICATION, notification);

    }

	@Override
	public void adWhirlGeneric() {
		
	}
	

}
