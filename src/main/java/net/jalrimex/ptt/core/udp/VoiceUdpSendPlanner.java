/*
 * Turns the sender's connection, identity and UDP-readiness flags into one Result that says
 * whether a voice frame may be sent at all and, if so, whether it goes as a ready-built UDP packet
 * or over TCP. plan runs its checks in a fixed order and returns at the first one that fails, so
 * later inputs are read only when the earlier checks pass. A fallback Result can also carry a
 * detail string, a warning, and a flag telling the caller to clear its UDP-path state before the
 * TCP send. Packet bytes come from UdpVoiceFrameBuilder.fromV2Envelope.
 */
package net.jalrimex.ptt.core.udp;

import org.json.JSONObject;

/**
 * Decides whether a voice frame is sent over UDP or falls back to TCP; {@link UdpVoiceFrameBuilder}
 * builds the packet bytes.
 */
public final class VoiceUdpSendPlanner {

    /**
     * Immutable outcome of plan, built only through the three factories. mayEmitTcp is false only
     * for notConnected, and udpPacketOrNull is set only by udp.
     */
    public static final class Result {
        public final boolean mayEmitTcp;
        public final byte[] udpPacketOrNull;
        /**
         * Diagnostic text for why the UDP gate was not taken. It is null on the plain
         * path-unavailable fallback and in the not-ready branch, which uses the warning field
         * instead.
         */
        public final String udpGateFailDetailOrNull;
        /** True when the caller should mark the UDP path unavailable before using TCP. */
        public final boolean clearUdpPathBeforeTcp;
        /** Warning text for the caller to log, or null. */
        public final String udpNotReadyWarnOrNull;

        private Result(
                boolean mayEmitTcp,
                byte[] udpPacketOrNull,
                String udpGateFailDetailOrNull,
                boolean clearUdpPathBeforeTcp,
                String udpNotReadyWarnOrNull) {
            this.mayEmitTcp = mayEmitTcp;
            this.udpPacketOrNull = udpPacketOrNull;
            this.udpGateFailDetailOrNull = udpGateFailDetailOrNull;
            this.clearUdpPathBeforeTcp = clearUdpPathBeforeTcp;
            this.udpNotReadyWarnOrNull = udpNotReadyWarnOrNull;
        }

        public static Result notConnected() {
            return new Result(false, null, null, false, null);
        }

        public static Result udp(byte[] packet) {
            return new Result(true, packet, null, false, null);
        }

        /**
         * Used by every fallback branch of plan. clearPath is true only in the checks reached
         * after udpPathAvailable has passed.
         */
        public static Result tcpFallback(boolean clearPath, String detailOrNull, String warnOrNull) {
            return new Result(true, null, detailOrNull, clearPath, warnOrNull);
        }
    }

    private VoiceUdpSendPlanner() {}

    /**
     * Checks, in order: connection, talkspurt UUID, DNI length, UDP path flag, then socket and UDP gate.
     */
    public static Result plan(
            boolean connected,
            int seq,
            String udpTxTalkspurtUuid,
            String myDni,
            boolean udpPathAvailable,
            boolean voiceSocketNull,
            boolean canTransmitVoiceUdpV1,
            String udpNotReadyReason,
            String ustFromPtt,
            String ustFailDetail,
            JSONObject jsonObj,
            Object envelopeTgid,
            byte[] ivBytes,
            byte[] payloadBytes) {
        // When not connected, neither kind of send is allowed, and no other input is inspected.
        if (!connected) {
            return Result.notConnected();
        }
        // Without a TX talkspurt UUID, no UDP frame can be built. The detail records only the
        // length of the envelope's talkspurtUUID, which is 0 when the key is missing or jsonObj is
        // null.
        if (udpTxTalkspurtUuid == null || udpTxTalkspurtUuid.length() == 0) {
            String t = jsonObj != null ? jsonObj.optString("talkspurtUUID", "") : "";
            return Result.tcpFallback(
                    false,
                    "no_mUdpTxTalkspurtUuid yet talkspurtUUID_in_env=" + t.length(),
                    null);
        }
        // The DNI must be exactly 16 characters. A 15-character DNI gives "bad_myDni len=15", and
        // a null DNI is reported as len=-1.
        if (myDni == null || myDni.length() != 16) {
            return Result.tcpFallback(false, "bad_myDni len=" + (myDni != null ? myDni.length() : -1), null);
        }
        // When the path is already known to be unavailable, the frame falls back without clearing
        // or warning.
        if (!udpPathAvailable) {
            return Result.tcpFallback(false, null, null);
        }
        // UDP is used only when a socket exists and the v1 gate allows it. Otherwise control drops
        // to the not-ready branch below.
        if (!voiceSocketNull && canTransmitVoiceUdpV1) {
            // From here on clearPath is true, so a missing UST or payload also marks the UDP path
            // unavailable.
            if (ustFromPtt == null) {
                return Result.tcpFallback(
                        true,
                        "getCurrentUstIfValid_null " + (ustFailDetail != null ? ustFailDetail : ""),
                        null);
            }
            if (payloadBytes == null) {
                return Result.tcpFallback(true, "payload_b64_null", null);
            }
            // tgType defaults to "G" and key defaults to null when the field is absent or no
            // envelope object was given.
            String tgType = jsonObj != null ? jsonObj.optString("tgType", "G") : "G";
            String key = jsonObj != null ? jsonObj.optString("key", null) : null;
            byte[] udpPacket = UdpVoiceFrameBuilder.fromV2Envelope(
                    seq,
                    myDni,
                    envelopeTgid,
                    udpTxTalkspurtUuid,
                    ivBytes,
                    payloadBytes,
                    key,
                    tgType);
            return Result.udp(udpPacket);
        }
        // Reached when the path flag said available but the socket is null or the gate refused.
        // The reason text is the socket-null marker or the caller's udpNotReadyReason, and it
        // becomes the warning rather than the detail.
        String detail = "[UDP-GATE] path was marked available but UDP not ready; clearing flag seq="
                + seq
                + " "
                + (voiceSocketNull ? "mUdpVoiceSocket_null" : udpNotReadyReason);
        return Result.tcpFallback(true, null, detail);
    }
}
