/*
 * Tests, under Robolectric, the download and install path of BookManager against the TestHost
 * rule. TestHost serves zips, resets OkDownload per test, and records both posted events and the
 * download listener's steps. Each test starts downloads and waits with host.await or
 * host.awaitStep for a given event or step. It then checks the order of event types, the folders
 * on disk, and how often the server was asked.
 */
package zalridex.bookmanager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final TestHost host = new TestHost();

    /**
     * Downloads from any network and asserts that the UNZIP_END event reports success.
     */
    private void install(ReaderResource resource) {
        BookManager.download(resource, false);
        assertTrue(host.await(resource.bookCode, BookManager.UNZIP_END).success);
    }

    @Test
    public void downloadsAndInstallsBookWithTeachPart() throws Exception {
        ReaderResource book = TestHost.book("B1");
        // Stored with the install and read back from bookInfo.json through readExtra below.
        book.extraInfo = Collections.singletonMap("bookCode", "B1");
        book.nextResource = TestHost.resource("B1", "parenting", "component/education/a.txt", "teach");

        // download also takes a BookContainer, of which TestHost gives only the main resource.
        BookManager.download(TestHost.container(book), false);

        assertTrue(host.await("B1", BookManager.UNZIP_END).success);
        List<Integer> types = host.types("B1");
        // PENDING comes first, some PROGRESS precedes COMPLETED, and the last three types are
        // COMPLETED, UNZIP_START and UNZIP_END.
        assertEquals(BookManager.PENDING, (int) types.get(0));
        assertTrue(types.indexOf(BookManager.PROGRESS) < types.indexOf(BookManager.COMPLETED));
        assertEquals(Arrays.asList(BookManager.COMPLETED, BookManager.UNZIP_START, BookManager.UNZIP_END),
                types.subList(types.size() - 3, types.size()));
        assertTrue(BookManager.isBookInstalled("B1"));
        assertTrue(BookManager.isBookTeachModeInstalled("B1"));
        // The booleans are try-read, then public; false, false is the user's formal book folder.
        File dir = BookManager.getResourceInstallDir("B1", false, false);
        assertEquals(new File(dir, "Iphone1334"), BookManager.getResourceForReader("B1", false));
        assertTrue(new File(dir, "bookInfo.json").exists());
        assertEquals("B1", ((Map<?, ?>) BookManager.readExtra("B1", Map.class)).get("bookCode"));
        // After a successful install, the downloaded zips of both parts are gone from the temp
        // path.
        assertFalse(ReaderResource.getTempPath(book).exists());
        assertFalse(ReaderResource.getTempPath(book.nextResource).exists());
        // the listener saw every step
        for (String step : new String[]{"add B1", "added B1 success", "start B1", "connect B1", "progress B1",
                "end B1 COMPLETED", "install B1 start", "install B1 success"}) {
            assertTrue(step, host.steps.contains(step));
        }
    }

    @Test
    public void tryReadIsMovedByFormalDownload() throws Exception {
        BookContainer book = TestHost.container(TestHost.book("T1"));

        // The first true asks for a try-read install, so the book lands under getTryResourceDir
        // and isBookInstalled without the flag stays false.
        BookManager.download(book, true, false);
        assertTrue(host.await("T1", BookManager.UNZIP_END).success);
        assertTrue(BookManager.isBookInstalled("T1", true));
        assertFalse(BookManager.isBookInstalled("T1"));
        assertEquals(new File(BookManager.getTryResourceDir(), "T1/Iphone1334"),
                BookManager.getResourceForReader("T1", true));
        // UNZIP_END is posted before the install lets go of T1; a move before that is dropped
        CountDownLatch installEnded = new CountDownLatch(1);
        BookManager.execute(installEnded::countDown);
        assertTrue(installEnded.await(20, TimeUnit.SECONDS));

        // Cleared so that types("T1") sees only the events of the formal download.
        host.events.clear();
        BookManager.download(book, false);

        assertTrue(host.await("T1", BookManager.UNZIP_END).success);
        // The try copy is moved into the formal folder without a new download: the listener
        // reports "already installed" and UNZIP_END is the only event posted.
        host.awaitStep("end T1 already installed");
        assertTrue(BookManager.isBookInstalled("T1"));
        assertFalse(BookManager.isBookInstalled("T1", true));
        assertEquals(Collections.singletonList(BookManager.UNZIP_END), host.types("T1"));
    }

    @Test
    public void doneWorkIsNotRedone() throws Exception {
        ReaderResource installed = TestHost.book("D1");
        install(installed);
        host.events.clear();
        // Asking again for an installed book posts no BookEvent at all, only the listener step.
        BookManager.download(installed, false);
        host.awaitStep("end D1 already installed");
        // awaitStep returns quietly on timeout, so the step is asserted here.
        assertTrue(host.steps.contains("end D1 already installed"));
        assertTrue(host.types("D1").isEmpty());

        // every part already downloaded: installed without asking the server
        ReaderResource ready = TestHost.book("D2");
        File temp = ReaderResource.getTempPath(ready);
        // mkdirs is false when the folder already exists, so either case passes.
        assertTrue(temp.getParentFile().mkdirs() || temp.getParentFile().isDirectory());
        // The temp file holds exactly the bytes the server would send, so the download counts as
        // already done.
        Files.write(temp.toPath(), (byte[]) TestHost.FILES.get("/D2/book"));
        install(ready);
        // No HITS entry means the server was never asked, not even by a HEAD request.
        assertNull(TestHost.HITS.get("/D2/book"));
        assertTrue(BookManager.isBookInstalled("D2"));
    }

    @Test
    public void queueIsCountedPausedAndReordered() throws Exception {
        // A closed gate holds every request under /hold, so "hold" keeps the downloader busy while
        // the others queue.
        TestHost.gate = new CountDownLatch(1);
        ReaderResource held = TestHost.book("hold");
        BookManager.download(held, false);
        // Waits until "hold" has started, so the books that follow are queued behind it rather
        // than started.
        host.awaitStep("start hold");
        ReaderResource queued = TestHost.book("Q1");
        queued.tags = "eng";
        BookManager.download(queued, false);
        BookManager.download(TestHost.book("Q2"), false);
        BookManager.downloadNow(TestHost.book("Q3"), false);
        // A second request for Q1, still queued, is refused with "add error" and is not counted.
        BookManager.download(TestHost.book("Q1"), false);

        assertTrue(host.steps.contains("added Q1 add error"));
        assertTrue(BookManager.isDownloading(TestHost.container(held)));
        assertTrue(BookManager.isDownloading(queued));
        // Four downloads: hold, Q1, Q2 and Q3. Only Q1 carries the "eng" tag, and a null tag
        // counts them all.
        assertEquals(4, BookManager.getDownloadCount());
        assertEquals(1, BookManager.getDownloadCountByTag("eng"));
        assertEquals(4, BookManager.getDownloadCountByTag(null));

        // Pausing the running book and a queued one posts PAUSED for each and leaves two in the
        // count.
        BookManager.pause(TestHost.container(held));
        BookManager.pause(queued);
        assertTrue(host.types("hold").contains(BookManager.PAUSED) && host.types("Q1").contains(BookManager.PAUSED));
        assertFalse(BookManager.isDownloading(held));
        assertFalse(BookManager.isDownloading(queued));
        assertEquals(2, BookManager.getDownloadCount());

        // downloadNow's book goes before the one queued earlier
        TestHost.gate.countDown();
        host.awaitStep("start Q2");
        // Q3, added with downloadNow after Q2, started before it once the gate opened.
        assertTrue(host.steps.indexOf("start Q3") < host.steps.indexOf("start Q2"));
        BookManager.pauseAll();
        // The QUEUE_CLEARED event from pauseAll is looked for under the code "".
        assertTrue(host.types("").contains(BookManager.QUEUE_CLEARED));
        assertEquals(0, BookManager.getDownloadCount());
    }

    @Test
    public void uninstallRemovesEveryCopyThenPostsDeleteEvent() throws Exception {
        ReaderResource book = TestHost.book("U1");
        install(book);
        File publicCopy = BookManager.getResourceInstallDir("U1", false, true);
        File tryCopy = BookManager.getResourceInstallDir("U1", true, false);
        File temp = ReaderResource.getTempPath(book);
        // A public copy, a try copy and a leftover temp file are made so the uninstall has every
        // kind of copy to remove.
        assertTrue(publicCopy.mkdirs() && tryCopy.mkdirs() && temp.createNewFile());

        BookManager.uninstall(TestHost.container(book));

        // uninstall works in the background; its DeleteEvent for U1 marks the point where the
        // folders are checked.
        host.await(o -> o instanceof DeleteEvent && ((DeleteEvent) o).getBookCode().equals("U1"), "delete U1");
        assertFalse(BookManager.getResourceInstallDir("U1", false, false).exists());
        assertFalse(publicCopy.exists() || tryCopy.exists() || temp.exists());

        install(TestHost.book("U2"));
        // uninstallSync has removed the book when it returns, and it still posts a DeleteEvent
        // with isEnd true.
        BookManager.uninstallSync("U2");
        assertFalse(BookManager.isBookInstalled("U2"));
        assertTrue(host.events.stream().anyMatch(o -> o instanceof DeleteEvent && ((DeleteEvent) o).isEnd()
                && ((DeleteEvent) o).getBookCode().equals("U2")));
    }

    @Test
    public void answersWhatIsInstalled() throws Exception {
        ReaderResource chinese = TestHost.book("C1");
        chinese.extraInfo = Collections.singletonMap("bookCode", "C1");
        install(chinese);
        install(TestHost.book("E1"));

        // "v1" is the version TestHost gives every resource, so only that version counts as up to
        // date.
        assertTrue(BookManager.isBookUp2Date("C1", "v1", false));
        assertFalse(BookManager.isBookUp2Date("C1", "v2", false));
        List<String> paths = new ArrayList<>();
        for (BookLocalInfo info : BookManager.getInstalledBooks()) {
            paths.add(info.path);
        }
        assertEquals(2, paths.size());
        assertTrue(paths.contains(BookManager.getResourceInstallDir("E1", false, false).getPath()));
        // Neither resource sets tags here: C1, installed with extraInfo, is found by "chi" and E1
        // by "eng".
        assertEquals("C1", BookManager.getInstalledBooksByTag("chi").get(0).bookCode);
        assertEquals(1, BookManager.getInstalledBooksByTag("chi").size());
        assertEquals("E1", BookManager.getInstalledBooksByTag("eng").get(0).bookCode);
        assertEquals(1, BookManager.getInstalledBooksByTag("eng").size());

        // With two books installed the answer is false. Fourteen more folders, sixteen entries in
        // all, turn it true.
        assertFalse(BookManager.loadLocalBooksMayTakeTooLong());
        for (int i = 0; i < 14; i++) {
            assertTrue(new File(BookManager.getBookDir(false), "X" + i).mkdirs());
        }
        assertTrue(BookManager.loadLocalBooksMayTakeTooLong());
    }

    @Test
    public void unZipCallbackReplacesBuiltInUnzip() throws Exception {
        List<String> calls = new ArrayList<>();
        // The callback is handed the downloaded file, still on disk and named code.eb, and the
        // resource type, in place of the built-in unzip.
        BookManager.setUnZipCallback((file, type) -> {
            calls.add(file.getName() + " " + type + " " + file.exists());
            // the app's unzip fills the install folder, where the book info is then written
            BookManager.getResourceInstallDir("Z1", false, false).mkdirs();
        });

        install(TestHost.book("Z1"));

        assertEquals(Collections.singletonList("Z1.eb book true"), calls);
        // Even with the install folder made by the callback, Z1 does not count as installed.
        assertFalse(BookManager.isBookInstalled("Z1"));
    }

    @Test
    public void progressIntervalThinsProgressEvents() throws Exception {
        StringBuilder text = new StringBuilder();
        Random random = new Random(1);
        // Seeded random base-36 text grows to at least 2 MiB (1 << 21 chars), so the zip stays
        // large and the download spans many progress callbacks.
        while (text.length() < 1 << 21) {
            text.append(Long.toString(random.nextLong(), 36));
        }
        // Interval 0 lets every PROGRESS through for P1. P2 runs with the same interval but a
        // 60-second minimal gap, which leaves it at most one PROGRESS.
        BookManager.setDownloadProgressCallbackInterval(0);
        install(TestHost.resource("P1", "book", "Iphone1334/a.txt", text.toString()));
        BookManager.setMinimalProgressCallbackMs(60000);
        install(TestHost.resource("P2", "book", "Iphone1334/a.txt", text.toString()));

        int often = Collections.frequency(host.types("P1"), BookManager.PROGRESS);
        int seldom = Collections.frequency(host.types("P2"), BookManager.PROGRESS);
        assertTrue(often + " " + seldom, often > 10 && seldom <= 1);
    }
}
