package com.WELDALIA.Campfire;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;

public class Room {

	private String name;
	private int id;
	private boolean locked;
	private String topic;
	private List<Msg> messageList;
	private String lastMessageTime;
	/**
	 * Default count of recent messages fetched when a room is joined.
	 */
	private int NUM_MESSAGES = 20;
	
	public Room() {
		name = null;
		id = 0;
		locked = false;
		topic = "no topic";
		messageList = new ArrayList<Msg>();
	}

	/**
	 * This alternate constructor sets the room name, topic, id, and locked field.
	 * @param nm The name of the room.
	 * @param top The topic of the room.
	 * @param i The Id of the room.
	 * @param loc Whether the room is locked.
	 */
	public Room(String nm, String top, int i, boolean loc) {
		name = nm;
		if(top == null){
			topic = "no topic";
		}else{
			topic = top;
		}
		id = i;
		locked = loc;
		messageList = new ArrayList<Msg>();
	}
	
	/**
	 * This returns the number of recent messages to load.
	 * @return int The number of messages.
	 */
	public int getNumMessages() {
		return NUM_MESSAGES;
	}
	
	/**
	 * This returns a copy of the room.
	 * @return Room The room's copy.
	 */
	public Room copy() {
		Room copy = new Room();
		copy.name = name;
		copy.topic = topic;
		copy.id = id;
		copy.locked = locked;
		// Shares the same message list, so messages added through the copy also appear in this
		// room.
		copy.messageList = messageList;
		copy.lastMessageTime = lastMessageTime;
		return copy;
	}
	
	/**
	 * This method gets the last number of messages in a room from the api. It is used
	 * when a new chat is joined.
	 * @param theUser User the user joining the room.
	 * @param roomNum The number of messages to fetch.
	 */
	public void setMessages(User theUser, int roomNum) {
		// The list is replaced before the fetch. If reading fails, the room keeps whatever
		// messages were parsed up to that point.
		try {
			messageList = new ArrayList<Msg>();
			HttpEntity messages = campfireApi.recentMessages(theUser, this.id, roomNum);
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(messages.getContent()));
			String currentLine = "";
			String xml = "";
			
			while((currentLine = streamReader.readLine()) != null) {
				// Skips the opening wrapper line so it never reaches the parser. The closing
				// wrapper ends the read.
				if(currentLine.contains("<messages")) {
					continue;
				}
				if(currentLine.contains("</messages")) {
					return;
				}
				xml += currentLine+"\n";
				// Lines collect until one closes a message, and then that block is parsed as one
				// Msg.
				if(currentLine.contains("</message>")) {
					try {
						messageList.add(campfireApi.parseMsg(xml));
						xml = "";
					
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * This method sets the room name.
	 * @param n The passed room name.
	 */
	public void setName(String n){
		name = n;
	}

	/**
	 * This method sets the id of the room.
	 * @param i The id of the room.
	 */
	public void setId(int i) {
		id = i;
	}

	/**
	 * This method returns the name.
	 * @return String The name of the room.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * This method returns the topic of the room.
	 * @return String The topic of the room.
	 */
	public String getTopic(){
		return topic;
	}
	
	/**
	 * This method sets the topic of the room.
	 * @param top The topic to be set.
	 */
	public void setTopic(String top){
		topic = top;
	}
	
	/**
	 * This method sets whether a room is locked.
	 * @param b If the room is locked.
	 */
	public void setLocked(boolean b) {
		locked = b;
	}
	
	/**
	 * This method returns if a room is locked or not.
	 * @return boolean Whether the room is locked.
	 */
	public boolean getLocked() {
		return locked;
	}

	/**
	 * This method returns the id of the room.
	 * @return int The id of the room.
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * This method takes in the messages time stamp and formats it accordingly.
	 * @param dateTimeString The unformatted Date string.
	 * 
	 * No return value.
	 */
	public void setTime(String dateTimeString) {
		lastMessageTime = formatTime(dateTimeString);
	}
	
	/**
	 * Input must contain "T" and ":". Example: "2011-03-05T18:30:00Z" in a zone 5 h behind UTC,
	 * with no daylight time on that date, gives hour 13, shown as "03/05 at 1:30 PM". Seconds are
	 * dropped.
	 */
	public static String formatTime(String dateTimeString) 
	{
		//This is the date and time in the format YYYY-MM-DDTHH:MM:SSZ, where Z is time zone offset value of zero. We have to get ride of the T and Z.
		String[] dateTime = dateTimeString.split("T");
		String[] date = dateTime[0].split("-");
		String[] time = dateTime[1].split(":");
		
		//Adjust date and time for the local timezone, with daylight time where it is in effect on that date. Hours are indexed 00-23.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), Integer.parseInt(time[0]), Integer.parseInt(time[1]));
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(utc.getTimeInMillis());
		date[1] = String.format("%02d", local.get(Calendar.MONTH) + 1);
		date[2] = String.format("%02d", local.get(Calendar.DAY_OF_MONTH));
		time[0] = ""+local.get(Calendar.HOUR_OF_DAY);
		time[1] = String.format("%02d", local.get(Calendar.MINUTE));
		
		//Make it 12 hour
		String mornEve = " AM";
		if(Integer.parseInt(time[0]) >= 13) {
			int hour = Integer.parseInt(time[0]) - 12;
			time[0] = Integer.toString(hour);
			mornEve = " PM";
		} else if(Integer.parseInt(time[0]) == 12) {
			// Noon is 12 PM.
			mornEve = " PM";
		} else if(Integer.parseInt(time[0]) == 0) {
			// Midnight is 12 AM.
			time[0] = "12";
		}
		
		return date[1]+"/"+date[2]+" at "+time[0]+":"+time[1]+mornEve;
	}
	
	/**
	 * This method returns the last message time variable.
	 * @return String lastMessageTime
	 */
	public String getTime(){
		return lastMessageTime;
	}

	/**
	 * This method returns the number of messages in the room.
	 * @return int The size of the message list.
	 */
	public int listSize() {
		return messageList.size();
	}
	
	/**
	 * This method adds the new message to the current lobby room.
	 * @param msg The Msg being added.
	 */
	public void addMessage(Msg msg) {
		if(msg != null){
			if(messageList.size() > 0) {

				// A timestamp that follows the user's own text message is placed before it.
				if(msg.getType().equals("TimestampMessage")) {
					
					if(messageList.get(messageList.size()-1).getUserId() == Default_Activity.getCurrentUser().getId()
							&& messageList.get(messageList.size()-1).getType().equals("TextMessage")) {
						// Swap: [..., T] plus stamp S becomes [..., S, T]. T is appended again,
						// then its old slot is overwritten with S.
						messageList.add(messageList.get(messageList.size()-1));
						messageList.set(messageList.size()-2, msg);
					}
					else {
						messageList.add(msg);
					}
				}
				else {
					messageList.add(msg);
				}
			}
			else {
				messageList.add(msg);
			}
		}

	}
	
	/**
	 * This method will return the messageList of the Room.
	 * @return The messageList.
	 */
	public List<Msg> getList() {
		return messageList;
	}
	/**
	 * The method sets the id of the new message.
	 * 
	 * @param newId
	 *            The new message's id.
	 */
	public void setMessageId(int newId) {
		// Replaces the last message with a copy carrying the new id, so other holders of the old
		// object keep the old id. The list must not be empty.
		Msg m = messageList.get(messageList.size() - 1).copy();
		m.setId(newId);
		messageList.set(messageList.size() - 1, m);
	}
}
