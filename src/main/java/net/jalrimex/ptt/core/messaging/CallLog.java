/*
 * A mutable call-history row holding direction, source and target talkgroup numbers, epoch time, a
 * call type string and optional peer DNIs. The constructors and setters store a null peer as an
 * empty string, so readers such as CallLogPeerDigits can test peer length directly.
 */
package net.jalrimex.ptt.core.messaging;

public class CallLog {
    /**
     * _callType is a free string, and CallLogPeerDigits also tests it for P.
     */
    public static final String TYPE_JOIN = "JOIN";
    public static final String TYPE_LEAVE = "LEAVE";

    /**
     * The fields are package-private, so same-package code can write them directly and bypass the
     * setters' null coercion.
     */
    int _id;
    /**
     * CallLogPeerDigits reads a value above zero as outbound, and zero or negative values as
     * inbound.
     */
    int _direction;
    int _sourceTG;
    int _targetTG;
    long _epochTime;
    String _callType;
    /** Source peer DNI when known; empty string when absent. */
    String _sourcePeer = "";
    /** Target peer DNI when known; empty string when absent. */
    String _targetPeer = "";

    /**
     * Leaves the numbers at zero, the call type null and both peers empty.
     */
    public CallLog() {}
    
    /**
     * Both peer DNIs keep their empty-string defaults.
     */
    public CallLog(int id, int direction, int sourceTG, int targetTG, long epochTime, String callType) {
        this._id = id;
        this._direction = direction;
        this._sourceTG = sourceTG;
        this._targetTG = targetTG;
        this._epochTime = epochTime;
        this._callType = callType;
    }

    public CallLog(int id, int direction, int sourceTG, int targetTG, long epochTime, String callType,
                   String sourcePeer, String targetPeer) {
        this._id = id;
        this._direction = direction;
        this._sourceTG = sourceTG;
        this._targetTG = targetTG;
        this._epochTime = epochTime;
        this._callType = callType;
        // A null peer is stored as an empty string, matching the field defaults.
        this._sourcePeer = sourcePeer != null ? sourcePeer : "";
        this._targetPeer = targetPeer != null ? targetPeer : "";
    }

    /**
     * Constructors without an id leave _id at 0 until setID is called.
     */
    public CallLog(int direction, int sourceTG, int targetTG, long epochTime, String callType) {
        this._direction = direction;
        this._sourceTG = sourceTG;
        this._targetTG = targetTG;
        this._epochTime = epochTime;
        this._callType = callType;
    }

    public CallLog(int direction, int sourceTG, int targetTG, long epochTime, String callType,
                   String sourcePeer, String targetPeer) {
        this._direction = direction;
        this._sourceTG = sourceTG;
        this._targetTG = targetTG;
        this._epochTime = epochTime;
        this._callType = callType;
        this._sourcePeer = sourcePeer != null ? sourcePeer : "";
        this._targetPeer = targetPeer != null ? targetPeer : "";
    }

    public int getID(){ return this._id; }
    public void setID(int id){ this._id = id; }
    
    public int getDirection() { return _direction; }
    public void setDirection(int direction) { this._direction = direction; }
    
    public int getSourceTG(){ return _sourceTG; }
    public void setSourceTG(int sourceTG){ this._sourceTG = sourceTG; }
    
    public int getTargetTG(){ return _targetTG; }
    public void setTargetTG(int targetTG){ this._targetTG = targetTG; }
    
    public long getEpochTime(){ return _epochTime; }
    public void setEpochTime(long epochTime){ this._epochTime = epochTime; }
 
    public String getCallType() { return _callType; }
    public void setCallType(String callType) { this._callType = callType; }

    /** Source peer DNI, or empty string when unknown / group context. */
    public String getSourcePeer() { return _sourcePeer != null ? _sourcePeer : ""; }
    /**
     * Coerces null to an empty string so that length checks never meet null.
     */
    public void setSourcePeer(String sourcePeer) {
        this._sourcePeer = sourcePeer != null ? sourcePeer : "";
    }

    /** Target peer DNI for private P calls, or empty string when unknown / group context. */
    public String getTargetPeer() { return _targetPeer != null ? _targetPeer : ""; }
    public void setTargetPeer(String targetPeer) {
        this._targetPeer = targetPeer != null ? targetPeer : "";
    }
}
