package com.WELDALIA.Campfire;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class RoomViewAdapter extends BaseAdapter
{
	private Context context;
	private List<Room> list;
	/**
	 * These fields are static, shared by every adapter. Each new adapter replaces the dialog, and
	 * each bind of an unlocked room replaces the handler.
	 */
	private static Handler mHandler;
	private static volatile Thread t;
	public static volatile Thread newChat;
	private static Runnable unlock;
	public static Dialog dialog;
	
	public RoomViewAdapter(Context context, List<Room> roomsAL) 
    {
    	this.context = context;
    	list = roomsAL;
    	dialog = new Dialog(context);
    }
    public int getCount() 
    {
    	return list.size();
    } 
	public Object getItem(int pos) 
	{
		return list.get(pos);
	}
	public long getItemId(int pos) 
	{
		return pos;	
	}
	/**
	 * This method sets the initial values and views for each item in the list view.
	 * @param postion Int of the current location of the inputed data in the list.
	 * @param convertView View the recycled row view, or null. <br>
	 * @param parent ViewGroup the parent list. <br>
	 * @return View The view that will be set in the room list.
	 */
	public View getView(final int postion, View convertView, ViewGroup parent) 
	{
		final Room entry = list.get(postion);
    	// Reuse the row view when one is passed in.
    	if(convertView == null)
	    {
	    	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = vi.inflate(R.layout.room_list_item, null);  
	    }
    	
    	final TextView roomTitle = (TextView) convertView.findViewById(R.id.roomTitle);
        roomTitle.setText(entry.getName());
        
        final TextView roomTopic = (TextView) convertView.findViewById(R.id.roomTopic);
        roomTopic.setText(entry.getTopic());
        
        final TextView lastUpdated = (TextView) convertView.findViewById(R.id.lastUpdated);
        lastUpdated.setText(entry.getTime());
        
        final Button joinBtn = (Button) convertView.findViewById(R.id.joinBtn);
		
        // Only unlocked rooms get a join listener. Locked rows get a disabled button.
        if (!entry.getLocked()) {
	   		 joinBtn.setOnClickListener(new View.OnClickListener(){
					
					public void onClick(View v) 
					{
						dialog.setContentView(R.layout.loading);
						dialog.setTitle("Loading");
						dialog.setCancelable(false);
						dialog.show();
						closeStream();
						
						Button jb = (Button) v;
						jb.setEnabled(false);
						// Reads the room from the tag set at bind time, so a recycled row joins
						// the room it currently shows.
						final Room room = (Room) v.getTag();
						
						//POST to the room and then start a thread which streams the room.
						unlock = new Runnable(){
							public void run() {
								joinBtn.setEnabled(true);
							}
					    };
					    
						// A failed join is ignored, and streaming is still started.
						try{
							campfireApi.joinRoom(Default_Activity.getCurrentUser(), ""+room.getId());
						}catch(Exception e){
						}
							try{
								Runnable sThread = new StreamThread(Default_Activity.getCurrentUser(), room);
								t = new Thread(sThread);
								chat.setRoom(room);
								t.start();
							}catch(Exception e2){
								Stream.closeConnection();
							}
					    
						// Loading messages does network I/O, so it runs on its own thread rather
						// than the click thread.
						newChat = new Thread(new Runnable(){
							public void run() {
								lobby.setCurrentRoom(room);
								room.setMessages(Default_Activity.getCurrentUser(), lobby.getCurrentRoom().getNumMessages());
								lobby.changeToRoom(room);
							}
						});
						newChat.start();
					}
				});
         		  
       		 // The Handler binds to the thread running getView, so unlock runs there.
       		 mHandler = new Handler();
       		 joinBtn.setTag(entry);
       		 joinBtn.setEnabled(true);
       		 joinBtn.setText("join");
        }
        else
        {
       		 joinBtn.setEnabled(false);
       		 joinBtn.setText("locked");
        }
    	return convertView;
	}
	
	public static void closeDialog() {
		if(dialog.isShowing()) {
			dialog.setCancelable(true);
			dialog.cancel();
		}
	}	
	
	/**
	 * Callable from any thread. unlock is set only by a join click, and the handler only by
	 * binding an unlocked room.
	 */
	public static void unlockBtn(){
        Thread t = new Thread(){
            public void run(){
                mHandler.post(unlock);
            }
        };
        t.start();
	}
	
	/**
	 * Closes the current stream's connection, which ends the thread reading it, and drops the
	 * reference.
	 */
	public void closeStream() {
		Stream.closeConnection();
		if(t != null)
		{
			t = null;
		}
	}
}
