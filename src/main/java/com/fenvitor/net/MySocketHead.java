/*
 * Decodes the 16-byte header at the start of each response frame into a command type, a command id
 * and a content length, all read big-endian. MySocketRsp passes the first 16 bytes of a frame to
 * parseFromBytes, then uses getLength_Content to decide how much of the body to read. toString
 * gives the hex form that MySocketRsp nests in its log output.
 */
package com.fenvitor.net;

public class MySocketHead {
    private int         Length_Content;  //data length
    private int         commandType; //command type 0x00,0x02,0x04,0x06,0x08
                                     //0x00：请求命令
                                     //0x02：响应命令
                                     //0x04：终端异常
                                     //0x06：服务器异常
                                     //0x08：通知命令
    private int         commandId; //serial index for a command
    /**
     * parseFromBytes always sets this to 0 instead of reading it from the header bytes.
     */
    private int         reserved;  //all zero 
    
    public int getLength_Content() {
        return Length_Content;
    }
    public void setLength_Content(int length_Content) {
        Length_Content = length_Content;
    }
    public int getCommandType() {
        return commandType;
    }
    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }
    public int getCommandId() {
        return commandId;
    }
    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }
    public int getReserved() {
        return reserved;
    }
    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    
    /**
     * Bytes 4 to 11 are not read. Example: bytes 0..1 = 0x00,0x02 give commandType 2, and bytes
     * 12..15 = 0,0,1,4 give a length of 260. The length is built as an int, so a top byte of 0x80
     * or more overflows it to a negative value.
     */
    public static MySocketHead parseFromBytes(byte[] headBytes){
        MySocketHead head = new MySocketHead();
        head.setCommandType(((int)headBytes[0]&0xFF)*256 + (((int)headBytes[1]&0xFF)));
        head.setCommandId(((int)headBytes[2] & 0xFF)*256 + ((int)headBytes[3]&0xFF));
        head.setReserved(0);//MARK:all zero for reserved index
        head.setLength_Content(((int)headBytes[12] & 0xFF)*256*256*256 +
                        ((int)headBytes[13] & 0xFF)*256*256 +
                        ((int)headBytes[14] & 0xFF)*256 +
                        ((int)headBytes[15] & 0xFF));
        return head;
    }
    
    /**
     * Each field goes on its own indented line so the block nests inside the head section of
     * MySocketRsp.toString.
     */
    public String toString(){
        return new StringBuffer()
                            .append("        commandType=0x").append(MySocketUtil.toHexString(getCommandType(), 2)).append("\n")
                            .append("         commandId=0x").append(MySocketUtil.toHexString(getCommandId(),    2)).append("\n")
                            .append("        Reserved=0x").append(MySocketUtil.toHexString(getReserved(),    8)).append("\n")
                            .append("        Length_Content=0x").append(MySocketUtil.toHexString(getLength_Content(),    2))
                            .toString();
    }
    
}
