package net.jalrimex.ptt.core.messaging;

/**
 * A direct message between users; the msg_type tells DMs apart from alerts,
 * key deliveries and inbound email.
 */
public class DirectMessage extends TextMessage {
    private String _msgid;
    private int _deliveryStatus;
    private String _keyEnvelope;

    public DirectMessage() {
    }

    /**
     * Each type check compares msg_type exactly and case-sensitively.
     */
    public boolean isAlert() {
        return "alert".equals(getMsgType());
    }

    public boolean isKeyDelivery() {
        return "key_delivery".equals(getMsgType());
    }

    /** True for msg_type {@code dm}, null or empty. */
    public boolean isEncryptedDm() {
        String t = getMsgType();
        // Null or empty msg_type counts as an encrypted DM, so only the named types are excluded.
        return "dm".equals(t) || t == null || t.isEmpty();
    }

    public boolean isEmailInbound() {
        return "email_inbound".equals(getMsgType());
    }

    public String getMsgid() { return _msgid; }
    public void setMsgid(String msgid) { this._msgid = msgid; }

    public int getDeliveryStatus() { return _deliveryStatus; }
    public void setDeliveryStatus(int deliveryStatus) { this._deliveryStatus = deliveryStatus; }

    public String getKeyEnvelope() { return _keyEnvelope; }
    public void setKeyEnvelope(String keyEnvelope) { this._keyEnvelope = keyEnvelope; }
}
