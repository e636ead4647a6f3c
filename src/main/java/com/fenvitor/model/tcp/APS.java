/*
 * Splits a byte array of back-to-back access point records into AP objects. parseFromBytes keeps
 * calling parseAPFromBytes, which decodes the record at the front and then replaces the apsBytes
 * field with the bytes after it. The loop ends only when that field is empty, so the input must
 * hold whole records. Each step also prints the remaining bytes and the decoded lengths to
 * standard output.
 */
package com.fenvitor.model.tcp;

import java.util.ArrayList;
import java.util.List;

public class APS {
	private byte[] apsBytes;
	public APS(byte[] apsBytes){
		this.apsBytes = apsBytes;
	}
	
	/**
	 * This consumes the field: afterwards apsBytes is empty, so a second call returns an empty
	 * list.
	 */
	public List<AP> parseFromBytes(){
		List<AP> aps = new ArrayList<AP>();
		// Each pass shrinks apsBytes by one record; a record shorter than its length bytes claim
		// throws ArrayIndexOutOfBoundsException.
		while(apsBytes.length>0){
			//address begin at 0
			aps.add(parseAPFromBytes(apsBytes));
		}
		return aps;
	}
	
	/**
	 * before remove first ap
	 * 
	 * apsBytes:
	 *    1 byte     : ssidLen
	 *    ssidLen bytes : ssid
	 *    17 bytes  : mac
	 *    1 byte     : channel
	 *    1 byte     : securityMode
	 *    1 byte     : encry
	 *    1 byte     : pwdLen
	 *    pwdLen bytes: password
	 *    1 byte     : connect
	 *    
	 * after  remove first ap
	 *    apsBytes may be "0" byte
	 */
	private AP parseAPFromBytes(byte[] apsb){
		System.out.print("当前待处理剩余数组：");
		for(int i=0;i<apsb.length;i++){
			System.out.print(apsb[i]+",");
		}System.out.println("");
		
		int cur_apsBytesIndex = 0;//从0开始走起
		int cur_dataBytesIndex_channel = -1;//信道索引(在‘apsBytes’数组的索引)
		int cur_dataBytesIndex_secur = -1;//安全模式索引
		int cur_dataBytesIndex_encry = -1;//加密模式索引
		int index_password_s = -1;//密码起始位置
		int connectIndex = -1;//连接状态起始位置
		
		// Lengths are single unsigned bytes masked with 0xFF, so the ssid and the password can
		// each be 0 to 255 bytes long.
		int ssidLen = ((int)apsb[cur_apsBytesIndex++]) & 0xFF;
		byte[] ssidBytes = new byte[ssidLen];
		System.out.println("ssidLen="+ssidLen);
		for(int ii=0;ii<ssidLen;ii++){
			ssidBytes[ii]=apsb[cur_apsBytesIndex++];
		}
		
		// The 17 mac bytes fix the offsets that follow. Example: ssidLen 4 puts the ssid at 1..4,
		// the mac at 5..21, channel at 22, securityMode at 23, encry at 24, pwdLen at 25 and the
		// password from 26.
		cur_dataBytesIndex_channel = cur_apsBytesIndex+17;
		cur_dataBytesIndex_secur = cur_dataBytesIndex_channel+1;
		cur_dataBytesIndex_encry = cur_dataBytesIndex_secur+1;
		
		// The ssid, mac and password are decoded with the platform default charset.
		String ssid = new String(ssidBytes);
		String mac = new String(apsb,cur_apsBytesIndex,17);
		int channel = ((int)apsb[cur_dataBytesIndex_channel]) & 0xFF;
		int securityMode = ((int)apsb[cur_dataBytesIndex_secur])& 0xFF;
		int encry = ((int)apsb[cur_dataBytesIndex_encry])& 0xFF;
		AP ap = new AP();
		ap.setSsid(ssid);
		ap.setMac(mac);
		ap.setChannel(String.valueOf(channel));
		ap.setSecurityMode(String.valueOf(securityMode));
		ap.setEncry(String.valueOf(encry));
		
		index_password_s = cur_dataBytesIndex_encry+2;
		int pwdLen = ((int)apsb[cur_dataBytesIndex_encry+1])& 0xFF;
		byte[] pwdBytes = new byte[pwdLen];
		System.out.println("pwdLen="+pwdLen);
		System.out.println("index_password_s="+index_password_s);
		for(int i=0;i<pwdLen;i++){
			pwdBytes[i] = apsb[index_password_s+i];
		}
		// Continuing the example, pwdLen 8 puts the password at 26..33 and connect at 34, so the
		// record is 35 bytes long.
		connectIndex = index_password_s+pwdLen;
		String password = new String(pwdBytes);
		int connect = ((int)apsb[connectIndex])& 0xFF;
		ap.setPassword(password);
		ap.setConnect(String.valueOf(connect));
		
		//重新确定出剩余的apsBytes；
		int len = apsBytes.length-connectIndex-1;
		// Everything after connectIndex is copied; len is 0 after the last record, which ends the
		// loop in parseFromBytes.
		byte[] remainingBytes = new byte[len];
		for(int i=0;i<len;i++){
			remainingBytes[i] = apsBytes[connectIndex+1+i];
		}
		apsBytes = remainingBytes;
		
		//一个ap处理完毕
		System.out.println("本次递归获得："+ap);
		return ap;
	}
	
}
