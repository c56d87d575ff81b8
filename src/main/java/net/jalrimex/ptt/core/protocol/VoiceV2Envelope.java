/*
 * Builds outbound voice v2 JSON envelopes, either from local TX parameters or from a received
 * UdpVoiceFrame, and parses incoming envelopes into VoiceV2MediaFields. Outbound envelopes always
 * carry v=2, tgid, seq, talkspurt, ts, tgType and a payload field; iv and key are omitted when
 * empty. Parsing requires seq and defaults everything else, so callers can tell absent strings by
 * null.
 */
package net.jalrimex.ptt.core.protocol;

import net.jalrimex.ptt.core.udp.UdpVoiceFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build outbound / parse inbound voice v2 envelopes.
 */
public final class VoiceV2Envelope {

    /**
     * hasTalkspurtField separates an absent talkspurt from an explicit 0. String fields are null
     * when absent, except tgType, which defaults to "G", and srcDniDigits, which holds digits only
     * and defaults to "".
     */
    public static final class VoiceV2MediaFields {
        public final int seq;
        public final int src;
        public final int talkspurt;
        public final boolean hasTalkspurtField;
        public final String tgType;
        public final String payloadB64;
        public final String ivB64;
        public final String keyField;
        public final String talkspurtUUID;
        public final String talkspurtSig;
        public final String srcPubKeyB64;
        public final String srcDniDigits;
        public final int encoding;

        public VoiceV2MediaFields(
                int seq,
                int src,
                int talkspurt,
                boolean hasTalkspurtField,
                String tgType,
                String payloadB64,
                String ivB64,
                String keyField,
                String talkspurtUUID,
                String talkspurtSig,
                String srcPubKeyB64,
                String srcDniDigits,
                int encoding) {
            this.seq = seq;
            this.src = src;
            this.talkspurt = talkspurt;
            this.hasTalkspurtField = hasTalkspurtField;
            this.tgType = tgType;
            this.payloadB64 = payloadB64;
            this.ivB64 = ivB64;
            this.keyField = keyField;
            this.talkspurtUUID = talkspurtUUID;
            this.talkspurtSig = talkspurtSig;
            this.srcPubKeyB64 = srcPubKeyB64;
            this.srcDniDigits = srcDniDigits;
            this.encoding = encoding;
        }

        /**
         * A null or empty payload counts as no payload.
         */
        public boolean hasPayload() {
            return payloadB64 != null && !payloadB64.isEmpty();
        }
    }

    private VoiceV2Envelope() {
    }

    /**
     * @param txBase64 null is sent as an empty {@code payload} field.
     */
    public static JSONObject build(
            Object socketTgid,
            String identityDni16,
            int seq,
            int talkspurt,
            long tsMs,
            String voiceTgType,
            String txBase64,
            String ivB64,
            String keyB64) throws JSONException {
        JSONObject env = new JSONObject();
        env.put("v", 2);
        // socketTgid is stored as given, so a String DNI or an Integer talkgroup keeps its JSON
        // type.
        env.put("tgid", socketTgid);
        // In org.json, putting a null value removes the key, so a null identityDni16 leaves srcDni
        // out.
        env.put("srcDni", identityDni16);
        // src is added only for exactly 16 characters; such a DNI then appears under both srcDni
        // and src.
        if (identityDni16 != null && identityDni16.length() == 16) {
            env.put("src", identityDni16);
        }
        env.put("seq", seq);
        env.put("talkspurt", talkspurt);
        env.put("ts", tsMs);
        env.put("tgType", voiceTgType != null ? voiceTgType : "G");
        env.put("payload", txBase64 != null ? txBase64 : "");
        if (ivB64 != null && ivB64.length() > 0) {
            env.put("iv", ivB64);
        }
        if (keyB64 != null && keyB64.length() > 0) {
            env.put("key", keyB64);
        }
        return env;
    }

