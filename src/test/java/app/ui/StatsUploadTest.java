/*
 * Checks that stats added in one run reach PortalServer at the next start, and that the record
 * kept on the phone is zeroed afterwards. Both starts use --rms file so the record outlives the
 * first MIDlet. The second start runs through Phone.restart in a fresh class space and hands back
 * the bytes writeStats produces there.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import portal.PortalServer;

// The stats kept in their record go to the portal at the next start, and are reset there.
public class StatsUploadTest {
    @Test
    public void theStatsUploadAtStartResetsTheKeptStats() throws IOException {
        int port = PortalTest.freePort();
        // read again by the start in the fresh class space
        System.setProperty("portal.port", String.valueOf(port));
        PortalServer server = new PortalServer(port);
        try {
            Phone.start("--propertiesjad", PortalTest.portalJad(port), "--rms", "file");
            // Cloned because the first start has already uploaded for user test, and answer adds
            // the next upload into this same array.
            long[] before = server.stats.get("test").clone();
            // 90000 added here must arrive as 90 in the seconds slot, and 2 in the next slot.
            RequestTask.addStats(90000L, 2, 0, 0);
            byte[] kept = (byte[]) Phone.restart("app.ui.StatsUploadTest", "statsAfterAStart");
            long[] after = server.stats.get("test");
            assertEquals(before[1] + 90, after[1]);
            assertEquals(before[2] + 2, after[2]);
            // Bytes 2 to 21 of the stats written after the second start must all be zero.
            assertArrayEquals(new byte[20], java.util.Arrays.copyOfRange(kept, 2, 22));
        } finally {
            server.stop();
        }
    }

    public static Object statsAfterAStart() throws IOException {
        // The port is read from a system property because properties are shared by the whole JVM,
        // while this class is loaded anew.
        Phone.start("--propertiesjad", PortalTest.portalJad(Integer.getInteger("portal.port")), "--rms", "file");
        RequestTask.loadStats();
        ByteArrayOutputStream stats = new ByteArrayOutputStream();
        RequestTask.writeStats(new DataOutputStream(stats));
        return stats.toByteArray();
    }
}
