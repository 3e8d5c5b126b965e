/*
 * Drives the portal features of the MIDlet against a PortalServer on a free loopback port, which
 * the JAD's pg_url names. The tests share that server and one running MIDlet and must run in name
 * order. b signs in and leaves the token that c uses to reach the table without a sign-in view. d
 * stops the server for good. f ends the MIDlet, so it has to come last.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portal.PortalServer;
import z.playw.bubbles.Mid;

// The portal JAD against the stand-in on a free port of this machine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
    /**
     * Started in start() and stopped both by d and by stop().
     */
    static PortalServer server;

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket on return so
     * PortalServer can bind that same port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Also used by StatsUploadTest; PortalServer files requests under the zedid test whenever the
     * user id sent is empty.
     */
    static String portalJad(int port) {
        return Phone.jad("zedid: test\npg_url: 127.0.0.1:" + port + "\nsflags: 0110\n");
    }

    @BeforeClass
    public static void start() throws IOException {
        int port = freePort();
        server = new PortalServer(port);
        Phone.start("--propertiesjad", portalJad(port));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a_anEmptyNameCancelsTheSignIn() {
        // Entry 13 opens the name view (mode 3); FIRE with nothing typed must leave Mid.userId
        // empty and return to the main menu.
        Phone.choose(13);
        Phone.waitForView(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Mid.gameCanvas.overlay == null, 5000);
        assertEquals("", Mid.userId);
        assertEquals(1, GameCanvas.mode);
    }

    // High scores from the main menu, signed in as "ad" (keys 2, 3) with the password of key 4, up to the table
    static void signInToTheTable() {
        Phone.choose(13);
        Phone.waitForView(3);
        Phone.press('2');
        Phone.press('3');
        Phone.press(Phone.FIRE);
        Phone.waitForView(8);
        Phone.press('4');
        Phone.press(Phone.FIRE);
        Phone.waitForView(4);
    }

    @Test
    public void b_signInStoresUserIdAndTokenInTheUdRecord() {
        signInToTheTable();
        Phone.press(Phone.RIGHT_SOFT);
        // Clearing both fields before Mid.loadUserData proves that the name and token come back
        // from the stored record rather than from memory.
        Mid.userId = "";
        Mid.token = "";
        Mid.loadUserData();
        assertEquals("ad", Mid.userId);
        assertTrue(Mid.token.length() > 0);
    }

    @Test
    public void c_theTableShowsThePlayersRowAfterAScoreIsSent() {
        // The server holds p1 to p5 with 1000 to 5000; merging 500 for ad, sorting highest first
        // and taking five gives p5 first, and ad, not among them, is appended as the sixth row at
        // index 5.
        for (int i = 1; i <= 5; i++) {
            server.bestScores.put("p" + i, 1000 * i);
        }
        Mid.bestScore = 500;
        Phone.choose(13);
        // Signed in since b, so entry 13 goes straight to the table view (mode 4).
        Phone.waitForView(4);
        // 7 is the layout that PanelTest draws as five rows, a gap and the player's own row.
        assertEquals(7, GameCanvas.visibleEntries);
        assertArrayEquals(new String[]{"p5", "5000"}, GameCanvas.scoreEntries[0]);
        assertArrayEquals(new String[]{"ad", "500"}, GameCanvas.scoreEntries[5]);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void d_anUnreachableServerEndsInTheErrorDialog() {
        // With nothing listening on the port, entry 13 ends in view 0, whose text must carry -5.
        server.stop();
        Phone.choose(13);
        Phone.waitForView(0);
        assertTrue(new String(Mid.gameCanvas.overlay.text).contains("-5"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Mid.gameCanvas.overlay == null, 5000);
        assertNull(Mid.gameCanvas.overlay);
    }

    @Test
    public void e_aboutShowsTheMidletVersionNotThePortalAddress() {
        Phone.choose(4);
        Phone.waitForView(0);
        // 1.0.0 is the MIDlet-Version that Phone.jad writes into every JAD, so the text must end
        // with it rather than with the pg_url address.
        assertTrue(new String(Mid.gameCanvas.overlay.text).endsWith("Version 1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void f_withoutAZedIdTheSignInTakesTheOtherAuthType() {
        // Phone.restart exits through the main menu and runs signInWithoutZedId in a fresh class
        // loader, so static fields such as Mid.userId start over.
        assertEquals("ad", Phone.restart("app.ui.PortalTest", "signInWithoutZedId"));
    }

    /**
     * Runs only inside that fresh class space, with its own PortalServer on a new port because the
     * shared one is already stopped. The JAD leaves out zedid, and the server is stopped in
     * finally even when sign-in fails.
     */
    public static Object signInWithoutZedId() throws IOException {
        int port = freePort();
        PortalServer server = new PortalServer(port);
        try {
            Phone.start("--propertiesjad", Phone.jad("pg_url: 127.0.0.1:" + port + "\nsflags: 0110\n"));
            signInToTheTable();
            return Mid.userId;
        } finally {
            server.stop();
        }
    }
}
