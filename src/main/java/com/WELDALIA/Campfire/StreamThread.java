package com.WELDALIA.Campfire;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;

/**
 * Reads one room's stream until it ends and hands each complete message to the chat screen.
 */
public class StreamThread implements Runnable {

	private User user = null;
	private Room streamingRoom = null;
	
	public StreamThread(User user, Room room) {
		this.user = user;
		streamingRoom = room;
	}
	
	public void run() {
		HttpEntity en = campfireApi.stream(user, ""+streamingRoom.getId());
        try{
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(en.getContent()));
			String currentLine = "";
			String xml = "";
			
			while((currentLine = streamReader.readLine()) != null) {
				xml += currentLine+"\n";
				if(currentLine.contains("</message>")){
					
					Msg currentMessage = campfireApi.parseMsg(xml);
					xml = "";	
					// Hand the message to the chat screen.
					chat.startOp(currentMessage);
				}
			}
		} catch (IOException  e) {	
		} catch(NullPointerException se) {
			Stream.closeConnection();
		}
		// A stream that ended or dropped, and that nobody closed, is closed here, and the chat is
		// told with a null message.
		if (Stream.closeOpened()) {
			chat.startOp(null);
		}
	}
}