    public static JSONObject fromUdpVoiceFrame(
            UdpVoiceFrame frame,
            String peerDni16,
            String txBase64,
            String ivB64) throws JSONException {
        JSONObject env = new JSONObject();
        env.put("v", 2);
        // A private route is addressed by the peer's DNI string; otherwise the talkgroup id goes
        // in as an Integer.
        Object tgid = frame.isPrivateRoute()
                ? peerDni16
                : Integer.valueOf(frame.getTalkgroupIdU32());
        env.put("tgid", tgid);
        env.put("srcDni", frame.getSenderDniString());
        env.put("src", frame.getSenderDniString());
        env.put("seq", frame.getSeq());
        // Envelopes built from UDP frames always carry talkspurt 0.
        env.put("talkspurt", 0);
        env.put("ts", frame.getTimestampMs());
        env.put("tgType", frame.getTgType());
        // An encoding of 1 is kept, and every other value is sent as 0.
        env.put("encoding", frame.getEncoding() == 1 ? 1 : 0);
        env.put("payload", txBase64 != null ? txBase64 : "");
        if (ivB64 != null && ivB64.length() > 0) {
            env.put("iv", ivB64);
        }
        if (frame.getKeyField() != null && frame.getKeyField().length() > 0) {
            env.put("key", frame.getKeyField());
        }
        // The talkspurt UUID, its signature and the sender public key are attached only to the seq
        // 0 envelope; later frames omit them even when the frame holds them.
        if (frame.getSeq() == 0) {
            if (frame.getTalkspurtUuid() != null && frame.getTalkspurtUuid().length() > 0) {
                env.put("talkspurtUUID", frame.getTalkspurtUuid());
            }
            if (frame.getTalkspurtSig() != null && frame.getTalkspurtSig().length() > 0) {
                env.put("talkspurtSig", frame.getTalkspurtSig());
            }
            if (frame.getSrcPubKeyB64() != null && frame.getSrcPubKeyB64().length() > 0) {
                env.put("srcPubKey", frame.getSrcPubKeyB64());
            }
        }
        return env;
    }

    public static VoiceV2MediaFields parseMediaFields(JSONObject env) throws JSONException {
        if (env == null) {
            throw new JSONException("null env");
        }
        // seq is required: getInt throws JSONException when it is absent or not numeric, which
        // rejects the envelope.
        int seq = env.getInt("seq");
        int src = env.optInt("src", -1);
        boolean hasTs = env.has("talkspurt");
        int ts = env.optInt("talkspurt", 0);
        String tgType = env.optString("tgType", "G");
        // Null defaults let callers tell absent fields apart from empty ones.
        String payloadB64 = env.optString("payload", null);
        String ivB64 = env.optString("iv", null);
        String keyField = env.optString("key", null);
        String tsUuid = env.optString("talkspurtUUID", null);
        String tsSig = env.optString("talkspurtSig", null);
        String srcPubKey = env.optString("srcPubKey", null);
        // Keeps digits only; for example, "1234-5678-9012-3456" becomes "1234567890123456".
        String srcDni = env.optString("srcDni", "").trim().replaceAll("[^0-9]", "");
        int encoding = env.optInt("encoding", 0);
        return new VoiceV2MediaFields(
                seq,
                src,
                ts,
                hasTs,
                tgType,
                payloadB64,
                ivB64,
                keyField,
                tsUuid,
                tsSig,
                srcPubKey,
                srcDni,
                encoding);
    }

    /**
     * 16-digit DNI from {@code env.srcDni} for UI/call log, returned only when its digits
     * ({@code replaceAll("[^0-9]", "")}) have length 16. Otherwise empty.
     */
    public static String normalizedSrcDni16ForCallLog(JSONObject env) {
        // For example, "1234 5678 9012 3456" gives the 16 digits, while a value with 15 digits
        // gives "".
        if (env == null) {
            return "";
        }
        String srcDni = env.optString("srcDni", "").trim().replaceAll("[^0-9]", "");
        if (srcDni.length() == 16) {
            return srcDni;
        }
        return "";
    }
}
