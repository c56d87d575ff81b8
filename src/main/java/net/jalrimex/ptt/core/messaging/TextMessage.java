/*
 * Holds one text message as a mutable bean: numeric id and peer, direction, message body, the _iv
 * string, timestamp, read flag, type and priority, plus a peer address and an optional email
 * message id. Constructors and setters only store values. The peer address and the email message
 * id are the only fields whose getters never return null.
 */
package net.jalrimex.ptt.core.messaging;

public class TextMessage {

    int _id;
    int _peer;
    String _peerAddress;
    int _direction;
    String _message;
    String _iv;
    long _timestamp;
    int _readIndicator;
    /**
     * This field can stay null, because setEmailMsgId stores whatever it is given and neither
     * constructor sets it. getEmailMsgId turns null into an empty string, so callers cannot tell
     * null from empty.
     */
    String _emailMsgId; //nullable
    String  _msgtype;
    int _msgpriority;


    /**
     * Every field except the peer address keeps its Java default: zero for the numbers and null
     * for the strings.
     */
    public TextMessage(){ //default constructor
        _peerAddress="";
    }

    public TextMessage(int id, int peer, int direction, String message, String iv, long timestamp, int readIndicator, String msgtype, int msgpriority, String peerAddress){
        _id = id;
        _peer = peer;
        _direction = direction;
        _message = message;
        _iv = iv;
        _timestamp = timestamp;
        _readIndicator = readIndicator;
        _msgtype = msgtype;
        _msgpriority = msgpriority;
        // A null peer address is stored as an empty string, the same as setPeerAddress does, so
        // the field does not hold null after construction.
        _peerAddress = peerAddress != null ? peerAddress : "";
    }

    public int getID(){
        return this._id;
    }
    public void setID(int id){
        this._id = id;
    }
    public int getPeer(){return this._peer;}
    public void setPeer(int peer){this._peer = peer;}
    public String getPeerAddress(){ return this._peerAddress != null ? this._peerAddress : ""; }
    public void setPeerAddress(String peerAddress){ this._peerAddress = peerAddress != null ? peerAddress : ""; }
    public int getDirection(){return this._direction;}
    public void setDirection(int direction){this._direction = direction;}
    public int getMsgPriority(){return this._msgpriority;}
    public void setMsgPriority(int msgpriority){this._msgpriority = msgpriority;}
    public String getMsgType(){return this._msgtype;}
    public void setMsgType(String msgtype){this._msgtype = msgtype;}
    public String getIV(){return this._iv;}
    public void setIV(String iv){this._iv = iv;}
    public String getMessage(){return this._message;}
    public void setMessage(String message){this._message = message;}
    public long getTimestamp(){return this._timestamp;}
    public void setTimestamp(long timestamp){this._timestamp = timestamp;}
    public int getReadIndicator(){return this._readIndicator;}
    public void setReadIndicator(int readIndicator){this._readIndicator = readIndicator;}

    public String getEmailMsgId(){
        return this._emailMsgId != null ? this._emailMsgId : "";
    }
    public void setEmailMsgId(String emailmsgid){
        this._emailMsgId = emailmsgid;
    }




}
