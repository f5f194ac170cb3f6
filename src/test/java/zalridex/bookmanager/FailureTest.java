/*
 * Tests how BookManager fails: when free space is too low, when the server answers with an error,
 * when a download is not a zip, and when a Wi-Fi-only download finds a mobile network. TestHost
 * sets the disk space, serves files or status codes, and records events, listener steps and server
 * hits for each check.
 */
package zalridex.bookmanager;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FailureTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void nothingDownloadsBelowMinimalSpace() throws Exception {
        // 100 MiB is below BookManager's default minimal space, so S1 fails before any request.
        TestHost.space(100L << 20);
        assertEquals(100L << 20, BookManager.getAvailableSpace());

        BookManager.download(TestHost.book("S1"), false);

        // The space error comes as QUEUE_CLEARED, and HITS shows the server was never reached.
        Object cleared = host.await(o -> o instanceof BookEvent && ((BookEvent) o).noEnoughSpace(), "space error");
        assertEquals(BookManager.QUEUE_CLEARED, ((BookEvent) cleared).eventType);
        assertNull(TestHost.HITS.get("/S1/book"));

        // With the minimum lowered to 50 MiB, the same 100 MiB is enough for S2.
        BookManager.setMinimalAvailableSpace(50L << 20);
        BookManager.download(TestHost.book("S2"), false);
        assertTrue(host.await("S2", BookManager.UNZIP_END).success);
    }

    @Test
    public void serverErrorIsRetriedThenReported() throws Exception {
        ReaderResource book = TestHost.book("R1");
        // An Integer in FILES makes the server answer with that status and no body.
        TestHost.FILES.put("/R1/book", 500);
        // One retry means two attempts: the listener logs "end R1 ERROR" twice, yet only one ERROR
        // event is posted.
        BookManager.setMaxRetryCount(1);

        BookManager.download(book, false);

        host.await("R1", BookManager.ERROR);
        // Waits for the download threads to finish before counting, so the retry's end step is
        // already recorded.
        host.after();
        assertEquals(2, Collections.frequency(host.steps, "end R1 ERROR"));
        assertEquals(1, Collections.frequency(host.types("R1"), BookManager.ERROR));
        assertFalse(host.types("R1").contains(BookManager.UNZIP_START));
    }

    @Test
    public void badZipIsRemovedUnlessDebugging() throws Exception {
        // Without debug, both the bad temp zip and the install folder are deleted. With
        // setDebug(true), both are left on disk.
        ReaderResource bad = installBadZip("Z1");
        assertFalse(ReaderResource.getTempPath(bad).exists());
        assertFalse(BookManager.getResourceInstallDir("Z1", false, false).exists());

        BookManager.setDebug(true);
        ReaderResource kept = installBadZip("Z2");
        assertTrue(ReaderResource.getTempPath(kept).exists());
        assertTrue(BookManager.getResourceInstallDir("Z2", false, false).exists());
    }

    private ReaderResource installBadZip(String code) throws Exception {
        ReaderResource book = TestHost.book(code);
        TestHost.FILES.put("/" + code + "/book", "not a zip".getBytes());
        BookManager.download(book, false);
        assertFalse(host.await(code, BookManager.UNZIP_END).success);
        return book;
    }

    @Test
    public void wifiOnlyDownloadWaitsForWifi() throws Exception {
        // Granted so the ConnectivityManager state set by network() can be read.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        network(ConnectivityManager.TYPE_MOBILE);
        BookManager.setMaxRetryCount(0);

        // true asks for Wi-Fi only; on a mobile network with no retries it ends in ERROR without
        // asking the server.
        BookManager.download(TestHost.book("W1"), true);
        host.await("W1", BookManager.ERROR);
        assertNull(TestHost.HITS.get("/W1/book"));

        network(ConnectivityManager.TYPE_WIFI);
        BookManager.download(TestHost.book("W2"), true);
        assertTrue(host.await("W2", BookManager.UNZIP_END).success);
    }

    private void network(int type) {
        // Reports a connected network of the given ConnectivityManager type as the active one.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
