/*
 * Holds one chat message and turns its raw type into display text, size and layout. setType reads
 * body and id, so both must be set first; it then replaces the body for event types and sets
 * textSize and twoCol. setColours reads twoCol, so it must come after setType. setDate stores the
 * time already formatted by Room.formatTime.
 */
package com.WELDALIA.Campfire;

public class Msg {

	private boolean sending = false;
	private int id = 0;
	private int roomid = 0;
	private int userid = 0;
	/**
	 * 17 stays only for TextMessage and PasteMessage; setType lowers it for every other type.
	 */
	private int textSize = 17;
	private String body = null;
	private String date = null;
	private String type = null;
	private String senderName = null;
	private int colourN = 0;
	private int colourM = 0;
	private boolean twoCol = true;
	
	/**
	 * This returns a copy of the message.
	 * @return Msg The message's copy.
	 */
	public Msg copy()
	{
		Msg copy = new Msg();
		copy.sending = sending;
		copy.id = id;
		copy.roomid = roomid;
		copy.userid = userid;
		copy.body = body;
		copy.date = date;
		copy.type = type;
		copy.textSize = textSize;
		copy.senderName = senderName;
		copy.colourM = colourM;
		copy.colourN = colourN;
		copy.twoCol = twoCol;
		return copy;
	}
	public int getId(){
		return id;
	}
	
	public void setName(String n){
		senderName = n;
	}
	
	public int getTextSize(){
		return textSize;
	}
	
	public boolean isSending(){
		return sending;
	}
	public int getRoomId(){
		return roomid;
	}
	public int getColourN() {
		return colourN;
	}
	public int getColourM() {
		return colourM;
	}
	public int getUserId(){
		return userid;
	}
	public String getBody(){
		return body;
	}
	public String getDate(){
		return date;
	}
	public String getType(){
		return type;
	}
	
	public void setId(int id){
		this.id = id;
	}
	public void setRoomId(int roomid){
		this.roomid = roomid;
	}
	public void setUserId(int userid){
		this.userid = userid;
	}
	public void setBody(String body){
		this.body = body;
	}
	public void setDate(String date){
		// Input must contain "T" and ":"; the stored value is display text such as "03/05 at 1:30
		// PM", not the raw timestamp.
		this.date = Room.formatTime(date);
	}
	public void setType(String type){
		this.type = type;
		
		if(type.equals("TextMessage") || type.equals("PasteMessage"))
		{
			// A paste of ten or more lines is swapped for a link built from the user's domain, the
			// current room id and this message's id.
			if(type.equals("PasteMessage") && body.split(System.getProperty("line.separator")).length > 9) {
					String url = "https://"+Default_Activity.getCurrentUser().getDomain()+".campfirenow.com/room/"+lobby.getCurrentRoom().getId()+"/paste/"+Integer.toString(id);
					body = "Long paste message, click below to open\n"+url;
			}
		}
		else
		{
			// Timestamps keep twoCol true with a blank body; every other event type becomes
			// one-column.
			if(type.equals("TimestampMessage")) {
				body = " ";
				textSize = 11;
			}
			else {
				twoCol = false;
				textSize = 12;
			}
			if(type.equals("EnterMessage")) {
				body ="has entered the room";
			}
			else if(type.equals("KickMessage")||type.equals("LeaveMessage") ) {
				body ="has left the room";
			}
			else if(type.equals("IdleMessage") ) {				
				body ="has gone idle";
			}
			else if(type.equals("UnidleMessage") ) {				
				body ="is no longer idle";
			}
			else if(type.equals("AllowGuestsMessage") ) {
				textSize = 12;
				body ="has turned on guest access";
			}
			else if(type.equals("LockMessage") ) {
				textSize = 12;
				body ="has locked the room";
			}
			else if(type.equals("UnlockMessage") ) {
				textSize = 12;
				body ="has unlocked the room";
			}
			else if(type.equals("DisallowGuestsMessage")) {
				textSize = 12;
				body ="has turned off guest access";
			}
			else if(type.equals("TopicChangeMessage")) {
				// Prepends to the existing body, so "Plans" becomes "has changed the topic to:
				// Plans"; unlisted types keep their body.
				body ="has changed the topic to: "+ body;
			}
		}
	}
	public void setColours(int colourM, int colourN) {
		this.colourN = colourN;
		// For one-column messages colourM keeps its previous value, 0 by default.
		if(twoCol) {
			this.colourM = colourM;
		}
	}
}
