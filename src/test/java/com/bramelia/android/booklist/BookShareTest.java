/*
 * Shares a downloaded book between two accounts in one JVM over Wi-Fi Direct. SendTask and
 * ReceiveTask run on the AsyncTask pool and talk over a real loopback socket on port 6789. The
 * NearbyPhone shadow supplies the peer and group info that the screens request. The receiving side
 * must be listening before a send starts, so tests poll the kernel's socket table with listening()
 * first. Screen tests deliver the Wi-Fi P2P broadcasts by hand and read status text and dialogs.
 * Recorder captures each task's callbacks; its result turns non-null when the task ends.
 */
package com.bramelia.android.booklist;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.StringIds;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.P2PShareReceiveActivity;
import com.bramelia.android.booklist.Activties.P2PShareSendActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.ReceiveTask;
import com.bramelia.android.booklist.catalog.SendTask;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.reader.Activities.ReaderPdfActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Issue 13: a downloaded book sent to a nearby phone and received over Wi-Fi Direct. Both phones
 * run in this JVM (alice sends, bob receives); the transfer runs for real over loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookShareTest.NearbyPhone.class)
public class BookShareTest {

    /**
     * Both accounts share this one activity as their context, since both phones run in this
     * process.
     */
    private Activity host;
    private Account alice;
    private Account bob;

    @Before
    public void setUp() throws Exception {
        host = startHost();
        // Both accounts sign in against the server with username and password before each test.
        alice = signIn(host, "reader.alice", "alice1234");
        bob = signIn(host, "reader.bob", "bob12345");
    }

    @Test
    public void wholeTransferBetweenTheTasks() throws Exception {
        // The sender's copy is downloaded first; the receiver's Book has the same id but is not on
        // disk yet.
        Book sent = download(alice, "101", "epub");
        Book expected = book(bob, "101", "epub");
        Recorder receiving = receive(expected);
        // Sending before the port is bound would find no listener, so the send waits for the
        // LISTEN entry.
        waitForTicking(BookShareTest::listening);
        Recorder sending = send(sent);
        waitForTicking(() -> sending.result != null && receiving.result != null);

        assertEquals("ok", sending.result);
        assertEquals("ok", receiving.result);
        // Both sides saw the same total, and the sender's last progress equals it, so the transfer
        // ran to the end.
        assertEquals(sending.max, receiving.max);
        assertEquals(sending.max, sending.progress);
        assertEquals(2, BookDownloadService.getBookStatus(host, bob.username, "101"));
        // The sender's temporary zip, named by adding "zip" to the book's path (".../101" gives
        // ".../101zip"), is removed after sending.
        assertFalse(new File(sent.getFile() + "zip").exists());
        String[] names = sent.getFile().list();
        // File.list order is not fixed, so both name lists are sorted before comparing.
        Arrays.sort(names);
        String[] got = expected.getFile().list();
        Arrays.sort(got);
        assertArrayEquals(names, got);
        File opf = new File(sent.getFile(), "OEBPS/content.opf");
        // Byte-for-byte equality of one file inside the book, after the names already match.
        assertArrayEquals(Files.readAllBytes(opf.toPath()), Files.readAllBytes(new File(expected.getFile(), "OEBPS/content.opf").toPath()));
    }

    @Test
    public void sendScreenFindsThePhoneConnectsAndSends() throws Exception {
        Book kites = download(alice, "104", "pdf");
        P2PShareSendActivity sender = Robolectric.buildActivity(P2PShareSendActivity.class,
                fromOptions(alice, kites, IdResources.booklist_item_menu_p2p_send)).setup().get();
        // Enabling P2P, placing a peer and sending peers-changed makes the screen call
        // requestPeers, which returns that peer.
        p2pEnabled();
        NearbyPhone.peer = new WifiP2pDevice();
        NearbyPhone.peer.deviceName = "Bob's phone";
        NearbyPhone.peer.deviceAddress = "02:00:00:00:00:02";
        host.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        assertEquals(sender.getString(StringIds.p2p_discovering), text(sender, IdResources.booklist_p2p_sender_activity_textview_status));
        RecyclerView peers = sender.findViewById(IdResources.booklist_p2p_send_activity_recyclerview);
        // The rows exist only after measure and layout.
        peers.measure(0, 0);
        peers.layout(0, 0, 1000, 1000);
        assertEquals("Bob's phone", text(peers.getChildAt(0), IdResources.booklist_p2p_item_nameTextview));
        assertEquals("02:00:00:00:00:02", text(peers.getChildAt(0), IdResources.booklist_p2p_item_addressTextview));
        // Tapping the peer asks to connect and shows the connecting dialog.
        peers.getChildAt(0).performClick();
        assertEquals(sender.getString(StringIds.p2p_connecting), dialogMessage());

        // Bob's phone owns the group and waits for the book.
        Book expected = book(bob, "104", "pdf");
        Recorder receiving = receive(expected);
        waitForTicking(BookShareTest::listening);
        // The sender is not the group owner, so it sends to the owner's address, which is
        // loopback, where the receive task listens.
        NearbyPhone.group = group(false);
        // The connected broadcast makes the screen request connection info, get this group and
        // start its send task.
        connected(true);
        waitForTicking(() -> receiving.result != null && sender.getString(StringIds.p2p_success_send).equals(dialogMessage()));
        assertEquals("ok", receiving.result);
        assertEquals(kites.getFile().length(), expected.getFile().length());
        // A repeated "connected" broadcast starts no second send.
        connected(true);
        // About 300 ms of looper and wall time for any second send to show up in the dialog.
        for (int i = 0; i < 6; i++) {
            idleFor(50);
            Thread.sleep(50);
        }
        assertEquals(sender.getString(StringIds.p2p_success_send), dialogMessage());
    }

