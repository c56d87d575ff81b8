/*
 * Tests talking and listening end to end under Robolectric: the app runs against a
 * StandInServerProcess while a PeerDevice, driven from test threads, acts as the other radio on
 * group 4100. Before each test the stored channel is preset and the shadow AudioRecord is fed a
 * 600 Hz Microphone, while every AudioTrack write is copied into played; the After method removes
 * these static hooks. Frames the app sends are collected at the peer by receive, decrypted where a
 * key applies and Opus-decoded by decode; assertPitch then counts zero crossings to show the tone
 * came through. Audio for the app is produced by talk on its own thread and checked the same way
 * from played. The recorders set and the played buffer are filled from audio threads, hence the
 * concurrent set and the lock on played.
 */
package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.ScreenDriver.app;
import static net.jalrimex.android.ptttouch.ScreenDriver.await;
import static net.jalrimex.android.ptttouch.ScreenDriver.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.socket.client.Ack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.AEADBadTagException;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.crypto.AesGcmSkeOperations;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.service.AudioTask;
import net.jalrimex.ptt.core.android.service.SocketService;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;
import net.jalrimex.ptt.core.android.service.opus.OpusEncoder;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.codec.PttAudioEncoder;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.protocol.FloorRequestV2;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.udp.SkeOuterEnvelope;
import net.jalrimex.ptt.core.udp.UdpVoiceFrameBuilder;
import net.jalrimex.ptt.standin.AndroidKeyStoreStandIn;
import net.jalrimex.ptt.standin.AppStart;
import net.jalrimex.ptt.standin.StandInServerProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Talking and listening on the radio face, through the stand-in PTT server (stubs/server) and a
 * second device on it (PeerDevice). The microphone hears a tone; what the other side gets is
 * decoded with the project's own Opus decoder and checked for the tone's pitch.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * Written to targetTGID before launch and used as the tgid of every affiliate, floor request
     * and peer frame; awaitChannel waits until the app reports it as its target.
     */
    private static final int GROUP = 4100;
    /** The tone the radio's microphone hears. */
    private static final int MIC_HZ = 600;
    /** The tone the peer talks with. */
    private static final int PEER_HZ = 1000;
    /** The number of the peer's talkspurt. */
    private static final int TALKSPURT = 7;

    /** The recorders the app has read the microphone through. */
    private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();
    /** PCM the app writes to its AudioTrack. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Runs for every AudioTrack write, which may happen off the test thread; the write and
     * playedBytes both lock played, so a snapshot never sees a chunk half appended.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> {
        synchronized (played) {
            played.write(pcm, 0, pcm.length);
        }
    };

    @Before
    public void newProcess() throws Exception {
        ScreenDriver.forgetProcessSingletons();
        AndroidKeyStoreStandIn.install();
        // A phone's screen: Robolectric's default one leaves the activity log no height.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        // The channel the radio was on; SocketService affiliates it once authenticated.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("targetTGID", GROUP).commit();
        // One Microphone serves every AudioRecord the app opens, so later talkspurts carry on the
        // same tone; each record is also kept in recorders so recordersReleased can later check
        // its state.
        Microphone mic = new Microphone(MIC_HZ);
        ShadowAudioRecord.setSourceProvider(record -> {
            recorders.add(record);
            return mic;
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void platformOff() {
        // Both shadow hooks are static and outlive the test, so they are removed here to keep this
        // test's speaker and microphone out of the next one.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void aTalkspurtHeldOnThePttButtonReachesThePeerAsTheToneAndEndsOnRelease() throws Exception {
        // The peer affiliates before the test presses anything, so it receives the talkspurt from
        // sequence 0 onward.
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = onChannel(new PeerDevice().connect())) {
            awaitChannel(app);
            View ptt = app.face.findViewById(R.id.ptt_button);

            touch(ptt, MotionEvent.ACTION_DOWN);
            // receive pumps the app's looper while it collects the first 40 frames; the label is
            // checked afterwards, while the button is still held.
            List<JSONObject> frames = receive(app, peer, 40);
            assertEquals(app.face.getString(R.string.ptt_transmitting), app.text(R.id.text_ptt_label));
            touch(ptt, MotionEvent.ACTION_UP);
            assertTalkspurtEnded(app, peer);

            String me = app().getMyDni();
            // Frame i must carry sequence i, so a gap or a restart in numbering fails here; an
            // empty iv marks an unencrypted frame, which is why decode gets a null key below.
            for (int i = 0; i < frames.size(); i++) {
                JSONObject f = frames.get(i);
                assertEquals(i, f.getInt("seq"));
                assertEquals(me, f.getString("srcDni"));
                assertEquals(GROUP, f.getInt("tgid"));
                assertTrue(f.optString("iv").isEmpty());
            }
            // The stand-in handed out a UDP session and acked its probe: the frames went by UDP.
            assertTrue(logged("transport=UDP seq=0"));
            assertPitch(MIC_HZ, decode(frames, null));

            assertEquals(app.face.getString(R.string.ptt_hold_to_talk), app.text(R.id.text_ptt_sublabel));
            // Release happens asynchronously, so the test waits for it; recordersReleased is also
            // false if no recorder was ever opened.
            await(app, "the microphone released", this::recordersReleased);
            // The activity log shows the talkspurt as sent by this radio.
            RecyclerView log = app.face.findViewById(R.id.activity_log_recycler);
            // Only rows currently laid out as RecyclerView children are read, which is why the
            // screen qualifiers give the log some height.
            await(app, "the sent call in the activity log", () -> logRowSenders(log)
                    .contains(app.face.getString(R.string.activity_log_you)));
        }
    }

    @Test
    public void aTalkspurtWhoseEncoderFailsEndsTransmissionAndReleasesTheMicrophoneAndEncoder() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch()) {
            awaitChannel(app);
            AtomicBoolean released = new AtomicBoolean();
            // An encoder that throws on its first frame; release only sets a flag, so the test can
            // see whether the task released it.
            PttAudioEncoder failing = new PttAudioEncoder() {
                @Override
                public void setDtx(boolean enable) {
                }

                @Override
                public byte[] encode(short[] pcm, int start, int maxBytes) {
                    throw new IllegalStateException("encoder fault");
                }

                @Override
                public boolean isReleased() {
                    return released.get();
                }

                @Override
                public void release() {
                    released.set(true);
                }
            };
            // The transmit flag is set by hand and AudioTask is run directly with the failing
            // encoder, so the fault happens inside the task, which must then clear the flag
            // itself.
            app().setTxStatus(true);
            new AudioTask(app(), (SocketService) app().getSocketService(), failing).execute();
            await(app, "the end of transmission", () -> !Boolean.TRUE.equals(app().getTxStatus()));
            await(app, "the microphone and encoder released", () -> released.get() && recordersReleased());
        }
    }

    @Test
    public void framesFromThePeerArePlayedShownAsItsAndLogged() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = onChannel(new PeerDevice().connect()); PeerUdp udp = new PeerUdp(peer)) {
            awaitChannel(app);
            // The peer must hold the floor before it talks; the ack's ok field has to be true.
            assertTrue(requestFloor(peer, GROUP, null).getBoolean("ok"));
            // By UDP: the stand-in forwards it to the radio's verified UDP address.
            Thread talk = talk(peer, udp, 50, GROUP, "G", null, null);
            // talk runs on its own thread, so await keeps the app's looper turning while frames
            // arrive; 50 frames at 20 ms give about a second for the receiving label to appear.
            await(app, "the radio receiving", () -> app.face.getString(R.string.channel_status_receiving)
                    .equals(app.text(R.id.text_channel_status_label)));
            String detail = app.text(R.id.text_channel_status_detail);
            // The detail line names the sender in dialer display form, then the talkgroup.
            assertTrue(detail, detail.startsWith("From " + DialerAddressFormat.formatDialDisplay(peer.dni)
                    + " on TG " + GROUP));
            // Joining first means every frame has been sent before the transport log line and the
            // activity log are checked.
            talk.join();
            assertTrue(logged("v2 transport=UDP seq=0"));

            RecyclerView log = app.face.findViewById(R.id.activity_log_recycler);
            await(app, "the received call in the activity log", () -> logRowSenders(log).contains(peer.dni));
            // Each peer frame is 160 samples of 16-bit PCM, 320 bytes, so 45 × 320 is 45 of the 50
            // frames; the wait can end without every frame having been written.
            await(app, "the peer's talkspurt played", () -> playedBytes().length >= 45 * 320);
            assertPitch(PEER_HZ, playedBytes());
            // Two seconds after the last frame the radio is ready again.
            await(app, "the end of reception", () -> app.face.getString(R.string.channel_status_ready)
                    .equals(app.text(R.id.text_channel_status_label)));
        }
    }

    @Test
    public void aServerHostThatDoesNotResolveFailsTheUdpSendWithoutThrowing() {
        // No server is set up; the host lies in the reserved .invalid domain, which never
        // resolves, and the DNI string is passed as it stands.
        UdpVoiceSocket udp = new UdpVoiceSocket(null, "1000000000000001");
        try {
            udp.onSessionTokenReceived("ptt-server.invalid", 40000, "token", 60_000L);
            assertFalse(udp.sendVoicePacket(new byte[] {1, 3, 0, 0}));
            udp.sendKeepalivePing();
            // A ping that could not be sent must leave the last-sent time at 0.
            assertEquals(0L, udp.getLastKeepaliveSentMs());
        } finally {
            // The socket is closed in finally, so a failed assertion does not leave it open.
            udp.close();
        }
    }

    @Test
    public void anEncryptedGroupTalkspurtDecodesOnlyWithTheSharedKeyEachWay() throws Exception {
        // The channel's transmit key, as the key inventory and the mode sheet set it; the peer
        // holds the same key.
        GroupKeyEntry key = GroupKeyEntry.createNew("Ops key", 0L);
        // The key is put in the inventory and made the transmit key for GROUP before the app
        // launches.
        app().getGroupKeyInventory().put(key);
        app().getGroupKeyInventory().setTxKeyId(GROUP, key.getKeyId());
        // The peer's copy is built from the same raw bytes, so both sides encrypt and decrypt
        // under one AES key.
        SecretKeySpec shared = AESEncryption.keySpecFromRawBytes(key.getKeyBytes());
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = onChannel(new PeerDevice().connect())) {
            awaitChannel(app);
            View ptt = app.face.findViewById(R.id.ptt_button);

            touch(ptt, MotionEvent.ACTION_DOWN);
            List<JSONObject> frames = receive(app, peer, 30);
            // While transmitting with the key the radio face shows its alias.
            await(app, "the key row", () -> app.face.findViewById(R.id.row_tg_encryption).getVisibility() == View.VISIBLE);
            assertEquals("Ops key", app.text(R.id.text_tg_key_alias));
            touch(ptt, MotionEvent.ACTION_UP);
            assertTalkspurtEnded(app, peer);
            assertEquals(View.GONE, app.face.findViewById(R.id.row_tg_encryption).getVisibility());

            for (JSONObject f : frames) {
                // Every frame has to name its key as GRP:v1: followed by the key's id.
                assertEquals("GRP:v1:" + key.getKeyId(), f.getString("key"));
            }
            // decode uses tg: plus the frame's tgid as associated data, so this only passes if the
            // radio bound its frames to the same string.
            assertPitch(MIC_HZ, decode(frames, shared));
            try {
                // A freshly made key differs from the shared one, so the GCM tag check fails on
                // the first frame and the catch proves no frame decoded under it.
                decode(frames, AESEncryption.keySpecFromRawBytes(GroupKeyEntry.createNew("", 0L).getKeyBytes()));
                fail("decoded with another key");
            } catch (AEADBadTagException expected) {
                // GCM refuses every frame under another key
            }

            // The peer answers under the shared key, once the radio's floor has lapsed: the radio
            // decrypts and plays it.
            await(app, "the floor", () -> requestFloorOk(peer, "GRP:v1:" + key.getKeyId()));
            // join waits for all 40 frames; played must then hold exactly 40 × 320 bytes, one
            // 160-sample frame each, which also shows nothing else was played before.
            talk(peer, null, 40, GROUP, "G", shared, "GRP:v1:" + key.getKeyId()).join();
            await(app, "the peer's talkspurt played", () -> playedBytes().length == 40 * 320);
            assertPitch(PEER_HZ, playedBytes());

            // Under a key the radio lacks, it shows the channel busy without a key and plays nothing.
            GroupKeyEntry other = GroupKeyEntry.createNew("", 0L);
            // This talkspurt runs on its thread while the test waits for the label; it is
            // encrypted under a key the radio's inventory never received.
            Thread unknown = talk(peer, null, 25, GROUP, "G", AESEncryption.keySpecFromRawBytes(other.getKeyBytes()),
                    "GRP:v1:" + other.getKeyId());
            // The expected label is the receiving text and the no-key text joined by two spaces.
            String noKey = app.face.getString(R.string.channel_status_receiving) + "  "
                    + app.face.getString(R.string.channel_status_no_key);
            await(app, "the channel busy without a key", () -> noKey.equals(app.text(R.id.text_channel_status_label)));
            unknown.join();
            // After the unknown-key frames have all been sent and the app has run another 300 ms,
            // the played byte count must still be the 40 frames from before.
            app.runFor(300);
            assertEquals(40 * 320, playedBytes().length);
        }
    }

    @Test
    public void aFloorTheServerDeniesPlaysTheDenyToneAndSendsNothing() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = onChannel(new PeerDevice().connect())) {
            awaitChannel(app);
            // The peer holds the channel's floor (for two seconds without voice).
            assertTrue(requestFloor(peer, GROUP, null).getBoolean("ok"));
            // Clears tones recorded earlier, so only tones from this press are searched.
            ShadowToneGenerator.reset();
            View ptt = app.face.findViewById(R.id.ptt_button);

            touch(ptt, MotionEvent.ACTION_DOWN);
            await(app, "the deny tone", () -> ShadowToneGenerator.getPlayedTones().stream()
                    .anyMatch(t -> t.type() == 17 && t.duration().equals(Duration.ofMillis(75))));
            // The app runs another 500 ms, so a transmission started late would still show in the
            // label or the transmit status.
            app.runFor(500);
            assertEquals(app.face.getString(R.string.ptt_hold_to_talk), app.text(R.id.text_ptt_sublabel));
            // FALSE rather than just not TRUE: the status has to be set, not left null.
            assertEquals(Boolean.FALSE, app().getTxStatus());
            touch(ptt, MotionEvent.ACTION_UP);
            // Waits up to 500 ms for any voice_data at the peer; none may arrive.
            assertNull(peer.poll("voice_data", 500));
        }
    }

    @Test
    public void theMediaKeyStartsAndStopsTheSameTransmission() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = onChannel(new PeerDevice().connect())) {
            awaitChannel(app);
            // The system hands a headset key to the service's active media session ...
            MediaSession session = ReflectionHelpers.getField(app().getSocketService(), "mMediaSession");
            // The session callback runs on the main looper, which receive turns while it collects
            // the frames.
            mediaKey(session, KeyEvent.ACTION_DOWN);
            assertPitch(MIC_HZ, decode(receive(app, peer, 20), null));
            mediaKey(session, KeyEvent.ACTION_UP);
            assertTalkspurtEnded(app, peer);

            // ... and, when no session takes it, to the media button receiver the session named.
            Intent receiver = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClass(app(), app().getButtonEventBroadcastReceiverClass());
            // With FLAG_NO_CREATE, getBroadcast returns null unless an equal PendingIntent already
            // exists, so a non-null result shows one was registered for this receiver.
            PendingIntent named = PendingIntent.getBroadcast(app(), 0, receiver,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            assertNotNull("the session names no media button receiver", named);
            // The key event travels as the fill-in intent, merged into the named broadcast when it
            // is sent.
            named.send(app(), 0, keyIntent(KeyEvent.ACTION_DOWN));
            assertPitch(MIC_HZ, decode(receive(app, peer, 20), null));
            named.send(app(), 0, keyIntent(KeyEvent.ACTION_UP));
            assertTalkspurtEnded(app, peer);
        }
    }

    @Test
    public void aPrivateCallIsEncryptedEachWayWithTheKeyItsFloorRequestCarries() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = new PeerDevice().connect()) {
            awaitChannel(app);
            // The radio dials the peer; the peer answers the call setup with its KEM key.
            app.face.findViewById(R.id.card_talkgroup).performLongClick();
            // The long click starts the dialer; the test builds that activity from the intent the
            // face recorded as started.
            ChannelDialerActivity dialer = Robolectric.buildActivity(ChannelDialerActivity.class,
                    shadowOf(app.face).getNextStartedActivity()).setup().get();
            ScreenDriver.press(dialer, peer.dni);
            dialer.findViewById(R.id.btn_dialer_go).performClick();
            // The peer accepts the call; setup arguments 3 and 6 are read as Base64 public keys,
            // the first to verify the radio's floor-key signature and the second for the peer to
            // encapsulate to when it talks back.
            Object[] setup = peer.acceptCallSetup();
            byte[] radioDsaPub = Base64.getDecoder().decode((String) setup[3]);
            byte[] radioKemPub = Base64.getDecoder().decode((String) setup[6]);
            await(app, "the call", () -> peer.dni.equals(app().getTargetPeerDni()));
            View ptt = app.face.findViewById(R.id.ptt_button);

            touch(ptt, MotionEvent.ACTION_DOWN);
            // The floor request carries a session key for the peer's KEM key, signed by the radio.
            Object[][] delivered = new Object[1][];
            // The one-element array lets the lambda hand the polled delivery back to the test.
            await(app, "the floor key", () -> (delivered[0] = poll(peer, "floor_key_delivery")) != null);
            Object[] delivery = delivered[0];
            ((Ack) delivery[delivery.length - 1]).call(new JSONObject().put("ok", true));
            // The key field is the Base64 KEM ciphertext, a bar, then the Base64 signature over
            // that ciphertext.
            String[] key = ((JSONObject) delivery[0]).getString("key").split("\\|");
            byte[] ct = Base64.getDecoder().decode(key[0]);
            assertTrue(PttPQCrypto.mlDsaVerify(radioDsaPub, ct, Base64.getDecoder().decode(key[1])));
            // Decapsulating with the peer's KEM private key yields the shared secret, which serves
            // directly as the AES key of the talkspurt.
            SecretKeySpec session = AESEncryption.keySpecFromRawBytes(PttPQCrypto.mlKemDecapsulate(peer.keys.kemPrivKey, ct));
            List<JSONObject> frames = receive(app, peer, 30);
            touch(ptt, MotionEvent.ACTION_UP);
            assertTalkspurtEnded(app, peer);
            for (JSONObject f : frames) {
                // In a private call the tgid carried by each frame is the peer's DNI, not a group
                // number.
                assertEquals(peer.dni, f.getString("tgid"));
            }
            assertPitch(MIC_HZ, decode(frames, session));

            // The peer talks back once the call's floor has lapsed, with a session key for the
            // radio's KEM key: the radio takes it from floor_key_delivery, decrypts and plays.
            String me = app().getMyDni();
            PttPQCrypto.KemEncapsulation[] granted = new PttPQCrypto.KemEncapsulation[1];
            // Each attempt encapsulates afresh and keeps the newest in granted, so the secret used
            // below belongs to the request the server finally acked.
            await(app, "the floor", () -> {
                try {
                    PttPQCrypto.KemEncapsulation kem = PttPQCrypto.mlKemEncapsulate(radioKemPub);
                    String field = Base64.getEncoder().encodeToString(kem.ciphertext) + "|" + peer.sign(kem.ciphertext);
                    granted[0] = kem;
                    return requestFloor(peer, me, field).getBoolean("ok");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Type P and no key field: the radio has to take the key from the floor_key_delivery
            // of the granted request.
            talk(peer, null, 40, me, "P", AESEncryption.keySpecFromRawBytes(granted[0].sharedSecret), null).join();
            // 35 × 320 bytes is 35 of the 40 frames, which leaves a margin while still giving
            // assertPitch enough samples.
            await(app, "the peer's talkspurt played", () -> playedBytes().length >= 35 * 320);
            assertPitch(PEER_HZ, playedBytes());

            // A device the radio never called talks to it the same way: its session key is
            // refused and nothing of it is played.
            await(app, "the end of reception", () -> app.face.getString(R.string.channel_status_ready)
                    .equals(app.text(R.id.text_channel_status_label)));
            // The byte count is taken once reception has ended, so anything the stranger's audio
            // adds would show as growth.
            int heard = playedBytes().length;
            try (PeerDevice stranger = new PeerDevice().connect()) {
                PttPQCrypto.KemEncapsulation kem = PttPQCrypto.mlKemEncapsulate(radioKemPub);
                String field = Base64.getEncoder().encodeToString(kem.ciphertext) + "|" + stranger.sign(kem.ciphertext);
                // The server grants the stranger the floor, so any refusal must come from the
                // radio, which never called this device.
                assertTrue(requestFloor(stranger, me, field).getBoolean("ok"));
                talk(stranger, null, 40, me, "P", AESEncryption.keySpecFromRawBytes(kem.sharedSecret), null).join();
                app.runFor(1000);
                assertEquals(heard, playedBytes().length);
            }
        }
    }

    // ── the radio and the peer ──

    /** Authenticated, on the channel, with the UDP path verified by the stand-in's probe ack. */
    private static void awaitChannel(AppStart.Launched app) throws InterruptedException {
        assertEquals(app.face.getString(R.string.status_authenticated),
                app.awaitConnectionState(R.string.status_authenticated, 30_000));
        // The UDP path must also be verified, since the first test expects its frames to go by UDP
        // from sequence 0.
        await(app, "the channel and the UDP path", () -> app().getTargetTGID() == GROUP
                && Boolean.TRUE.equals(app().getTargetTxEnabled()) && app().isUdpPathAvailable());
    }

    /** The peer joins the channel as the service does (affiliate with its DNI and key). */
    private static PeerDevice onChannel(PeerDevice peer) throws Exception {
        // The peer's DNI is passed twice, followed by its Base64 DSA public key.
        peer.socket.emit("affiliate", GROUP, peer.dni, peer.dni, peer.dsaPubB64());
        // next waits for the server's update_target reply, which must name GROUP.
        assertEquals(GROUP, ((JSONObject) peer.next("update_target")[0]).getInt("targetTGID"));
        return peer;
    }

    /** The peer's signed floor_request; returns the ack. */
    private static JSONObject requestFloor(PeerDevice peer, Object tgid, String key) throws Exception {
        // A fresh UUID per request; the peer signs its UTF-8 bytes, and the DSA key is sent along
        // for checking.
        String uuid = UUID.randomUUID().toString();
        JSONObject request = FloorRequestV2.build(peer.dni, tgid, System.currentTimeMillis(), TALKSPURT, uuid,
                peer.sign(uuid.getBytes(StandardCharsets.UTF_8)), peer.dsaPubB64(), key);
        // The first ack argument is the server's JSON answer, with ok true when the floor is
        // granted.
        return (JSONObject) peer.emitWithAck("floor_request", request)[0];
    }

    /**
     * Turns checked exceptions into unchecked ones so requestFloor can be called from an await
     * condition.
     */
    private static boolean requestFloorOk(PeerDevice peer, String key) {
        try {
            return requestFloor(peer, GROUP, key).getBoolean("ok");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The peer talks to tgid: n frames of its tone, one each 20 ms, encrypted with the key if one
     * is given and announcing keyField; as voice_data, or by UDP if udp is given.
     */
    private static Thread talk(PeerDevice peer, PeerUdp udp, int n, Object tgid, String tgType,
                               SecretKeySpec key, String keyField) {
        // One UUID for the whole talkspurt, carried by every UDP frame of it.
        String uuid = UUID.randomUUID().toString();
        Thread t = new Thread(() -> {
            // 8 kHz mono, so 160 samples is 20 ms of audio per frame, matching the sleep below.
            OpusEncoder encoder = OpusEncoder.create(8000, 1);
            Tone tone = new Tone(PEER_HZ);
            try {
                for (int seq = 0; seq < n; seq++) {
                    byte[] opus = encoder.encode(tone.next(160), 0, 160);
                    // Unencrypted frames carry an empty iv, which is what the receiving side
                    // checks for.
                    byte[] iv = new byte[0];
                    byte[] payload;
                    if (key == null) {
                        // The unencrypted payload is Base64 here and Base64 again in the envelope,
                        // the two layers decode peels off.
                        payload = PttAndroidBase64.encodeDefaultBytes(opus);
                    } else {
                        iv = AESEncryption.getIVSecureRandomGCM("AES");
                        // The associated data tg: plus tgid has to match what the receiver uses,
                        // or the GCM tag check fails.
                        payload = AESEncryption.encryptGcm256(key, iv, ("tg:" + tgid).getBytes(StandardCharsets.UTF_8), opus);
                    }
                    if (udp != null) {
                        udp.send(UdpVoiceFrameBuilder.fromV2Envelope(seq, peer.dni, tgid, uuid, iv, payload, keyField, tgType));
                    } else {
                        peer.socket.emit("voice_data", VoiceV2Envelope.build(tgid, peer.dni, seq, TALKSPURT,
                                System.currentTimeMillis(), tgType, PttAndroidBase64.encodeNoWrap(payload),
                                PttAndroidBase64.encodeNoWrap(iv), keyField));
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // A failure ends the thread rather than the test; the test then notices the
                // missing frames or playback.
                throw new IllegalStateException(e);
            } finally {
                // The native encoder is released even when sending fails.
                encoder.release();
            }
        }, "peer-talk");
        t.start();
        return t;
    }

    /**
     * The peer's UDP voice path, as the app's UdpVoiceSocket runs it: a probe with the session
     * token the stand-in handed out, acked, then voice frames; all in the SKE envelope.
     */
    private static final class PeerUdp implements AutoCloseable {
        /**
         * An ephemeral port on loopback, since the server process runs on the same machine.
         */
        private final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        private final byte[] ske;
        private final byte[] route;
        private final InetSocketAddress server;

        PeerUdp(PeerDevice peer) throws Exception {
            // Waits for the server's udp_session_token event; its SKE key and route id are
            // URL-safe Base64.
            JSONObject session = (JSONObject) peer.next("udp_session_token")[0];
            ske = Base64.getUrlDecoder().decode(session.getString("skeKey"));
            route = Base64.getUrlDecoder().decode(session.getString("udpRouteId"));
            server = new InetSocketAddress("127.0.0.1", session.getInt("udpPort"));
            byte[] token = session.getString("token").getBytes(StandardCharsets.UTF_8);
            // The probe is 4 header bytes, the DNI as an 8-byte long, a 2-byte token length and
            // the token, hence 14 plus its length.
            send(ByteBuffer.allocate(14 + token.length).put(new byte[]{1, 4, 0, 0})
                    .putLong(Long.parseLong(peer.dni)).putShort((short) token.length).put(token).array());
            // Without a timeout a lost ack would block the test forever; after 5 s receive throws
            // instead.
            socket.setSoTimeout(5000);
            DatagramPacket ack = new DatagramPacket(new byte[512], 512);
            socket.receive(ack);
            // The reply is trimmed to its real length before unwrapping, since the buffer is 512
            // bytes.
            byte[] inner = SkeOuterEnvelope.tryUnwrap(Arrays.copyOf(ack.getData(), ack.getLength()), ske,
                    AesGcmSkeOperations.INSTANCE);
            assertEquals("PROBE_ACK", 5, inner[1]);
        }

        void send(byte[] inner) throws Exception {
            // Every datagram, probe and voice alike, goes out in the outer envelope under the
            // session's route id and SKE key.
            byte[] d = SkeOuterEnvelope.wrap(inner, route, ske, AesGcmSkeOperations.INSTANCE);
            socket.send(new DatagramPacket(d, d.length, server));
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** The first n voice_data frames the peer gets, while the app's main looper runs. */
    private static List<JSONObject> receive(AppStart.Launched app, PeerDevice peer, int n) throws Exception {
        List<JSONObject> frames = new ArrayList<>();
        // Gives up after 20 s of wall time, reporting how many frames had arrived.
        long deadline = System.currentTimeMillis() + 20_000;
        while (frames.size() < n) {
            assertTrue("got " + frames.size() + " of " + n + " frames", System.currentTimeMillis() < deadline);
            // Turning the looper for 20 ms lets the app capture and send, then the peer's queue is
            // drained without blocking.
            app.runFor(20);
            // Takes no more than n frames; any further frames stay queued for later polls.
            for (Object[] v; frames.size() < n && (v = peer.poll("voice_data", 0)) != null; ) {
                frames.add((JSONObject) v[0]);
            }
        }
        return frames;
    }

    /** Transmission is off, and after the frames in flight no more reach the peer. */
    private static void assertTalkspurtEnded(AppStart.Launched app, PeerDevice peer) throws Exception {
        // Both the transmit status and the label must be back before the queue is drained.
        await(app, "the end of transmission", () -> !Boolean.TRUE.equals(app().getTxStatus())
                && app.face.getString(R.string.ptt_hold_to_talk).equals(app.text(R.id.text_ptt_sublabel)));
        // Frames sent before the release may still be arriving, so they are drained after a pause.
        app.runFor(300);
        while (peer.poll("voice_data", 0) != null) {
            // in flight when released
        }
        app.runFor(300);
        // After another 300 ms, any frame arriving within 200 ms counts as sent after the release.
        assertNull("a frame after the release", peer.poll("voice_data", 200));
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (10, 10) inside the button.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        // The button must consume the event, or the press did not reach its handler.
        assertTrue(v.dispatchTouchEvent(e));
        e.recycle();
    }

    private static Intent keyIntent(int action) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
    }

    /** What the system does with a media key for the session: its callback runs on the main looper. */
    private static void mediaKey(MediaSession session, int action) {
        // dispatchMediaButton is not public, so it is called by reflection, with a remote caller
        // identity in place of the system's.
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo("com.android.bluetooth", 1, 1002)),
                ClassParameter.from(Intent.class, keyIntent(action)));
    }

    private static Object[] poll(PeerDevice peer, String event) {
        try {
            return peer.poll(event, 0);
        } catch (InterruptedException e) {
            // Lets poll be used inside await conditions, which cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> logRowSenders(RecyclerView log) {
        List<String> senders = new ArrayList<>();
        // Only rows laid out as children are visited; a row without a sender view is skipped.
        for (int i = 0; i < log.getChildCount(); i++) {
            TextView sender = log.getChildAt(i).findViewById(R.id.text_log_sender);
            if (sender != null) {
                senders.add(sender.getText().toString());
            }
        }
        return senders;
    }

    /** Some recorder was read, and every one is released. */
    private boolean recordersReleased() {
        // Released recorders report STATE_UNINITIALIZED; an empty set gives false, so a talkspurt
        // that never opened the microphone does not pass.
        return !recorders.isEmpty() && recorders.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    private byte[] playedBytes() {
        synchronized (played) {
            // Returns a copy taken under the lock, so later writes do not change it.
            return played.toByteArray();
        }
    }

    // ── audio ──

    /** The frames' Opus payloads (decrypted with the key, if given) decoded to 16-bit PCM. */
    private static byte[] decode(List<JSONObject> frames, SecretKeySpec key) throws Exception {
        // 8 kHz mono, as the frames were encoded, so one decoded frame of 160 samples is 320
        // bytes.
        OpusDecoder decoder = OpusDecoder.create(8000, 1);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            for (JSONObject f : frames) {
                // The envelope's payload is Base64; without a key what remains is Opus in Base64,
                // with a key it is GCM ciphertext under the frame's iv.
                byte[] payload = PttAndroidBase64.decodeNoWrap(f.getString("payload"));
                byte[] opus = key == null
                        ? PttAndroidBase64.decodeDefaultBytes(payload)
                        : AESEncryption.decryptGcm256(key, PttAndroidBase64.decodeNoWrap(f.getString("iv")),
                                ("tg:" + f.get("tgid")).getBytes(StandardCharsets.UTF_8), payload);
                // A decryption failure throws before anything is decoded, which the wrong-key
                // check relies on.
                byte[] out = decoder.decodeToByteArray(opus, false);
                pcm.write(out, 0, out.length);
            }
        } finally {
            decoder.release();
        }
        return pcm.toByteArray();
    }

    /** The pitch of 16-bit little-endian PCM, from its upward zero crossings, past the first 100 ms. */
    private static void assertPitch(int hz, byte[] pcm) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // 800 samples is the first 100 ms at 8 kHz, skipped so the start of the audio does not
        // count.
        int from = 800;
        int n = pcm.length / 2;
        // At least 1600 samples, 200 ms, have to remain after the skip.
        assertTrue("only " + n + " samples", n - from >= 1600);
        int crossings = 0;
        for (int i = from + 1; i < n; i++) {
            // An upward crossing is a negative sample followed by one at or above zero, one per
            // period of the tone.
            if (b.getShort(2 * (i - 1)) < 0 && b.getShort(2 * i) >= 0) {
                crossings++;
            }
        }
        // A 600 Hz tone over 1600 samples (200 ms) gives about 120 crossings, and 120 × 8000 /
        // 1600 = 600.
        double pitch = crossings * 8000.0 / (n - from);
        // The tolerance is 3% of the expected pitch, 18 Hz for 600 and 30 Hz for 1000.
        assertEquals(hz, pitch, hz * 0.03);
    }

    /** A steady sine tone, 8 kHz 16-bit mono. */
    static final class Tone {
        private final double step;
        private double phase;

        Tone(int hz) {
            // Radians per sample: 2π × 600 / 8000, about 0.471, for the microphone tone.
            step = 2 * Math.PI * hz / 8000;
        }

        short[] next(int samples) {
            short[] s = new short[samples];
            for (int i = 0; i < samples; i++) {
                // An amplitude of 8000 stays well inside the 16-bit range.
                s[i] = (short) (8000 * Math.sin(phase));
                phase += step;
            }
            return s;
        }
    }

    /** The microphone Robolectric's AudioRecord reads: it hears a tone, in real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final Tone tone;

        Microphone(int hz) {
            tone = new Tone(hz);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // size is in bytes, so half as many 16-bit samples are produced.
            short[] s = tone.next(size / 2);
            // Little-endian, as assertPitch reads it back.
            ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
            try {
                // At 8 samples per millisecond this sleep paces reads in real time: 160 samples
                // take 20 ms.
                Thread.sleep(s.length / 8);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so the reading thread can still see it.
                Thread.currentThread().interrupt();
            }
            // Reports the bytes written, always the full requested size rounded down to whole
            // samples.
            return s.length * 2;
        }
    }
}
