/*
 * Holds one chat account's identity and display data, and can load itself from the server. The
 * login constructor signs in with username and password, fills id, name, email, avatar URL and API
 * token from the "me" XML, then switches to token auth to fetch the room list and hand it to
 * Default_Activity. The other constructors only set id and name. setColour derives two ARGB
 * colours from the first three characters of name, so name must be set before it runs. shortenName
 * builds the short display name and needs name or username set first.
 */
package com.WELDALIA.Campfire;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class User {

	/**
	 * Stays 0 until login's XML supplies an id, so 0 means the user is not yet loaded.
	 */
	private int userId;
	private String name,shortName;
	private String username;
	private String password;
	private String email;
	/**
	 * API token from login; after login it replaces the password as the username for every
	 * token-authenticated request, paired with the password "x".
	 */
	private String token;
	private String domainname;
	private String avatarUrl;
	/**
	 * Two ARGB ints sharing one RGB part; colourN has alpha 0x79 and colourM alpha 0x45, so
	 * colourN is the more opaque.
	 */
	private int colourN,colourM;

	public User(String un, String pw, String domainName) {
		this.username=un;
		this.password=pw;
		this.email="";
		this.domainname = domainName;
		this.userId=0;
		// Any network or parse failure is swallowed, so the object is still built and fields login
		// never reached keep their defaults.
		try{
			login();
		}catch(Exception e){
		}
		setColour();
	}
	public User(int id, String userName){
		name=userName;
		userId=id;
		setColour();
	}
	
	/**
	 * Unlike the other constructors this one never calls setColour, so both colours stay 0 until
	 * it is called.
	 */
	public User(int id){
		userId=id;
	}
	/**
	 * Needs at least three characters in name; a shorter or null name throws inside the try and
	 * leaves the colours unchanged.
	 */
	public void setColour(){
		try{
		char[] cArray = name.toCharArray();
		int red,green,blue;
		// Each channel keeps only the low four bits of a character code, giving one hex digit 0 to
		// f.
		red = cArray[0]%16;
		green = cArray[1]%16;
		blue = cArray[2]%16;
		String redHex = Integer.toHexString(red);
		String blueHex = Integer.toHexString(blue);
		String greenHex = Integer.toHexString(green);
		// Each digit is doubled and the order is red, blue, green. For "Bob": 'B' is 66, giving 2;
		// 'o' is 111, giving f; 'b' is 98, giving 2. So red=2, green=f, blue=2 and the string is
		// "2222ff".
		String rbg = redHex+redHex+blueHex+blueHex+greenHex+greenHex;
		String colN,colM;
		colN = "#79"+rbg;
		colM = "#45"+rbg;
		// The hex parse of "792222ff" gives 0x792222ff, which fits in a positive int because the
		// leading alpha digits are below 8.
		colourN = Integer.parseInt(colN.replaceFirst("^#",""), 16);
		colourM = Integer.parseInt(colM.replaceFirst("^#",""), 16);
		}catch(Exception e){
		}
	}
	
	/**
	 * Turns "Jane Smith" into "Jane S."; a name without a space throws an index error and falls to
	 * the catch.
	 */
	public void shortenName(){
		try{
			String[] fullName = name.split(" ");
			char[] lastName = fullName[1].toCharArray();
			shortName = fullName[0] + " " + lastName[0] + ".";
		}catch(Exception E){
			// An empty name is replaced with the username, and then the full name itself becomes
			// the short name.
			if(name.length()<1){
				name=username;
			}
			shortName=name;
		}
	}
	public String getSName(){
		return shortName;
	}
	public String getName(){
		return name;
	}
	public int getId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String address) {
		email = address;
	}

	public String getUsername() {
		return username;
	}

	public String getToken() {
		return token;
	}
	
	public int getColourN(){
		return colourN;
	}
	public int getColourM(){
		return colourM;
	}
	public String getDomain(){
		return domainname;
	}
	public void setUserId(int id){
		userId=id;
	}
	public void setName(String name){
		this.name = name;
	}
	public String getUrl(){
		return avatarUrl;
	}
	
	public void setUrl(String url){
		avatarUrl=url;
	}

	/**
	 * Makes two requests on one client. It first uses basic auth with username and password to
	 * read the user XML, then re-registers credentials with the parsed token to read the rooms
	 * XML.
	 */
	private void login() throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget;
		String status;
		HttpResponse res;
		InputStream stream;
		try {
			// The credentials apply only to the account host on port 443, matching the https URL
			// below.
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(this.domainname + ".campfirenow.com", 443),
					new UsernamePasswordCredentials(this.username,this.password));
			httpget = new HttpGet("https://" + this.domainname
					+ ".campfirenow.com/users/me.xml");
			res = httpclient.execute(httpget);
			status = res.getStatusLine().toString();
			// The status is matched as a substring of the whole status line, such as "HTTP/1.1 200
			// OK". On other statuses the parse below still runs on the response body.
			if (status.contains("200") || status.contains("201")) {
			} else {
				if(status.contains("423")){lobby.setStatus("423");}
				httpclient.getConnectionManager().shutdown();
			}
			stream = res.getEntity().getContent();
            RootElement userRoot = new RootElement("user");
        	// Each SAX listener writes straight into this object's fields as its element closes,
        	// so fields are set in document order.
        	Element userTag = userRoot.getChild("id");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                             userId = Integer.parseInt(body);
                         }
                     });
		    userTag = userRoot.getChild("avatar-url");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                             avatarUrl = body;
                         }
                     });
		    userTag = userRoot.getChild("name");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                             name = body;
                         }
                     });
		    userTag = userRoot.getChild("email-address");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                             email = body;
                         }
                     });
		    userTag = userRoot.getChild("api-auth-token");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                             token = body;
                         }
                     });
		    // A user-XML parse failure is rethrown and caught by the outer catch, so the room
		    // request is skipped entirely.
		    try {
		        Xml.parse(stream, Xml.Encoding.UTF_8, userRoot.getContentHandler());
		    } catch (Exception e) {
		        throw new RuntimeException(e);
		    }
			// Replacing the credentials for the same scope means the rooms request authenticates
			// with token and "x", not the password.
			httpclient.getCredentialsProvider()
					.setCredentials(
							new AuthScope(this.domainname
									+ ".campfirenow.com", 443),
							new UsernamePasswordCredentials(this.token, "x"));
			HttpGet httpget2 = new HttpGet("https://" + this.domainname
					+ ".campfirenow.com/rooms.xml");
			HttpResponse response = httpclient.execute(httpget2);
			status = response.getStatusLine().toString();
			if (status.contains("200") || status.contains("201")) {
			} else {
				if(status.contains("423")){lobby.setStatus("423");}
				httpclient.getConnectionManager().shutdown();
			}
			stream = response.getEntity().getContent();
			// One mutable Room is reused for every room element, so each closing room tag must add
			// a copy. Adding the instance itself would fill the list with the same object.
			final Room currentRoom = new Room();
            RootElement root = new RootElement("rooms");
			final ArrayList<Room> list = new ArrayList<Room>();
            Element rm = root.getChild("room");
		    rm.setEndElementListener(new EndElementListener(){
                         public void end() {
                             list.add(currentRoom.copy());
                         }
                     });
		    userTag = rm.getChild("id");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                        	 currentRoom.setId(Integer.parseInt(body));
                         }
                     });
		    userTag = rm.getChild("locked");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                        	 // Only the exact text "true" locks the room; anything else unlocks
                        	 // it.
                        	 if(body.equals("true")){
                        		 currentRoom.setLocked(true);
                        	 }else{
                        		 currentRoom.setLocked(false);
                        	 }
                         }
                     });
		    userTag = rm.getChild("name");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                        	 currentRoom.setName(body);
                         }
                     });
		    userTag = rm.getChild("updated-at");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                        	 currentRoom.setTime(body);
                         }
                     });
		    userTag = rm.getChild("topic");
		    userTag.setEndTextElementListener(new EndTextElementListener(){
                         public void end(String body) {
                        	 // An empty topic element is stored as the text "no topic".
                        	 if(body.length()!=0){
                        		 currentRoom.setTopic(body);
                        	 }else{
                        		 currentRoom.setTopic("no topic");
                        	 }
                         }
                     });
		    // Room-parse errors are swallowed, so rooms copied before the error are still passed
		    // on.
		    try {
		        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
		    } catch (Exception e) {
		    }

			// Reached only if no earlier step threw; the room list is published through a static
			// setter.
			Default_Activity.setRooms(list);
		} catch (Exception e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
