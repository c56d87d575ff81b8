/*
 * Callback contract through which shared receive code hands an encrypted voice frame to the
 * engine, along with its parsed media fields, route, ciphertext, IV, key field, peer and sequence.
 * The engine returns either a decrypted payload or a signal to stop.
 */
package net.jalrimex.ptt.core.voice;

import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;

import org.json.JSONObject;

/**
 * Delegates the RX ciphertext decrypt branch to the implementing call engine.
 */
public interface VoiceRxDecryptRouter {

    VoiceRxDecryptCiphertextResult decryptCiphertextBranch(
            JSONObject envelope,
            String voiceTransport,
            VoiceV2Envelope.VoiceV2MediaFields media,
            VoiceV2Routing.ParsedVoiceRoute route,
            byte[] ciphertext,
            byte[] iv,
            String keyField,
            String peerKey,
            String tgType,
            int seq)
            throws Exception;
}
