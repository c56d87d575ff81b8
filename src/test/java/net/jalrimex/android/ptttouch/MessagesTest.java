/*
 * Drives the app's messaging screens under Robolectric against a server started by
 * StandInServerProcess and a second client, PeerDevice, and checks what each side sees. Each test
 * opens the server, the launched app and the peer in one try-with-resources block, so they close
 * in reverse order even when an assertion fails. affiliate or affiliateRsaPeer has to run before
 * any encrypted exchange so that the app already holds the peer's key. Text typed in the UI leaves
 * through the app's socket and lands in the peer's event queues, which arrive reads. What the peer
 * emits reaches the app's main looper, and await runs that looper until a condition holds.
 */
package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.ScreenDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;

import io.socket.client.Ack;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.MessageCrypto;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.messaging.EncryptedMessageBundle;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.messaging.TextMessage;
import net.jalrimex.ptt.standin.AppStart;
import net.jalrimex.ptt.standin.StandInServerProcess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Conversations, chat and alerts between the app and a second device through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Clears the app's process-wide singletons before every test, so state from an earlier test's
     * launch cannot carry into this one.
     */
    @Before
    public void newProcess() throws Exception {
        ScreenDriver.forgetProcessSingletons();
    }

    @Test
    public void theConversationListShowsAThreadStartsNewOnesFromTheDialerAndLabelsAndDeletesIt() throws Exception {
        // Resources close in reverse order: the peer disconnects first, then the app, then the
        // server.
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            // Index 6 of the call setup arguments is the app's ML-KEM public key, as affiliate
            // documents; send needs it to encrypt toward the app.
            String appKem = (String) affiliate(app, peer)[6];
            // The message is sent before the list screen exists; the await below runs the looper
            // until the conversation's row shows up.
            send(peer, ScreenDriver.app().getMyDni(), appKem, "see you at noon");
            ActivityController<MessageListActivity> list = Robolectric.buildActivity(MessageListActivity.class).setup();
            RecyclerView conversations = list.get().findViewById(R.id.list_conversations);
            // The row is named by the peer's DNI in dial display form because no label has been
            // assigned yet.
            String dashed = DialerAddressFormat.formatDialDisplay(peer.dni);
            await(app, "the conversation", () -> rowWith(conversations, "see you at noon") != null);
            View row = rowWith(conversations, "see you at noon");
            assertEquals(dashed, text(row, R.id.text_peer_name));
            // The timestamp is two-digit hours and minutes, for example "09:05".
            assertTrue(text(row, R.id.text_timestamp).matches("\\d\\d:\\d\\d"));
            assertEquals(View.VISIBLE, row.findViewById(R.id.text_unread_badge).getVisibility());

            // reading the thread clears the unread mark
            row.performClick();
            // In Robolectric the click only records a start intent, so the thread screen is built
            // from that intent by hand, and the list is paused before the thread is set up.
            ActivityController<MessageThreadActivity> thread =
                    Robolectric.buildActivity(MessageThreadActivity.class, started(list.get(), MessageThreadActivity.class));
            list.pause();
            thread.setup();
            // The list passes the peer's DNI to the thread under the "peerDni" extra, the same key
            // openThread and the dialer use.
            assertEquals(peer.dni, thread.getIntent().getStringExtra("peerDni"));
            await(app, "the message in the thread", () -> row(thread.get(), "see you at noon") != null);
            // The thread is torn down completely before the list resumes; the await then requires
            // the badge to be GONE, not merely INVISIBLE.
            thread.pause().stop().destroy();
            list.resume();
            await(app, "the unread mark gone", () -> rowWith(conversations, "see you at noon") != null
                    && rowWith(conversations, "see you at noon").findViewById(R.id.text_unread_badge).getVisibility() == View.GONE);

            // A long click opens the row's action dialog; choosing the assign-label item opens a
            // second dialog whose edit_label holds the new name, and the positive button saves it,
            // after which the row shows the label instead of the dashed DNI.
            rowWith(conversations, "see you at noon").performLongClick();
            ScreenDriver.clickDialogItem(app.face.getString(R.string.conversation_action_assign_label));
            ((TextView) ScreenDriver.latestDialog().findViewById(R.id.edit_label)).setText("Bob");
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            await(app, "the label", () -> rowWith(conversations, "Bob") != null);

            // a new conversation: picked from the dialer's recents, from its peers, or by e-mail address
            // a phone's screen: Robolectric's default one leaves the dialer's lists no height under the pad
            RuntimeEnvironment.setQualifiers("w411dp-h891dp");
            // Tab 0 is the dialer's recents and tab 1 its peers, per directoryList; the labelled
            // peer has to show in both, and picking it starts a thread for the peer's DNI and
            // finishes the dialer.
            for (int tab = 0; tab < 2; tab++) {
                list.get().findViewById(R.id.fab_new_conversation).performClick();
                MessageDialerActivity dialer = Robolectric.buildActivity(MessageDialerActivity.class,
                        started(list.get(), MessageDialerActivity.class)).setup().get();
                ((ViewPager2) dialer.findViewById(R.id.pager_channel_dialer)).setCurrentItem(tab, false);
                RecyclerView directory = directoryList(dialer, tab);
                await(app, "the peer in the dialer's tab " + tab, () -> rowWith(directory, "Bob") != null);
                rowWith(directory, "Bob").performClick();
                assertEquals(peer.dni, started(dialer, MessageThreadActivity.class).getStringExtra("peerDni"));
                assertTrue(dialer.isFinishing());
            }
            // a DNI typed key by key on the peers tab and sent at once: the loads still queued run once the dialer is gone
            List<Runnable> queued = ScreenDriver.holdTasks();
            list.get().findViewById(R.id.fab_new_conversation).performClick();
            ActivityController<MessageDialerActivity> typed = Robolectric.buildActivity(MessageDialerActivity.class,
                    started(list.get(), MessageDialerActivity.class)).setup();
            ((ViewPager2) typed.get().findViewById(R.id.pager_channel_dialer)).setCurrentItem(1, false);
            // press enters the DNI one key at a time.
            ScreenDriver.press(typed.get(), peer.dni);
            typed.get().findViewById(R.id.btn_dialer_go).performClick();
            assertEquals(peer.dni, started(typed.get(), MessageThreadActivity.class).getStringExtra("peerDni"));
            // The task queue held by holdTasks is released only after the dialer is closed, so
            // loads that finish after the screen is gone still run.
            ScreenDriver.closeThenRunHeld(typed, queued);
            list.get().findViewById(R.id.fab_new_conversation).performClick();
            MessageDialerActivity dialer = Robolectric.buildActivity(MessageDialerActivity.class,
                    started(list.get(), MessageDialerActivity.class)).setup().get();
            // The menu item opens a dialog for typing an e-mail address instead of a DNI.
            shadowOf(dialer).clickMenuItem(R.id.action_email_address);
            // a malformed address keeps the dialog open and shows why
            ((TextView) ScreenDriver.latestDialog().findViewById(R.id.edit_email_address)).setText("bob@");
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(dialer.getString(R.string.email_address_invalid), String.valueOf(
                    ((TextInputLayout) ScreenDriver.latestDialog().findViewById(R.id.input_layout_email)).getError()));
            ((TextView) ScreenDriver.latestDialog().findViewById(R.id.edit_email_address)).setText("bob@mail.test");
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // A valid e-mail address is passed on unchanged as the thread's peerDni.
            assertEquals("bob@mail.test", started(dialer, MessageThreadActivity.class).getStringExtra("peerDni"));

            // The labelled row has to be found again by its label; deleting it and confirming
            // leaves the list empty, which shows layout_empty.
            rowWith(conversations, "Bob").performLongClick();
            ScreenDriver.clickDialogItem(app.face.getString(R.string.conversation_action_delete));
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            await(app, "the empty list", () -> list.get().findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void aTypedMessageArrivesDecryptedAtThePeerAndComesBackDeliveredAndItsAnswerShowsInTheThread()
            throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            String appKem = (String) affiliate(app, peer)[6];
            String me = ScreenDriver.app().getMyDni();
            ActivityController<MessageThreadActivity> thread = openThread(peer.dni);

            // with the socket up but no service, the text stays in the compose box and the user is told
            PttRealtimeForegroundService service = ScreenDriver.app().getSocketService();
            // Clearing only the service reference, while the socket stays connected, makes sending
            // fail before anything is emitted, so the text must stay in the compose box.
            ScreenDriver.app().setSocketServiceRef(null);
            type(thread.get(), "not sent");
            String notSent = thread.get().getString(R.string.send_not_connected);
            await(app, "the not-sent toast", () -> notSent.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("not sent", ((TextView) thread.get().findViewById(R.id.edit_compose)).getText().toString());
            // The reference is restored so that the following sends go out.
            ScreenDriver.app().setSocketServiceRef(service);

            type(thread.get(), "hello peer");
            // arrive runs the app's looper until the peer has queued a dm event.
            JSONObject dm = (JSONObject) arrive(app, peer, "dm")[0];
            // Version 2 is the ML-KEM format, in contrast with the version 1 that the RSA test
            // expects.
            assertEquals(2, dm.getInt("v"));
            EncryptedMessageBundle in = new EncryptedMessageBundle(dm.getString("payload"), dm.getString("iv"),
                    dm.getString("key"), me, peer.dni);
            // The peer decrypts with its own KEM private key and the app's key taken from
            // srcPubKey, and must recover the typed text exactly.
            assertEquals("hello peer", MessageCrypto.decryptForPqKemRecipient(in, me, peer.dni,
                    peer.keys.kemPrivKey, Base64.getDecoder().decode(dm.getString("srcPubKey"))));
            // stored with the sender's key appended, it still needs the caller's key of the sender
            EncryptedMessageBundle stored = new EncryptedMessageBundle(dm.getString("payload"), dm.getString("iv"),
                    dm.getString("key") + "|" + dm.getString("srcPubKey"), me, peer.dni);
            // Decryption returns null here rather than throwing.
            assertNull(MessageCrypto.decryptForPqKemRecipient(stored, me, peer.dni, peer.keys.kemPrivKey, null));
            // the stand-in relayed it: sent; the peer confirms it: delivered
            await(app, "the sent mark", () -> "\u2713".equals(status(thread.get(), "hello peer")));
            // The peer acknowledges by echoing the app's msgid, addressed back to the app.
            peer.socket.emit("dm_ack", new JSONObject().put("to", me).put("from", peer.dni)
                    .put("msgid", dm.getString("msgid")));
            await(app, "the delivered mark", () -> "\u2713\u2713".equals(status(thread.get(), "hello peer")));

            // send returns the msgid it used, and the app must acknowledge it with a dm_ack
            // carrying that same msgid.
            String answer = send(peer, me, appKem, "hello app");
            await(app, "the answer in the thread", () -> row(thread.get(), "hello app") != null);
            assertEquals(answer, ((JSONObject) arrive(app, peer, "dm_ack")[0]).getString("msgid"));
            // While the thread is in front, an incoming message raises no notification.
            assertEquals(0, notifications("ptt_dm").length);

            // with the thread no longer in front, the next message raises a notification
            thread.pause();
            // Sent after pause, so the thread is no longer resumed.
            send(peer, me, appKem, "are you there");
            await(app, "the message notification", () -> notifications("ptt_dm").length == 1);
            Notification n = notifications("ptt_dm")[0];
            // The notification's content intent must open the thread screen for that peer.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MessageThreadActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(peer.dni, tap.getStringExtra("peerDni"));
        }
    }

    @Test
    public void aPeerWithAnRsaKeyGetsVersion1MessagesAndItsVersion1AnswerShowsDecrypted() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            String me = ScreenDriver.app().getMyDni();
            // The peer answers the call setup with an RSA public key only, so the app falls back
            // to version 1 for this peer.
            KeyPair rsa = affiliateRsaPeer(app, peer);
            ActivityController<MessageThreadActivity> thread = openThread(peer.dni);

            type(thread.get(), "over rsa");
            JSONObject dm = (JSONObject) arrive(app, peer, "dm")[0];
            assertEquals(1, dm.getInt("v"));
            // In version 1, srcPubKey is the app's RSA public key in X.509 encoding, which the
            // peer needs to check the message.
            PublicKey appRsa = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(dm.getString("srcPubKey"))));
            assertEquals("over rsa", MessageCrypto.decrypt(new EncryptedMessageBundle(dm.getString("payload"),
                    dm.getString("iv"), dm.getString("key"), me, peer.dni), me, peer.dni, rsa.getPrivate(), appRsa));

            // The answer is encrypted toward the app's RSA key with the peer's private key, then
            // sent as version 1 with the peer's own public key in srcPubKey.
            EncryptedMessageBundle b = MessageCrypto.encrypt("rsa back", peer.dni, me, appRsa, rsa.getPrivate(), null);
            peer.emitWithAck("dm", new JSONObject().put("to", me).put("from", peer.dni)
                    .put("msgid", UUID.randomUUID().toString()).put("ts", System.currentTimeMillis() / 1000L)
                    .put("payload", b.ciphertextB64).put("iv", b.nonceB64).put("key", b.keyEnvelope)
                    .put("srcPubKey", Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded())).put("v", 1));
            await(app, "the RSA answer in the thread", () -> row(thread.get(), "rsa back") != null);
        }
    }

    @Test
    public void theThreadMenuRequestsAGroupKeyAndAMessageAndThenTheThreadAreDeleted() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            String appKem = (String) affiliate(app, peer)[6];
            String me = ScreenDriver.app().getMyDni();
            ActivityController<MessageThreadActivity> thread = openThread(peer.dni);
            // Two messages are sent so that deleting the first can be checked against the second,
            // which must remain.
            send(peer, me, appKem, "first");
            await(app, "the first message", () -> row(thread.get(), "first") != null);
            send(peer, me, appKem, "second");
            await(app, "the second message", () -> row(thread.get(), "second") != null);

            // The group key request travels as an ordinary dm whose msgtype is key_request.
            shadowOf(thread.get()).clickMenuItem(R.id.action_request_group_key);
            JSONObject request = (JSONObject) arrive(app, peer, "dm")[0];
            assertEquals("key_request", request.getString("msgtype"));
            assertEquals(me, request.getString("from"));

            ListView list = thread.get().findViewById(R.id.list_messages);
            View first = row(thread.get(), "first");
            int position = list.getPositionForView(first);
            // The long-click listener is called directly, with the position and id the list
            // reports for the row's view.
            list.getOnItemLongClickListener().onItemLongClick(list, first, position, list.getItemIdAtPosition(position));
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            await(app, "the first message gone", () -> row(thread.get(), "first") == null);
            assertTrue(row(thread.get(), "second") != null);

            // Deleting the conversation finishes the thread screen and removes its stored messages
            // for this peer and the active system.
            shadowOf(thread.get()).clickMenuItem(R.id.action_delete_conversation);
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            await(app, "the thread closed", () -> thread.get().isFinishing());
            PttTouchApplication a = ScreenDriver.app();
            // A fresh handler reads straight from storage, so this checks what was persisted and
            // not the screen's state.
            assertTrue(new MessageDatabaseHandler(a, a).getThreadMessages(peer.dni, a.getActiveSystemId()).isEmpty());

            // A stored message takes an edit, and its millisecond timestamp lists back whole.
            MessageDatabaseHandler store = new MessageDatabaseHandler(a, a);
            // The timestamp comes from currentTimeMillis, so the round trip below checks that it
            // is stored in milliseconds and not cut to seconds.
            TextMessage kept = new TextMessage(0, 7, 1, "kept", "", System.currentTimeMillis(), 1, "text", 0, peer.dni);
            // addTextMessage returns the new row's id as a long; it is narrowed to int for setID.
            kept.setID((int) store.addTextMessage(kept));
            kept.setMessage("edited");
            // updateTextMessage returns the number of rows changed, which is one for an existing
            // id.
            assertEquals(1, store.updateTextMessage(kept));
            TextMessage listed = store.getAllTextMessages().get(0);
            assertEquals("edited", listed.getMessage());
            assertEquals(kept.getTimestamp(), listed.getTimestamp());
        }
    }

    @Test
    public void alertsFromTheModeSheetAndTheThreadReachThePeerAndThePeersAlertIsNotified() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            // Only the stored peer key is needed here, so the call setup arguments are ignored.
            affiliate(app, peer);
            String me = ScreenDriver.app().getMyDni();

            // A long click on nav_mode opens ModeBottomSheet; idle lets the fragment commit so
            // findFragmentByTag can see it.
            app.face.findViewById(R.id.nav_mode).performLongClick();
            ScreenDriver.idle();
            Fragment sheet = app.face.getSupportFragmentManager().findFragmentByTag(ModeBottomSheet.TAG);
            ScreenDriver.findText(sheet.requireView(), app.face.getString(R.string.mode_send_alert)).performClick();
            // The positive button confirms the alert, which reaches the peer as a dm with msgtype
            // alert.
            ScreenDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            JSONObject alert = (JSONObject) arrive(app, peer, "dm")[0];
            assertEquals("alert", alert.getString("msgtype"));
            assertEquals(me, alert.getString("from"));

            ActivityController<MessageThreadActivity> thread = openThread(peer.dni);
            // The thread's own menu sends the same kind of alert.
            shadowOf(thread.get()).clickMenuItem(R.id.action_send_alert);
            assertEquals("alert", ((JSONObject) arrive(app, peer, "dm")[0]).getString("msgtype"));
            // both show in the thread as sent alerts, acknowledged by the stand-in
            String sent = app.face.getString(R.string.msg_alert_outbound);
            // Both alerts, the one from the sheet and the one from the thread, show as outbound
            // rows in this thread, so the count must reach exactly two.
            await(app, "two sent alerts", () -> rows(thread.get(), sent).size() == 2);

            // the peer's alert, with the thread in the background: the app notifies
            thread.pause();
            // An incoming alert carries no payload, only msgtype alert and version 1.
            peer.emitWithAck("dm", new JSONObject().put("to", me).put("from", peer.dni)
                    .put("msgid", UUID.randomUUID().toString()).put("ts", System.currentTimeMillis() / 1000L)
                    .put("msgtype", "alert").put("v", 1));
            // Because the thread is paused, the alert produces a notification on the ptt_alert
            // channel.
            await(app, "the alert notification", () -> notifications("ptt_alert").length == 1);
            // four alarm beeps of 200 ms
            await(app, "the alert beeps", () -> ShadowToneGenerator.getPlayedTones().stream()
                    .filter(t -> t.type() == 24 && t.duration().toMillis() == 200).count() == 4);
            // The title is "ALERT", an em dash, and the peer's DNI in dial display form.
            assertEquals("ALERT \u2014 " + DialerAddressFormat.formatDialDisplay(peer.dni),
                    notifications("ptt_alert")[0].extras.getString(Notification.EXTRA_TITLE));
            // Once resumed, the thread shows the incoming alert as msg_alert_inbound filled with
            // the raw DNI.
            thread.resume();
            String received = app.face.getString(R.string.msg_alert_inbound, peer.dni);
            await(app, "the received alert", () -> row(thread.get(), received) != null);
        }
    }

    @Test
    public void anEmailThreadSendsEmailOutboundAndShowsTheAnswerAndAnAddressTheServerRefusesShowsTheFailure()
            throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = connected();
             PeerDevice peer = new PeerDevice().connect()) {
            String me = ScreenDriver.app().getMyDni();
            // the stand-in delivers mail to an address whose local part is a DNI
            ActivityController<MessageThreadActivity> thread = openThread(peer.dni + "@mail.test");
            // In an e-mail thread the typed text is not encrypted: the peer gets a dm with msgtype
            // email_inbound, the plain message, and emailFrom set to the app's DNI at the same
            // domain.
            type(thread.get(), "by mail");
            JSONObject mail = (JSONObject) arrive(app, peer, "dm")[0];
            assertEquals("email_inbound", mail.getString("msgtype"));
            assertEquals("by mail", mail.getString("message"));
            assertEquals(me + "@mail.test", mail.getString("emailFrom"));
            await(app, "the sent mark", () -> "\u2713".equals(status(thread.get(), "by mail")));

            // The answer is addressed to the app's e-mail address with msgtype email_outbound and
            // plain text.
            peer.emitWithAck("dm", new JSONObject().put("to", mail.getString("emailFrom")).put("from", peer.dni)
                    .put("msgid", UUID.randomUUID().toString()).put("ts", System.currentTimeMillis() / 1000L)
                    .put("msgtype", "email_outbound").put("message", "mail back"));
            await(app, "the answer in the thread", () -> row(thread.get(), "mail back") != null);

            // any other address the stand-in refuses (404)
            thread.pause();
            // This local part is not a DNI, so the server refuses the address and the app shows
            // dm_fail_generic as a toast.
            ActivityController<MessageThreadActivity> nowhere = openThread("nobody@mail.test");
            type(nowhere.get(), "lost");
            String failed = app.face.getString(R.string.dm_fail_generic);
            await(app, "the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    // ── shared with KeysTest ──

    /** The app launched against the stand-in and authenticated. */
    static AppStart.Launched connected() throws Exception {
        AppStart.Launched app = AppStart.launch();
        // Waits up to 60 s for the authenticated status; on failure the launched app is closed
        // here, because the caller's try-with-resources does not hold it yet.
        try {
            assertEquals(app.face.getString(R.string.status_authenticated),
                    app.awaitConnectionState(R.string.status_authenticated, 60_000));
        } catch (AssertionError e) {
            app.close();
            throw e;
        }
        return app;
    }

    /**
     * The user dials the peer's DNI on the channel dialer; the peer answers the call setup and
     * the app stores the peer's key with the new target. Returns the call setup's arguments, from
     * which the peer learned the app's keys (3: ML-DSA, 6: ML-KEM).
     */
    static Object[] affiliate(AppStart.Launched app, PeerDevice peer) throws Exception {
        // Dialling sends a call setup to the peer, which acceptCallSetup answers with its KEM key.
        dial(peer.dni);
        Object[] setup = peer.acceptCallSetup();
        // The call setup is answered on the peer's socket, so this waits until the app has stored
        // the key.
        await(app, "the peer's key", () -> peerContact(peer.dni) != null);
        return setup;
    }

    /**
     * As {@link #affiliate}, but the peer answers the call setup as a device without ML-KEM does,
     * with an RSA key; returns that key pair.
     */
    static KeyPair affiliateRsaPeer(AppStart.Launched app, PeerDevice peer) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        dial(peer.dni);
        // Here the last argument is the Ack callback; answering with publicKey and no kemPub is
        // what marks the peer as RSA-only. arrive keeps the app's looper running while it waits.
        Object[] setup = arrive(app, peer, "ptt_call_setup");
        ((Ack) setup[setup.length - 1]).call(new JSONObject().put("status_code", 200).put("status_message", "OK")
                .put("publicKey", Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded())));
        await(app, "the peer's RSA key", () -> peerContact(peer.dni) != null);
        return rsa;
    }

    /** Dials a DNI on the channel dialer, which affiliates it. */
    static void dial(String dni) {
        // Each call builds a new dialer screen, so earlier dials leave no typed digits behind.
        ChannelDialerActivity dialer = Robolectric.buildActivity(ChannelDialerActivity.class).setup().get();
        ScreenDriver.press(dialer, dni);
        dialer.findViewById(R.id.btn_dialer_go).performClick();
    }

    /** The contact the app keeps for a peer DNI once it has the peer's key, or null. */
    static Talkgroup peerContact(String dni) {
        PttTouchApplication a = ScreenDriver.app();
        TalkgroupHandler talkgroups = new TalkgroupHandler(a, a);
        // Setting the active system scopes the lookup to the system the app is using.
        talkgroups.setActiveSystemId(a.getActiveSystemId());
        Talkgroup t = talkgroups.getTalkgroupByDeviceUUID(dni);
        // Returns null until a non-empty public key is stored, so a contact saved without a key
        // does not count.
        return t != null && t.getPublicKey() != null && !t.getPublicKey().isEmpty() ? t : null;
    }

    /** Runs the app's main looper until the peer receives that event; returns its arguments. */
    static Object[] arrive(AppStart.Launched app, PeerDevice peer, String event) throws InterruptedException {
        // The single-element array lets the lambda hand back the arguments it polled.
        Object[][] got = new Object[1][];
        await(app, event + " at the peer", () -> {
            try {
                // A 0 ms poll never blocks, so each round of await checks the queue once and then
                // returns to running the looper.
                return (got[0] = peer.poll(event, 0)) != null;
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked because the condition lambda cannot throw
                // InterruptedException.
                throw new IllegalStateException(e);
            }
        });
        return got[0];
    }

    static ActivityController<MessageThreadActivity> openThread(String peer) {
        // Builds the thread screen directly, with the same peerDni extra that the list and dialer
        // pass; the value may be a DNI or an e-mail address.
        Intent intent = new Intent(ScreenDriver.app(), MessageThreadActivity.class).putExtra("peerDni", peer);
        return Robolectric.buildActivity(MessageThreadActivity.class, intent).setup();
    }

    /** The app's notifications on that channel. */
    static Notification[] notifications(String channel) {
        NotificationManager nm = (NotificationManager) ScreenDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Keeps only active notifications whose channel id matches; the array is empty when there
        // are none.
        return Arrays.stream(nm.getActiveNotifications()).map(StatusBarNotification::getNotification)
                .filter(n -> channel.equals(n.getChannelId())).toArray(Notification[]::new);
    }

    // ── the conversation list and the dialer ──

    /** The intent the activity started last, which must be for that screen. */
    private static Intent started(Activity from, Class<?> screen) {
        // Takes the next recorded start from the shadow, so each call consumes one intent, and
        // asserts which screen it targets.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The row of a list with a text view reading that text, or null. */
    private static View rowWith(RecyclerView list, String text) {
        // Only attached children are scanned, so rows outside the laid-out area are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenDriver.findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list of the dialer's recents (tab 0) or peers (tab 1). */
    private static RecyclerView directoryList(MessageDialerActivity dialer, int tab) {
        // idle lets the pager attach its fragments and their views before the search.
        ScreenDriver.idle();
        for (Fragment f : dialer.getSupportFragmentManager().getFragments()) {
            // Tab 0 matches the ChannelRecentsFragment; tab 1 matches any other fragment that has
            // a view.
            if ((tab == 0) == (f instanceof ChannelRecentsFragment) && f.getView() != null) {
                return f.getView().findViewById(R.id.recycler);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    // ── the thread screen ──

    private static void type(MessageThreadActivity thread, String text) {
        ((TextView) thread.findViewById(R.id.edit_compose)).setText(text);
        // Sending reads whatever is in edit_compose at the moment of the click.
        thread.findViewById(R.id.btn_send).performClick();
    }

    /** The thread's row showing that message text, or null. */
    private static View row(MessageThreadActivity thread, String text) {
        List<View> rows = rows(thread, text);
        // When several rows show the same text, the first in list order is returned.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The thread's rows showing that message text. */
    private static List<View> rows(MessageThreadActivity thread, String text) {
        ListView list = thread.findViewById(R.id.list_messages);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView m = list.getChildAt(i).findViewById(R.id.text_message);
            // contentEquals requires an exact match, so a row whose text merely contains the
            // search text is not counted.
            if (m != null && text.contentEquals(m.getText())) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The delivery mark of the outbound row showing that text, or null. */
    private static String status(MessageThreadActivity thread, String text) {
        View r = row(thread, text);
        // Returns the mark as displayed, so an empty string means a row with no mark yet and null
        // means no such row.
        return r == null ? null : ((TextView) r.findViewById(R.id.text_delivery_status)).getText().toString();
    }

    // ── the other device ──

    /** The peer sends a v2 message to the app, as MessageCrypto builds it; returns its msgid. */
    private static String send(PeerDevice peer, String to, String toKem, String text) throws Exception {
        // Encrypts toward the app's KEM public key and signs with the peer's DSA private key, the
        // same way MessageCrypto does for the app.
        EncryptedMessageBundle b = MessageCrypto.encryptForPqKemRecipient(text, peer.dni, to,
                Base64.getDecoder().decode(toKem), null, null, peer.keys.dsaPrivKey);
        String msgid = UUID.randomUUID().toString();
        // The ts field is in seconds; srcPubKey is the peer's DSA public key, which the app needs
        // to verify the message.
        JSONObject ack = (JSONObject) peer.emitWithAck("dm", new JSONObject().put("to", to).put("from", peer.dni)
                .put("msgid", msgid).put("ts", System.currentTimeMillis() / 1000L).put("payload", b.ciphertextB64)
                .put("iv", b.nonceB64).put("key", b.keyEnvelope).put("srcPubKey", peer.dsaPubB64()).put("v", 2))[0];
        // The server's ack must report code 200, or the test fails here.
        assertEquals(200, ack.getInt("code"));
        return msgid;
    }
}
