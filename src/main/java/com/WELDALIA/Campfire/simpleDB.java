/*
 * Logs usage events as items in a SimpleDB domain. startGetCredentials reads the access keys from
 * a bundled properties file on a background thread and fills the shared static credentials and
 * domain name; createItem waits for that thread, then builds or reuses the client through
 * getInstance and writes one item. startGetCredentials must run first: otherwise loader is null,
 * join throws, and the catch swallows it, so nothing is written.
 */
package com.WELDALIA.Campfire;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class simpleDB {
	public static final String DOMAIN_NAME = "_domain_name";

	private static AmazonSimpleDB sdb = null; //created on first use
	private static BasicAWSCredentials credentials = null;
	private static String domainName;
	// the thread that loads the keys and domain name; createItem waits for it
	private static Thread loader;
	
	public simpleDB(){}
	
	public static AmazonSimpleDB getInstance(){   
		// The client is built once, with the credentials set at the first call, and reused
		// afterwards. createItem calls it only once the keys have been loaded.
		if(sdb == null){
			sdb = new AmazonSimpleDBClient(credentials);
			sdb.setEndpoint("https://sdb.amazonaws.com:443");
		}
		return sdb;	    	
	}
	
	public static void startGetCredentials(){
		Thread t = new Thread(){
			public void run(){
				try{
					domainName = "SmokeSignalsUsage";
					Properties properties = new Properties();		
			 		properties.load(this.getClass().getResourceAsStream("AwsCredentials.properties"));
			 		String accessKeyId = properties.getProperty("accessKey");
			 		String secretKey = properties.getProperty("secretKey");
			 		// Credentials are set only when both keys are present, non-empty and not
			 		// "CHANGEME"; otherwise the field keeps its previous value.
			 		if(accessKeyId != null && !accessKeyId.equals("") && !accessKeyId.equals("CHANGEME") &&
			 				secretKey != null && !secretKey.equals("") && !secretKey.equals("CHANGEME"))
			 			credentials = new BasicAWSCredentials(properties.getProperty("accessKey"), properties.getProperty("secretKey"));
				}catch(Exception e){}
			}
		};
		loader = t;
		t.start();
	}
	
	public static void createItem(String user, String appType, String time){
		List<ReplaceableAttribute> replaceableAttributes = new ArrayList<ReplaceableAttribute>(3);
		replaceableAttributes.add(new ReplaceableAttribute().withName("Email").withValue(user)); 
		replaceableAttributes.add(new ReplaceableAttribute().withName("EventType").withValue(appType));
		replaceableAttributes.add(new ReplaceableAttribute().withName("DateTime").withValue(time));
		try{
			// Joining the loader ensures domainName and credentials are assigned, and visible to
			// this thread, before the client is built.
			loader.join();
			// A random UUID item name makes each call a new item, so repeated events never
			// overwrite each other.
			getInstance().putAttributes(new PutAttributesRequest(domainName, UUID.randomUUID().toString(), replaceableAttributes));
		}catch(Exception e){}
	}
}
