/*
 * Tests group keys end to end, using a server process and PeerDevice clients: making, renaming,
 * dating, sharing and deleting keys in KeyInventoryActivity; accepting a peer's signed key offer
 * and decrypting group voice with that key; the expiry notice; and the key-change warning. Each
 * test opens the server, the app and the peers in try-with-resources, so they close in reverse
 * order. The UI helpers drive dialogs through ScreenDriver. peerDials and offer act for the other
 * device. offer builds the blob as KEM ciphertext, then IV, then AES-GCM ciphertext, signs it with
 * ML-DSA, and the first test takes a received blob apart in that same order.
 */
package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.MessagesTest.affiliate;
import static net.jalrimex.android.ptttouch.MessagesTest.affiliateRsaPeer;
import static net.jalrimex.android.ptttouch.MessagesTest.arrive;
import static net.jalrimex.android.ptttouch.MessagesTest.connected;
import static net.jalrimex.android.ptttouch.MessagesTest.dial;
import static net.jalrimex.android.ptttouch.MessagesTest.notifications;
import static net.jalrimex.android.ptttouch.ScreenDriver.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.service.opus.OpusEncoder;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.device.PttSoftwarePQDeviceKeys;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.standin.AndroidKeyStoreStandIn;
import net.jalrimex.ptt.standin.AppStart;
import net.jalrimex.ptt.standin.StandInServerProcess;