    @Test
    public void receiveScreenTakesTheBookWhichThenOpensInItsReader() throws Exception {
        Book kites = download(alice, "104", "pdf");
        Book expected = book(bob, "104", "pdf");
        // Opened from the receive item in the receiving account's options pop-up.
        P2PShareReceiveActivity receiver = receiver(expected);
        p2pEnabled();
        idle();
        assertEquals(receiver.getString(StringIds.p2p_waiting), text(receiver, IdResources.booklist_p2p_receiver_activity_textview_status));
        // As group owner, the receive screen starts its own receive task on the port once
        // connected.
        NearbyPhone.group = group(true);
        connected(true);
        waitForTicking(BookShareTest::listening);
        connected(true); // repeated: no second task on the port
        Recorder sending = send(kites);
        waitForTicking(() -> receiver.getString(StringIds.p2p_success_receive).equals(dialogMessage()));
        assertEquals("ok", sending.result);
        assertEquals(2, BookDownloadService.getBookStatus(host, bob.username, "104"));
        // None of the dialogs shown in the test carries the error text.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNotEquals(receiver.getString(StringIds.p2p_error), message(shown));
        }

        // The receiving account now opens the book like any downloaded pdf.
        new BookActionHandler(host, bob, null).openBook(expected, null);
        Intent read = shadowOf(host).getNextStartedActivity();
        assertEquals(ReaderPdfActivity.class.getName(), read.getComponent().getClassName());
        ReaderPdfActivity reader = Robolectric.buildActivity(ReaderPdfActivity.class, read).setup().get();
        // The page indicator "1 / 2" shows the received file opened as a two-page pdf.
        waitForTicking(() -> "1 / 2".equals(text(reader, IdResources.reader_pdf_textView_seekbar)));
    }

    @Test
    public void differentBookIsRefusedOnBothSides() throws Exception {
        // The sender offers 104 while the receiver waits for 101, so the id check fails on both
        // sides.
        Book kites = download(alice, "104", "pdf");
        Book waitedFor = book(bob, "101", "epub");
        P2PShareReceiveActivity receiver = receiver(waitedFor);
        NearbyPhone.group = group(true);
        connected(true);
        waitForTicking(BookShareTest::listening);
        Recorder sending = send(kites);
        waitForTicking(() -> sending.result != null && receiver.getString(StringIds.p2p_samebook_receive).equals(dialogMessage()));
        assertEquals(host.getString(StringIds.p2p_samebook_send), sending.result);
        // Nothing was written for the receiver, its status stays 0, and the sender's temporary zip
        // is gone.
        assertFalse(waitedFor.getFile().exists());
        assertEquals(0, BookDownloadService.getBookStatus(host, bob.username, "101"));
        assertFalse(new File(kites.getFile() + "zip").exists());
    }

    @Test
    public void peerThatLeavesMidwayLeavesTheBookNotReceived() throws Exception {
        // The book's zip (two entries), of which the peer sends only the first entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        int sent;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("mimetype"));
            out.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            out.closeEntry();
            // Byte count at the end of the first entry; only these bytes are sent.
            sent = zip.size();
            out.putNextEntry(new ZipEntry("OEBPS/content.opf"));
            // Zero-filled data for the second entry, written out when the stream closes.
            out.write(new byte[4096]);
        }
        Book expected = book(bob, "101", "epub");
        Recorder receiving = receive(expected);
        waitForTicking(BookShareTest::listening);
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), 6789)) {
            // The output stream is created and flushed first so its header goes out. The other
            // side's ObjectInputStream constructor blocks until it reads that header, so if both
            // sides opened input first they would wait forever.
            ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(peer.getInputStream());
            // The same exchange a SendTask opens with: "CHECK" plus the book id, answered "ok"
            // when the receiver waits for that book.
            out.writeObject("CHECK101");
            out.flush();
            assertEquals("ok", in.readObject());
            // Announces the full zip size, then sends only the first entry's bytes and closes the
            // socket, so the receiver gets fewer bytes than promised.
            out.writeObject("FILESIZE" + zip.size());
            out.write(zip.toByteArray(), 0, sent);
            out.flush();
        }
        waitForTicking(() -> receiving.result != null);
        // The short stream ends in the error message, and status stays 0.
        assertEquals(host.getString(StringIds.p2p_error), receiving.result);
        assertEquals(0, BookDownloadService.getBookStatus(host, bob.username, "101"));
    }

    /** The book's options pop-up, as a library row or the details page shows it: the item tapped. */
    private Intent fromOptions(Account account, Book book, int item) {
        // Opens the options pop-up anchored on the host's window, as a library row does.
        new BookActionHandler(host, account, null).showOptions(host.getWindow().getDecorView(), book, false);
        idle();
        // Item ids are in display order, so the index found here is the position clicked.
        int at = popupItemIds().indexOf(item);
        popupList().performItemClick(null, at, at);
        return shadowOf(host).getNextStartedActivity();
    }

    /** Bob's receiving screen for the book, opened from its options. */
    private P2PShareReceiveActivity receiver(Book expected) {
        return Robolectric.buildActivity(P2PShareReceiveActivity.class,
                fromOptions(bob, expected, IdResources.booklist_item_menu_p2p_receive)).setup().get();
    }

    private void p2pEnabled() {
        // Reports Wi-Fi Direct as enabled, which the share screens wait for before going on.
        host.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    /** Bob's phone, the group's owner, waits for the book in a receive task. */
    private Recorder receive(Book expected) {
        Recorder receiving = new Recorder();
        // The thread pool lets this task run alongside the send task. The default serial executor
        // would hold the send task behind this one while it waits for a connection.
        new ReceiveTask(host, group(true), bob, expected, receiving).executeOnExecutor(ReceiveTask.THREAD_POOL_EXECUTOR);
        return receiving;
    }

    /** Alice's phone sends the book to the group's owner in a send task. */
    private Recorder send(Book book) {
        Recorder sending = new Recorder();
        new SendTask(host, group(false), book, sending).executeOnExecutor(SendTask.THREAD_POOL_EXECUTOR);
        return sending;
    }

    private void connected(boolean connected) {
        // A NetworkInfo of the Wi-Fi P2P type, connected or disconnected, as the
        // connection-changed broadcast carries it; idle() then runs the screens' receivers.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        host.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    private static WifiP2pInfo group(boolean owner) {
        WifiP2pInfo info = new WifiP2pInfo();
        // The group is always formed and owned at loopback, so every send reaches a task in this
        // JVM.
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        return info;
    }

    /** The group owner's task has bound port 6789 (a LISTEN entry in the kernel's socket table). */
    private static boolean listening() throws Exception {
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            // Both IPv4 and IPv6 tables are read, since the port may be bound in either. A missing
            // table is skipped, and if both are missing this always returns false.
            if (!new File(table).exists()) continue;
            for (String line : Files.readAllLines(Paths.get(table))) {
                // Each row holds a slot, the local hex address and port, the remote address, and
                // the state. Port 6789 is 1A85 in hex, and state 0A is LISTEN.
                String[] cols = line.trim().split("\\s+");
                if (cols[1].endsWith(":1A85") && cols[3].equals("0A")) return true;
            }
        }
        return false;
    }

    private Book book(Account account, String id, String format) throws Exception {
        // "share" is set to "Y" on every book built here, so sharing is allowed for it.
        return new Book(host, account, new JSONObject().put("book_id", id).put("title", "T" + id).put("epub_type", format).put("share", "Y"));
    }

    /** Downloaded the way a cover tap does it. */
    private Book download(Account account, String id, String format) throws Exception {
        return TestSupport.download(host, account, book(account, id, format));
    }

    static class Recorder implements ReceiveTask.ReceiveListener {
        /**
         * Written from the task's callback thread and polled from the test thread; null means the
         * task has not ended.
         */
        volatile String result;
        int progress;
        int max;

        public void onProgress(int progress, int max) {
            this.progress = progress;
            this.max = max;
        }

        public void onError(String msg) {
            result = msg;
        }

        public void onSuccess() {
            result = "ok";
        }
    }

    /**
     * The phone's Wi-Fi Direct. Robolectric's shadow leaves discovery, the peer list and teardown to
     * the framework, which has no service here: the phone finds the peer the test puts nearby and
     * reports the group the test forms.
     */
    @Implements(WifiP2pManager.class)
    public static class NearbyPhone extends ShadowWifiP2pManager {
        /**
         * Set by the tests before the broadcast that makes a screen ask for peers or connection
         * info.
         */
        static WifiP2pDevice peer;
        static WifiP2pInfo group;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
            // Always reports exactly one peer, the one the test placed.
            l.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peer))));
        }

        @Implementation
        protected void requestConnectionInfo(WifiP2pManager.Channel c, WifiP2pManager.ConnectionInfoListener l) {
            // Hands back whatever group the test last set, with no check of the channel.
            l.onConnectionInfoAvailable(group);
        }

        /**
         * Teardown calls do nothing here, so leaving a screen cannot fail.
         */
        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void deletePersistentGroup(WifiP2pManager.Channel c, int netId, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }
    }
}
