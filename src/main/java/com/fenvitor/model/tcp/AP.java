/*
 * Holds one wireless access point record as strings. Two pairs of lookup arrays match the numeric
 * codes stored in securityMode and encry with display names. APS fills every field from a binary
 * record, storing the channel, securityMode, encry and connect bytes as decimal strings, and
 * toString renders the fields in a single-quoted, JSON-like form.
 */
package com.fenvitor.model.tcp;

/**
 *
 * WireLess Access Point
 *
 * Name: AP
 * 
 */
public class AP {

	/**
	 * values_securityMode[i] and names_securityMode[i] describe the same mode, so both arrays must
	 * keep the same length and order; for example, index 1 pairs code "1" with "WPAPSK".
	 */
	public static final String[] values_securityMode = {"0","1","2","3","4"};
	public static final String[] names_securityMode  = {"OPEN","WPAPSK","WAP2PSK","WPAPSKWPA2PSK","SHARED"};
	
	/**
	 * This pair is matched by index in the same way, so index 3 pairs code "3" with "AESTKIP".
	 */
	public static final String[] values_encry = {"0","1","2","3"};
	public static final String[] names_encry  = {"NONE","TKIP","AES","AESTKIP"};

	private String mac;
	private String ssid;

	private String channel;
	private String securityMode;
	private String encry;

	private String password;
	private String connect;

	public String getSsid(){
		return ssid;
	}
	public void setSsid(String ssid){
		this.ssid = ssid;
	}
	public String getMac(){
		return mac;
	}
	public void setMac(String mac){
		this.mac = mac;
	}
	public String getChannel(){
		return channel;
	}
	public void setChannel(String channel){
		this.channel = channel;
	}
	public String getSecurityMode(){
		return securityMode;
	}
	public void setSecurityMode(String securityMode){
		this.securityMode = securityMode;
	}	
	public String getEncry(){
		return encry;
	}
	public void setEncry(String encry){
		this.encry = encry;
	}	

	public String getPassword(){
		return password;
	}
	public void setPassword(String password){
		this.password = password;
	}
	public String getConnect(){
		return connect;
	}
	public void setConnect(String connect){
		this.connect = connect;
	}
	
	/**
	 * Values are appended as they are, with no escaping, so a quote inside ssid or password lands
	 * inside the quoted text, and a null field prints as null.
	 */
	public String toString(){
		return new StringBuffer().append("{'ssid':'").append(this.getSsid()).append("',")
			.append("'mac':'").append(this.getMac()).append("',")
			.append("'channel':'").append(this.getChannel()).append("',")
			.append("'securityMode':'").append(this.getSecurityMode()).append("',")
			.append("'encry':'").append(this.getEncry()).append("',")
			.append("'password':'").append(this.getPassword()).append("',")
			.append("'connect':'").append(this.getConnect())
			.append("'}")
			.toString();
	}
}
