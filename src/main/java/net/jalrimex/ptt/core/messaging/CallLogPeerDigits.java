/*
 * Picks the peer shown on a call-history row: a 16-character peer DNI when present, otherwise a
 * talkgroup number as a decimal string. For example, an inbound row with targetTG 100, a local TG
 * of "100" and an empty sourcePeer yields "<sourceTG>".
 */
package net.jalrimex.ptt.core.messaging;

import net.jalrimex.ptt.core.identity.DialerAddressFormat;

/**
 * Shared row-peer extraction for call history UI.
 */
public final class CallLogPeerDigits {
    private CallLogPeerDigits() {}

    /**
     * Row peer for history: outbound → targetPeer/targetTG; inbound P → sourcePeer;
     * otherwise targetTG==local TG ? sourcePeer : targetPeer.
     */
    public static String effectivePeerDigitsForHistory(CallLog log, String pttUserTG) {
        try {
            // For outbound rows only the length of the target peer is checked, not its digits.
            if (log.getDirection() > 0) {
                return log.getTargetPeer() != null && log.getTargetPeer().length() == 16
                        ? log.getTargetPeer()
                        : String.valueOf(log.getTargetTG());
            }
            String ct = log.getCallType();
            // For inbound P rows, digitsOnly lets a hyphenated source peer still count as 16
            // digits.
            if (ct != null && ct.equalsIgnoreCase("P")) {
                String sp = DialerAddressFormat.digitsOnly(log.getSourcePeer());
                if (sp.length() == 16) {
                    return sp;
                }
            }
            // A null or non-numeric pttUserTG throws here, which sends control to the catch.
            if (log.getTargetTG() == Integer.parseInt(pttUserTG)) {
                return log.getSourcePeer() != null && log.getSourcePeer().length() == 16
                        ? log.getSourcePeer()
                        : String.valueOf(log.getSourceTG());
            }
            return log.getTargetPeer() != null && log.getTargetPeer().length() == 16
                    ? log.getTargetPeer()
                    : String.valueOf(log.getTargetTG());
        } catch (Exception e) {
            // The fallback repeats the outbound choice.
            return log.getTargetPeer() != null && log.getTargetPeer().length() == 16
                    ? log.getTargetPeer()
                    : String.valueOf(log.getTargetTG());
        }
    }
}
