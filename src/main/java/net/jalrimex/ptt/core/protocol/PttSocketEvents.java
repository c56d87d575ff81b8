/*
 * Gathers the wire names of the PTT Socket.IO events as string constants, grouped into control,
 * group and status, voice, and messaging sections. Each value is the exact string sent or matched
 * on the socket. Changing a value therefore changes the protocol name, not just the Java
 * identifier. Connection lifecycle names are kept separately in PttEngineIoEvents.
 */
package net.jalrimex.ptt.core.protocol;

/**
 * Canonical Socket.IO event names for the PTT protocol.
 */
public final class PttSocketEvents {

    private PttSocketEvents() {
    }

    // Control plane
    public static final String READY = "ready";
    /**
     * PttSocketEngine.parseServerChallenge reads the ack of this event. CLIENT_PROOF carries what
     * buildClientProofPayload produces.
     */
    public static final String SERVER_CHALLENGE = "server_challenge";
    public static final String CLIENT_PROOF = "client_proof";
    public static final String AUTHENTICATION = "authentication";
    public static final String AUTHENTICATED = "authenticated";
    public static final String JWT_CREDENTIAL = "jwt_credential";
    public static final String GROUP_JOIN = "group_join";
    public static final String RESUME_SESSION = "resume_session";
    public static final String SESSION_TOKEN = "session_token";
    public static final String UDP_SESSION_TOKEN = "udp_session_token";
    public static final String ERROR = "error";
    public static final String TARGET_UNAVAILABLE = "target_unavailable";
    public static final String UNAUTHORIZED = "unauthorized";

    // Group / status plane
    public static final String AFFILIATE = "affiliate";
    public static final String UPDATE_TARGET = "update_target";
    public static final String UPDATE_TALKGROUP = "update_talkgroup";
    public static final String REGISTER_OK = "register_ok";
    public static final String GROUP_INFO = "group_info";
    public static final String ROOM_EVENT = "room_event";
    public static final String UPDATE_DIRECTORY = "update_directory";
    /**
     * These two names have no underscore inside, unlike most names here, so they must be matched
     * exactly as written.
     */
    public static final String AFFILIATESCAN = "affiliatescan";
    public static final String DEAFFILIATESCAN = "deaffiliatescan";

    // Voice control + media plane
    public static final String UDP_FALLBACK = "udp_fallback";
    public static final String FLOOR_REQUEST = "floor_request";
    public static final String PTT_INTERRUPT = "ptt_interrupt";
    public static final String PTT_PEER_ALERT = "ptt_peer_alert";
    public static final String VOICE_DATA = "voice_data";

    /**
     * CallSetupKeyVerifier makes the public key decision for this event.
     */
    public static final String PTT_CALL_SETUP = "ptt_call_setup";

    // Messaging plane
    public static final String DM = "dm";
    public static final String DM_ACK = "dm_ack";
    public static final String KEY_OFFER_ACK = "key_offer_ack";
    public static final String KEY_SHARE_OFFER = "key_share_offer";
    public static final String KEY_SHARE_DELIVERY = "key_share_delivery";
    public static final String KEY_INBOX_BATCH = "key_inbox_batch";
    public static final String TEXT_DATA = "text_data";
    public static final String FLOOR_KEY_DELIVERY = "floor_key_delivery";
}
