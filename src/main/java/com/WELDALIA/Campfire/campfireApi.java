/*
 * Static helpers for the chat server's XML API. httpGet, httpPost and httpPut each build a fresh
 * client that authenticates with the user's token and the password "x". On a 200 or 201 status
 * line they return a fully buffered entity, and otherwise null. Higher-level calls such as
 * joining, locking, posting and listing build an endpoint path and delegate to these, so a token
 * must already be set on the User by its login. parseMsg and parseUpload turn message and upload
 * XML into Msg objects. For upload messages parseMsg makes a second GET on the current user and
 * the current lobby room.
 */
package com.WELDALIA.Campfire;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class campfireApi {

	
	
	/**
	 * Returns null if parsing or the upload fetch throws, including when no type element set a
	 * type, since getType() is then called on its result.
	 */
	public static Msg parseMsg(String xml){
		final Msg currentMessage = new Msg();
		Msg fin;
		try {
	        RootElement root = new RootElement("message");
	        root.getChild("id").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 // Empty id text is skipped rather than parsed, so that field keeps the Msg
               	 // default instead of throwing.
               	 if(body.length()>0){
               	 currentMessage.setId(Integer.parseInt(body));
               	 }
                }
            });
	        root.getChild("room-id").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 if(body.length()>0){
               	 currentMessage.setRoomId(Integer.parseInt(body));
               	 }
                }
            });
	        root.getChild("user-id").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 if(body.length()>0){
               	 currentMessage.setUserId(Integer.parseInt(body));
               	 }
                }
            });
	        root.getChild("body").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 currentMessage.setBody(body);
                }
            });
	        root.getChild("created-at").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 currentMessage.setDate(body);
                }
            });
	        root.getChild("type").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 currentMessage.setType(body);
                }
            });
	        Xml.parse(xml, root.getContentHandler());
	        // For uploads the parsed message is discarded and the upload record is returned
	        // instead. Its URL is built from the lobby's current room id, not the room-id parsed
	        // here.
	        if(currentMessage.getType().equals("UploadMessage")){
	        	fin = parseUpload(campfireApi.entityToString(httpGet(Default_Activity.getCurrentUser(),"room/"+lobby.getCurrentRoom().getId()+"/messages/"+currentMessage.getId()+"/upload.xml",Default_Activity.getCurrentUser().getDomain())));
	        }else{
	        	fin = currentMessage;
	        }
	    } catch (Exception e) {
	    	fin = null;
	    }
		return fin;
	}
	/**
	 * The result reuses Msg fields: body holds the file's full URL and type holds its content
	 * type.
	 */
	public static Msg parseUpload(String xml){
		final Msg currentMessage = new Msg();
		Msg fin;
		try {
	        RootElement root = new RootElement("upload");
	        root.getChild("full-url").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 currentMessage.setBody(body);
                }
            });
	        root.getChild("content-type").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 currentMessage.setType(body);
                }
            });
	        root.getChild("room-id").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 if(body.length()>0){
               	 currentMessage.setRoomId(Integer.parseInt(body));
               	 }
                }
            });
	        root.getChild("user-id").setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
               	 if(body.length()>0){
               	 currentMessage.setUserId(Integer.parseInt(body));
               	 }
                }
            });
	        
	        
	        Xml.parse(xml, root.getContentHandler());
	        fin = currentMessage;
	    } catch (Exception e) {
	    	fin = null;
	    }
		return fin;
	}
	
	/**
	 * The join, leave, lock and unlock helpers all POST an empty body with content type
	 * application/xml. Their results and failures are ignored.
	 */
	public static void joinRoom(User user, String room){
		try{
			String ext="room/"+room+"/join.xml";
			StringEntity se = new StringEntity("", "UTF-8");
			se.setContentType("application/xml");
			httpPost(user,ext,se,user.getDomain());
		}catch(Exception E){
			
		}
	}
	public static void leaveRoom(User user, String room){
		try{
			String ext="room/"+room+"/leave.xml";
			StringEntity se = new StringEntity("", "UTF-8");
			se.setContentType("application/xml");
			httpPost(user,ext,se,user.getDomain());
		}catch(Exception E){
			
		}
	}
	public static void lockRoom(User user, String room){
		try{
			String ext="room/"+room+"/lock.xml";
			StringEntity se = new StringEntity("", "UTF-8");
			se.setContentType("application/xml");
			httpPost(user,ext,se,user.getDomain());
		}catch(Exception E){
			
		}
	}
	public static void unlockRoom(User user, String room){
		try{
			String ext="room/"+room+"/unlock.xml";
			StringEntity se = new StringEntity("", "UTF-8");
			se.setContentType("application/xml");
			httpPost(user,ext,se,user.getDomain());
		}catch(Exception E){
			
		}
	}
	
	public static HttpEntity recentMessages(User user, int room, int num){
		// The num value is sent as the limit query parameter of the recent-messages request.
		return httpGet(user,"room/"+room+"/recent.xml?limit="+num, user.getDomain());
	}

	public static HttpEntity postToRoom(User user, Room room, String msg) {
		try{
			// escape markup characters so the message text cannot break the request XML
			String escaped = msg == null ? null : msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			String xml="<message><body>"+escaped+"</body></message>";
			String ext="room/"+room.getId()+"/speak.xml";
			StringEntity se = new StringEntity(xml, "UTF-8");
			se.setContentType("application/xml");
			return httpPost(user,ext,se,user.getDomain());
		}catch(Exception E){
			return null;
		}
	}
	
	/**
	 * Delegates to Stream, prints any exception's stack trace and returns null.
	 */
	public static HttpEntity stream(User user, String room){
		try{
			return Stream.readFrom(Stream.getConnection(room),user);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static HttpEntity getRooms(User user){
		return httpGet(user, "rooms.xml", user.getDomain());
	}
	
	public static HttpEntity getPresence(User user){
		return httpGet(user,"presence.xml", user.getDomain());
	}
	
	/**
	 * The credentials are scoped to user.getDomain(), while the URL uses the domain argument. They
	 * are offered only when both name the same host.
	 */
	public static HttpEntity httpGet(User user, String ext, String domain){
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget;
		String status;
		HttpResponse res;
		try {
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(user.getDomain() + ".campfirenow.com", 443),
					new UsernamePasswordCredentials(user.getToken(),"x"));
			httpget = new HttpGet("https://" + domain
					+ ".campfirenow.com/"+ext);
			res = httpclient.execute(httpget);
			status = res.getStatusLine().toString();
			// BufferedHttpEntity reads the whole body into memory here, so the content is still
			// readable after the finally block shuts the connection manager down.
			if (status.contains("200") || status.contains("201")) {
				return new BufferedHttpEntity(res.getEntity());
			} else {
				// A status line containing 423 is reported to lobby before the null return.
				if(status.contains("423")){lobby.setStatus("423");}
				httpclient.getConnectionManager().shutdown();
				return null;
			}
		}catch(Exception e){
			httpclient.getConnectionManager().shutdown();
			return null;
		}finally {
			// Runs on every path, including after the return value is built, so the client is
			// never reused.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Same flow as httpGet, with the given entity sent as the POST body.
	 */
	public static HttpEntity httpPost(User user, String ext, StringEntity se, String domain){
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(user.getDomain() + ".campfirenow.com", 443),
					new UsernamePasswordCredentials(user.getToken(),"x"));
			HttpPost httppost = new HttpPost("https://" + domain+".campfirenow.com/"+ext);
			httppost.setEntity(se);
			HttpResponse res = httpclient.execute(httppost);
			String status = res.getStatusLine().toString();
			if (status.contains("200") || status.contains("201")) {
				return new BufferedHttpEntity(res.getEntity());
			} else {
				if(status.contains("423")){lobby.setStatus("423");}
				httpclient.getConnectionManager().shutdown();
				return null;
			}
		}catch(Exception e){
			httpclient.getConnectionManager().shutdown();
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	/**
	 * Same flow as httpPost, sent as a PUT.
	 */
	public static HttpEntity httpPut(User user, String ext, StringEntity se, String domain) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(user.getDomain() + ".campfirenow.com", 443),
					new UsernamePasswordCredentials(user.getToken(),"x"));
			HttpPut httpput = new HttpPut("https://" + domain+".campfirenow.com/"+ext);
			httpput.setEntity(se);
			HttpResponse res = httpclient.execute(httpput);
			String status = res.getStatusLine().toString();
			if (status.contains("200") || status.contains("201")) {
				return new BufferedHttpEntity(res.getEntity());
			} else {
				if(status.contains("423")){lobby.setStatus("423");}
				httpclient.getConnectionManager().shutdown();
				return null;
			}
		}catch(Exception e){
			httpclient.getConnectionManager().shutdown();
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
    /**
     * Joins the body's lines with "\n" after each one, so a non-empty result ends in a newline. A
     * null entity or a read failure returns "Error parsing entity" followed by the exception, not
     * an empty string.
     */
    public static String entityToString(HttpEntity entity){
    	String fin="";
    	BufferedReader rd;					
		String line="";
    	try {
    		rd = new BufferedReader(new InputStreamReader(entity.getContent()));
			while((line=rd.readLine())!=null){
				fin+=line+"\n";
			}
		} catch (Exception e1) {
			fin="Error parsing entity" + e1;
		}
    	return fin;
    }
}
