/*
 * Validates an inbound floor key delivery and answers the ack with ok true or false. Checks run in
 * a fixed order: own DNI, sender DNI, talkspurt UUID, replay, key, then applying the key. The
 * first failed check sends ok false, and the talkspurt UUID is recorded only after the key is
 * applied.
 */
package net.jalrimex.ptt.core.floor;

import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.protocol.PttEmitAck;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloorKeySocketCoordinator {
    /**
     * Supplies local identity, key application, replay bookkeeping and logging. The coordinator
     * keeps no state of its own.
     */
    public interface Deps {
        String myDni();
        boolean handleSessionKeyV2(String speaker, String key, int talkspurtSeq);
        boolean isFloorKeyReplayDuplicate(String speaker, String talkspurtUuid);
        void recordFloorKeyReplay(String speaker, String talkspurtUuid);
        void logWarning(String message, Exception exception);
    }

    private FloorKeySocketCoordinator() {}

    public static void handleFloorKeyDelivery(
            final JSONObject data,
            final PttEmitAck ack,
            final Deps deps) {
        // Both runnables fill this one reply, and each exit path runs exactly one of them, so the
        // ack is called at most once. A null ack simply drops the result.
        final JSONObject reply = new JSONObject();
        final Runnable rejectAck = new Runnable() {
            @Override
            public void run() {
                try {
                    reply.put("ok", false);
                } catch (JSONException e) {
                    deps.logWarning("floor_key_delivery ack", e);
                }
                if (ack != null) {
                    ack.call(reply);
                }
            }
        };
        final Runnable okAck = new Runnable() {
            @Override
            public void run() {
                try {
                    reply.put("ok", true);
                } catch (JSONException e) {
                    deps.logWarning("floor_key_delivery ack", e);
                }
                if (ack != null) {
                    ack.call(reply);
                }
            }
        };

        if (data == null) {
            rejectAck.run();
            return;
        }

        String myDni = deps.myDni();
        // Only the length of the local DNI is checked here, not its digits or Luhn check.
        if (myDni == null || myDni.length() != 16) {
            rejectAck.run();
            return;
        }

        // Every non-digit is stripped, so a hyphenated 4-4-4-4 sender still yields 16 digits. The
        // Luhn check then rejects mistyped DNIs.
        String speaker = data.optString("senderDni", "").trim().replaceAll("[^0-9]", "");
        if (speaker.length() != 16 || !DniCalculator.isValid(speaker)) {
            rejectAck.run();
            return;
        }

        String talkspurtUuid = data.optString("talkspurtUUID", "").trim();
        if (talkspurtUuid.length() == 0) {
            rejectAck.run();
            return;
        }
        // Replay is tested before the key is touched, so a repeated UUID never reaches
        // handleSessionKeyV2.
        if (deps.isFloorKeyReplayDuplicate(speaker, talkspurtUuid)) {
            deps.logWarning("floor_key_delivery: replay duplicate uuid sender=" + speaker, null);
            rejectAck.run();
            return;
        }

        // Group-wrapped keys are not accepted on this path
        String clearKey = data.optString("key", null);
        if (clearKey == null || clearKey.length() == 0 || clearKey.startsWith("GRP:v1:")) {
            rejectAck.run();
            return;
        }

        // A missing talkspurt becomes -1 and is passed on unchecked.
        int talkspurt = data.optInt("talkspurt", -1);
        if (!deps.handleSessionKeyV2(speaker, clearKey, talkspurt)) {
            rejectAck.run();
            return;
        }
        // Because recording happens only after a successful apply, a delivery that failed to apply
        // can be retried with the same UUID.
        deps.recordFloorKeyReplay(speaker, talkspurtUuid);
        okAck.run();
    }
}
