/*
 * Turns a raw response frame into a MySocketRsp. The first 16 bytes go to
 * MySocketHead.parseFromBytes, and the header's content length then decides whether a result code,
 * a payload or an error message follows. Bytes 16..17 hold the result code. On 0 the payload runs
 * from byte 18 up to the content length; otherwise bytes 18..19 give an error length and the
 * message starts at byte 20. Each call prints the raw bytes in decimal and hex and logs the parsed
 * result through LogUtil.
 */
package com.fenvitor.net;

import com.fenvitor.utils.LogUtil;

public class MySocketRsp {
    private MySocketHead head;
	private int resultCode;//当出现异常时的错误码，取值参照[错误码定义]，正确时为0
	private int errorLength;//当出现异常时的错误信息长度（注意是长度，不是数据内容）
	private String errorMsg;//出现异常时的错误信息描述，正常时不存在本字节段
	/**
	 * This is set only for result code 0 with a content length above 18; otherwise it stays null
	 * and toString passes null to MySocketUtil.bytesToString.
	 */
	private byte[] data;
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getErrorLength() {
		return errorLength;
	}

	public void setErrorLength(int errorLength) {
		this.errorLength = errorLength;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public MySocketHead getHead(){
	    return head;
	}
	
	public void setHead(MySocketHead head){
	    this.head = head;
	}
	
	
    /**
     * The array needs at least 16 bytes, plus as many as the header's lengths imply; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static MySocketRsp  parseFromBytes(byte[] bytes){
        int i = 0;
        for(i=0;i<bytes.length;i++){
            System.out.print(bytes[i]+",");
        }System.out.println("");
        for(i=0;i<bytes.length;i++){
            System.out.print(MySocketUtil.toHexString(bytes[i])+",");
        }System.out.println("");

        MySocketRsp rsp = new MySocketRsp();
        
        byte[] headBytes = new byte[16];//头所占用的位数
        for(i=0;i<headBytes.length;i++){
            headBytes[i] = bytes[i];
        }
        MySocketHead head = MySocketHead.parseFromBytes(headBytes);
        rsp.setHead(head);
        
        // The content length counts from the start of the frame, including the 16 header bytes, so
        // a value below 18 leaves resultCode at 0 and no data. Example: length 24 with result 0
        // copies bytes 18..23, six bytes.
        if(head.getLength_Content()>=18)
        {
            int resultCode = (((int)bytes[16]&0xFF)*256 + ((int)bytes[17]&0xFF));
            rsp.setResultCode(resultCode);
            if(resultCode==0)
            {
                if( head.getLength_Content()>18 )
                {
                    byte[] dataBytes = new byte[head.getLength_Content()-18];
                    for(i=0;i<dataBytes.length;i++){
                        dataBytes[i] = bytes[i+18];
                    }
                    
                    rsp.setData(dataBytes);
                }
            }
            else
            {
                // Example: errorLength 5 reads the message from bytes 20..24, decoded with the
                // platform default charset.
                int errorLength = (((int)bytes[18]&0xFF)*256 + ((int)bytes[19]&0xFF));
                byte[] errorMsgbytes = new byte[errorLength];
                for(i=0;i<errorMsgbytes.length;i++){
                    errorMsgbytes[i] = bytes[i+20];
                }
                rsp.setErrorLength(errorLength);
                rsp.setErrorMsg(new String(errorMsgbytes));
            }
        }
        LogUtil.i("MySocketRsp", "-解析得到响应-"+rsp.toString());
        return rsp;
    }
    
    /**
     * This calls getHead().toString(), so it throws NullPointerException on an instance with no
     * head; parseFromBytes always sets one.
     */
    public String toString(){
        return new StringBuffer()
                                .append("    head:\n")
                                .append("      {\n")
                                .append(getHead().toString()).append("\n")
                                .append("      }\n")
                                .append("    resultCode=0x").append(MySocketUtil.toHexString(getResultCode(),2)).append("\n")
                                .append("    errorLength=0x").append(MySocketUtil.toHexString(getErrorLength(),2)).append("\n")
                                .append("    errorMsg=").append(getErrorMsg()).append("\n")
                                .append("    data=").append(MySocketUtil.bytesToString(getData(),",")).toString();
    }
	
}