import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Group keys made, shared and received through the stand-in server, and the key-expiry notice. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    /**
     * The channel the voice and expiry tests dial. It is also the talkgroup in the voice envelopes
     * and part of the "tg:" associated data.
     */
    private static final int GROUP = 4100;

    @Before
    public void newProcess() throws Exception {
        ScreenDriver.forgetProcessSingletons();
        // Installed before every test and removed in platformKeystoreOff, so each test starts with
        // the key store set up again.
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void platformKeystoreOff() {
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void aKeyMadeRenamedAndDatedInTheInventoryIsSharedAndThePeerVerifiesAndDecryptsIt() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect(); PeerDevice legacy = new PeerDevice().connect()) {
            // Index 3 of affiliate's result is the app's ML-DSA public key in base64; it is used
            // below to check the share's signature.
            byte[] appDsa = Base64.getDecoder().decode((String) affiliate(app, peer)[3]);
            // a second peer known only by an RSA key cannot take a key share
            affiliateRsaPeer(app, legacy);

            KeyInventoryActivity inventory = Robolectric.buildActivity(KeyInventoryActivity.class).setup().get();
            // Generating a key opens the name dialog that enter() fills in, so the new row is
            // titled "Ops".
            inventory.findViewById(R.id.btn_generate_key).performClick();
            enter("Ops");
            entryAction(inventory, "Ops", R.string.key_action_rename);
            enter("Ops night");
            entryAction(inventory, "Ops night", R.string.key_action_expiry);
            // After "30" is entered, the check only looks for the text that key_expiry_until gives
            // with an empty argument, so it passes for any until-date.
            enter("30");
            assertTrue(subtitle(inventory, "Ops night").contains(inventory.getString(R.string.key_expiry_until, "")));
            // Kept as the reference copy that the peer's decrypted key must match field by field.
            GroupKeyEntry made = ScreenDriver.app().getGroupKeyInventory().getAll().get(0);

            entryAction(inventory, "Ops night", R.string.key_action_share);
            pickRecipient(peer.dni);
            pickRecipient(legacy.dni);
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            String result = inventory.getString(R.string.key_share_result, 1, 1);
            await(app, "the share result", () -> result.equals(ShadowToast.getTextOfLatestToast()));

            JSONObject delivery = (JSONObject) arrive(app, peer, "key_share_delivery")[0];
            assertEquals(ScreenDriver.app().getMyDni(), delivery.getString("senderDni"));
            byte[] blob = Base64.getDecoder().decode(delivery.getString("encryptedBlob"));
            // The signature covers the whole blob (KEM ciphertext, IV and GCM ciphertext), so
            // changing any byte makes verification fail.
            assertTrue(PttPQCrypto.mlDsaVerify(appDsa, blob, Base64.getDecoder().decode(delivery.getString("signature"))));
            // The blob is split the way offer() builds it: the first 1088 bytes are decapsulated,
            // the next 12 (1088 to 1100) are the IV, and the rest is the GCM ciphertext.
            byte[] secret = PttPQCrypto.mlKemDecapsulate(peer.keys.kemPrivKey, Arrays.copyOf(blob, 1088));
            // The associated data binds the ciphertext to its keyId; with any other keyId, GCM
            // decryption fails.
            GroupKeyEntry received = GroupKeyEntry.fromJsonForWire(new JSONObject(new String(AESEncryption.decryptGcm256(
                    new SecretKeySpec(secret, "AES"), Arrays.copyOfRange(blob, 1088, 1100),
                    ("ptt-grpkey-v2:" + delivery.getString("keyId")).getBytes(StandardCharsets.UTF_8),
                    Arrays.copyOfRange(blob, 1100, blob.length)), StandardCharsets.UTF_8)));
            assertEquals(made.getKeyId(), received.getKeyId());
            assertEquals("Ops night", received.getLabel());
            assertEquals(made.getValidUntilMs(), received.getValidUntilMs());
            assertArrayEquals(made.getKeyBytes(), received.getKeyBytes());
            // A zero timeout only checks that nothing is already waiting for the RSA-only peer.
            assertNull(legacy.poll("key_share_delivery", 0));

            // the server goes away while the next share dialog is open: the offer gets no ack and counts as failed
            entryAction(inventory, "Ops night", R.string.key_action_share);
            pickRecipient(peer.dni);
            // Closed after a recipient is ticked but before confirming, so the offer is sent with
            // nothing to acknowledge it.
            server.close();
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            String unacked = inventory.getString(R.string.key_share_result, 0, 1);
            await(app, "the share result with no ack", () -> unacked.equals(ShadowToast.getTextOfLatestToast()));

            entryAction(inventory, "Ops night", R.string.key_action_delete);
            // After deletion the list adapter is empty, which shows this was the only key in the
            // inventory.
            assertEquals(0, ((ListView) inventory.findViewById(R.id.key_inventory_list)).getAdapter().getCount());
        }
    }

    @Test
    public void aKeyThePeerSharesIsVerifiedStoredAndDecryptsTheGroupTalkspurtItKeys() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            // The app's ML-KEM key comes back from this exchange, and every offer below is
            // encapsulated to it.
            String appKem = peerDials(peer);
            // an offer signed by some other device's key, in the peer's name
            GroupKeyEntry forged = GroupKeyEntry.createNew("Forged", 0L);
            // Made with key pairs from a fresh temporary directory, so the signature is valid
            // under a key that is not the peer's registered ML-DSA key.
            offer(peer, appKem, forged,
                    PttSoftwarePQDeviceKeys.ensureKeyPairs(Files.createTempDirectory("other").toFile()).dsaPrivKey);
            GroupKeyEntry key = GroupKeyEntry.createNew("Night ops", 0L);
            offer(peer, appKem, key, peer.keys.dsaPrivKey);
            // Both offers get a 200 ack from the server (offer asserts it), so it is the app, not
            // the server, that refuses the forged one.
            await(app, "the shared key", () -> ScreenDriver.app().getGroupKeyInventory().get(key.getKeyId()) != null);
            // the forged offer came first and was refused
            assertNull(ScreenDriver.app().getGroupKeyInventory().get(forged.getKeyId()));
            KeyInventoryActivity inventory = Robolectric.buildActivity(KeyInventoryActivity.class).setup().get();
            assertEquals(1, ((ListView) inventory.findViewById(R.id.key_inventory_list)).getAdapter().getCount());
            assertTrue(ScreenDriver.findText(inventory.findViewById(R.id.key_inventory_list), "Night ops") != null);

            // the channel's transmit key, picked on the mode sheet
            dial(String.valueOf(GROUP));
            await(app, "the channel", () -> ScreenDriver.app().getTargetTGID() == GROUP);
            // Entries on the mode sheet's key picker read as the label, a middle dot, then the
            // keyId.
            pickTransmitKey(app, "Night ops \u00b7 " + key.getKeyId());
            assertEquals(key.getKeyId(), ScreenDriver.app().getGroupKeyInventory().getTxKeyId(GROUP));

            // a talkspurt the peer sends on the channel under the shared key is decrypted and played
            SecretKeySpec shared = AESEncryption.keySpecFromRawBytes(key.getKeyBytes());
            // 8000 Hz mono, so each 160-sample frame lasts 160 / 8000 = 0.02 s.
            OpusEncoder encoder = OpusEncoder.create(8000, 1);
            short[] tone = new short[160];
            for (int i = 0; i < tone.length; i++) {
                // A 440 Hz sine with a peak amplitude of 8000, well inside the short range.
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            }
            for (int seq = 0; seq < 5; seq++) {
                // A fresh IV for every frame, because GCM must never reuse an IV under the same
                // key.
                byte[] iv = AESEncryption.getIVSecureRandomGCM("AES");
                // The associated data "tg:4100" ties each frame to the channel; the same bytes
                // sent on another channel would not decrypt.
                byte[] ct = AESEncryption.encryptGcm256(shared, iv, ("tg:" + GROUP).getBytes(StandardCharsets.UTF_8),
                        encoder.encode(tone, 0, 160));
                // The last field, "GRP:v1:" followed by the keyId, names the group key the
                // receiver must look up to decrypt the frame.
                peer.socket.emit("voice_data", VoiceV2Envelope.build(GROUP, peer.dni, seq, 1, System.currentTimeMillis(),
                        "G", Base64.getEncoder().encodeToString(ct), Base64.getEncoder().encodeToString(iv),
                        "GRP:v1:" + key.getKeyId()));
            }
            // Freed once all five frames are encoded, before the test waits on the app.
            encoder.release();
            // the radio receives only frames it could decrypt
            await(app, "the talkspurt received", () -> notifications("ptt_voice_rx").length == 1);
        }
    }

    @Test
    public void aTransmitKeyPastItsExpiryRaisesTheNoticeThatOpensTheKeyInventory() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            String appKem = peerDials(peer);
            // The validity end is one second in the past, so the key is already expired when the
            // app stores it.
            GroupKeyEntry old = GroupKeyEntry.createNew("Last week", System.currentTimeMillis() - 1000L);
            offer(peer, appKem, old, peer.keys.dsaPrivKey);
            ScreenDriver.waitUntil("the shared key", () -> ScreenDriver.app().getGroupKeyInventory().get(old.getKeyId()) != null);
            dial(String.valueOf(GROUP));
            ScreenDriver.waitUntil("the channel", () -> ScreenDriver.app().getTargetTGID() == GROUP);
            // An expired key shows in the picker with the transmit_key_expired_suffix text added
            // to its label, so the item text must include that suffix.
            pickTransmitKey(app, "Last week \u00b7 " + old.getKeyId() + app.face.getString(R.string.transmit_key_expired_suffix));

            // the service looks at the transmit keys 20 s after it starts; the steps since the
            // connection did not move the main looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            ScreenDriver.waitUntil("the expiry notice", () -> notifications("ptt_key_expiry").length == 1);
            Notification notice = notifications("ptt_key_expiry")[0];
            assertEquals("Group key expired", notice.extras.getString(Notification.EXTRA_TITLE));
            // The tap intent saved in the notice's PendingIntent is what opens the inventory.
            Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
            assertEquals(KeyInventoryActivity.class.getName(), tap.getComponent().getClassName());
        }
    }

    @Test
    public void aPeerAnsweringWithAnotherKeyRaisesTheKeyChangeNoticeOnTheServiceChannel() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            // the app stores the peer's RSA key; the next call the peer answers with its ML-KEM key
            affiliateRsaPeer(app, peer);
            // The peer now answers call setup with its ML-KEM key, which differs from the RSA key
            // stored for it; that mismatch raises the notice.
            dial(peer.dni);
            peer.acceptCallSetup();
            await(app, "the key change notice", () -> Arrays.stream(notifications("net.jalrimex.android.pttclient"))
                    .anyMatch(n -> "WARNING: PUBLIC KEY CHANGED".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        }
    }

    // ── the app's screens ──

    /** Types into the open text dialog and confirms it. */
    private static void enter(String text) {
        ((TextView) ScreenDriver.latestDialog().findViewById(R.id.dialog_key_inventory_input)).setText(text);
        // Confirms with the positive button, so whichever dialog is on top receives the text.
        ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the inventory row titled {@code title} and picks that action. */
    private static void entryAction(KeyInventoryActivity inventory, String title, int action) {
        ListView list = inventory.findViewById(R.id.key_inventory_list);
        // Lets list rows be rebuilt after the previous dialog before their titles are read.
        ScreenDriver.idle();
        // Only rows that exist as child views are searched; a row that has not been laid out is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.key_item_title)).getText())) {
                // The item click opens the entry's action list, from which the action is picked by
                // its display string.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                ScreenDriver.clickDialogItem(inventory.getString(action));
                return;
            }
        }
        throw new AssertionError("no key row " + title);
    }

    private static String subtitle(KeyInventoryActivity inventory, String title) {
        ListView list = inventory.findViewById(R.id.key_inventory_list);
        ScreenDriver.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.key_item_title)).getText())) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.key_item_sub)).getText().toString();
            }
        }
        throw new AssertionError("no key row " + title);
    }

    /** Ticks the share dialog's recipient row for that DNI. */
    private static void pickRecipient(String dni) {
        // Recipient rows are matched on their text starting with the dashed DNI.
        ListView list = ScreenDriver.latestDialog().findViewById(R.id.share_recipient_list);
        String dashed = DialerAddressFormat.formatDialDisplay(dni);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && item.toString().startsWith(dashed)) {
                // The click passes no view; only the position and id are used to tick the row.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no recipient " + dni);
    }

    private static void pickTransmitKey(AppStart.Launched app, String item) {
        // A long press on the mode button opens ModeBottomSheet; the idle lets the fragment
        // transaction commit before it is looked up by tag.
        app.face.findViewById(R.id.nav_mode).performLongClick();
        ScreenDriver.idle();
        Fragment sheet = app.face.getSupportFragmentManager().findFragmentByTag(ModeBottomSheet.TAG);
        ScreenDriver.findText(sheet.requireView(), app.face.getString(R.string.mode_select_transmit_key)).performClick();
        ScreenDriver.clickDialogItem(item);
    }

    // ── the other device ──

    /**
     * The peer dials the app, which stores the peer's keys as it answers the call setup; returns
     * the app's ML-KEM key.
     */
    private static String peerDials(PeerDevice peer) throws Exception {
        // The peer affiliates to the app's DNI with its ML-DSA public key; the app's key comes
        // back in the next update_target event.
        peer.socket.emit("affiliate", ScreenDriver.app().getMyDni(), "Peer", peer.dsaPubB64());
        JSONObject target = (JSONObject) peer.next("update_target")[0];
        return target.getString("targetTGPublicKey");
    }

    /** The peer offers the key to the app in KeyShareManager's wire format, signed by {@code signer}. */
    private static void offer(PeerDevice peer, String appKem, GroupKeyEntry entry, MLDSAPrivateKeyParameters signer)
            throws Exception {
        PttPQCrypto.KemEncapsulation kem = PttPQCrypto.mlKemEncapsulate(Base64.getDecoder().decode(appKem));
        byte[] iv = AESEncryption.getIVSecureRandomGCM(null);
        byte[] ct = AESEncryption.encryptGcm256(new SecretKeySpec(kem.sharedSecret, "AES"), iv,
                ("ptt-grpkey-v2:" + entry.getKeyId()).getBytes(StandardCharsets.UTF_8),
                entry.toJsonForWire().toString().getBytes(StandardCharsets.UTF_8));
        // The layout is KEM ciphertext, then IV, then GCM ciphertext, each placed at the running
        // offset.
        byte[] blob = new byte[kem.ciphertext.length + iv.length + ct.length];
        System.arraycopy(kem.ciphertext, 0, blob, 0, kem.ciphertext.length);
        System.arraycopy(iv, 0, blob, kem.ciphertext.length, iv.length);
        System.arraycopy(ct, 0, blob, kem.ciphertext.length + iv.length, ct.length);
        // Signed over the complete blob with the given key; the app checks it against the key it
        // holds for the sender.
        String signature = Base64.getEncoder().encodeToString(PttPQCrypto.mlDsaSign(signer, blob));
        JSONObject ack = (JSONObject) peer.emitWithAck("key_share_offer", new JSONObject()
                .put("recipientDni", ScreenDriver.app().getMyDni())
                .put("encryptedBlob", Base64.getEncoder().encodeToString(blob))
                .put("signature", signature).put("keyId", entry.getKeyId()))[0];
        // A 200 code only means the server took the offer; the app's verification happens later.
        assertEquals(200, ack.getInt("code"));
    }
}
