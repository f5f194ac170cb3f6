/*
 * Runs one book through BookManager from download to uninstall. It builds two one-entry zips and
 * serves them from an HttpServer on a free local port. It downloads a book whose parenting part is
 * chained through nextResource, prints what is installed, then uninstalls it. BookManager hands
 * every event to print, which logs it and adds it to a blocking queue. run takes events one by one
 * with next() and idles the Robolectric main looper between them, stopping at the event it waits
 * for.
 */
package zalridex.example;

import android.app.Application;

import com.liulishuo.okdownload.OkDownload;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalridex.bookmanager.BookEvent;
import zalridex.bookmanager.BookLocalInfo;
import zalridex.bookmanager.BookManager;
import zalridex.bookmanager.DeleteEvent;
import zalridex.bookmanager.ReaderResource;

/**
 * An app's use of BookManager, run under Robolectric: mvn -q -Pexample test. The host's part is
 * played by stand-ins: Robolectric's Application, the OkDownload context step that the AAR's
 * OkDownloadProvider does in an app, ShadowStatFs for the disk, and a book server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BookManagerExample {
    /**
     * Filled by print on whatever thread BookManager posts from, and drained by next() on the test
     * thread.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BookManager downloads through OkDownload, so the singleton must exist, built on this
        // application, before download is called.
        OkDownload.setSingletonInstance(new OkDownload.Builder(app).build());
        // 1 << 20 blocks of Robolectric's 4096-byte block size reports 4 GiB free under the files
        // folder.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The book's zip puts its page in the Iphone1334 folder and the guide under
        // component/education, the two folders that getResourceForReader and
        // isBookTeachModeInstalled are checked against in DownloadTest.
        byte[] pages = zip("Iphone1334/page1.txt");
        byte[] guide = zip("component/education/guide.txt");
        serve(server, "/E1/book", pages);
        serve(server, "/E1/parenting", guide);
        server.start();
        String books = "http://127.0.0.1:" + server.getAddress().getPort();

        // Every posted event goes to print, and "reader1" names the user whose book folder is
        // used.
        BookManager.setup(app, this::print, () -> "reader1");
        ReaderResource book = resource("E1", ReaderResource.RESOURCE_TYPE_BOOK, books + "/E1/book", pages);
        book.tags = "eng";
        book.extraInfo = Collections.singletonMap("title", "The Example Book");
        // The parenting part hangs off the book, so the single download call fetches both zips.
        book.nextResource = resource("E1", ReaderResource.RESOURCE_TYPE_PARENTING, books + "/E1/parenting",
                guide);

        // false leaves the download free to use any network; FailureTest passes true for a
        // Wi-Fi-only download.
        BookManager.download(book, false);
        // next() is called first on each pass and stores the event in last, so the cast only runs
        // on the event just taken. Idling the looper runs main-thread work queued by BookManager
        // between events.
        while (!(next() instanceof BookEvent) || ((BookEvent) last).eventType != BookManager.UNZIP_END) {
            ShadowLooper.idleMainLooper();
        }

        for (BookLocalInfo info : BookManager.getInstalledBooks()) {
            System.out.println("installed: " + info.bookCode + " " + info.resourceVersion + " tags " + info.tags);
        }
        System.out.println("teach mode: " + BookManager.isBookTeachModeInstalled("E1"));
        System.out.println("reader folder: " + BookManager.getResourceForReader("E1", false));
        System.out.println("extra: " + BookManager.readExtra("E1", Map.class));

        // Uninstall finishes in the background; its DeleteEvent marks the end.
        BookManager.uninstall(book);
        while (!(next() instanceof DeleteEvent)) {
            ShadowLooper.idleMainLooper();
        }
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Object last;

    /**
     * Blocks up to 20 seconds for the next event. A null from poll means the wait ran out, which
     * is turned into an exception rather than an endless loop.
     */
    private Object next() throws InterruptedException {
        last = events.poll(20, TimeUnit.SECONDS);
        if (last == null) {
            throw new IllegalStateException("no event in 20 s");
        }
        return last;
    }

    /**
     * Any event that is not a BookEvent is cast to DeleteEvent, because these are the two kinds
     * that run waits for.
     */
    private void print(Object event) {
        if (event instanceof BookEvent) {
            BookEvent e = (BookEvent) event;
            System.out.println("BookEvent " + e.bookCode + " type " + e.eventType + " progress " + e.progress
                    + " success " + e.success);
        } else {
            DeleteEvent e = (DeleteEvent) event;
            System.out.println("DeleteEvent " + e.getBookCode() + " end " + e.isEnd());
        }
        events.add(event);
    }

    /**
     * resourceSize is set to the zip's length so progress over a chain of parts can be weighed by
     * size.
     */
    private static ReaderResource resource(String code, String type, String url, byte[] zip) {
        ReaderResource resource = new ReaderResource();
        resource.bookCode = code;
        resource.resourceType = type;
        resource.resourceVersion = "1.0";
        resource.url = url;
        resource.resourceSize = zip.length;
        return resource;
    }

    /**
     * Builds a zip in memory with a single entry whose content is "content of " followed by the
     * entry name.
     */
    private static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(("content of " + entry).getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * The Content-Length header is set by hand so a HEAD request still reports the size. For HEAD,
     * -1 tells HttpServer to send no body; other methods get the whole zip.
     */
    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Length", "" + body.length);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
    }
}
