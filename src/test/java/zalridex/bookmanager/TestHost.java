/*
 * Serves as both the JUnit rule and the BookManager host for the tests. before() starts one shared
 * HttpServer per JVM and resets OkDownload's singleton to this test's application. It also sets
 * the free space, resets the unzip callback and debug flag, and calls setup with itself as Poster
 * and DownloadInfoCallback. Posted events go to events and listener callbacks append text to
 * steps; tests read both through await, awaitStep and types. after() pauses everything and waits
 * for download threads. FILES and HITS are static and kept across tests, so tests use different
 * book codes.
 */
package zalridex.bookmanager;

import android.app.Application;

import com.liulishuo.okdownload.OkDownload;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.fail;

/**
 * The host's part for the tests: OkDownload's context, the disk's stats, a book server on
 * 127.0.0.1, and a Poster that records what BookManager posts.
 */
class TestHost extends ExternalResource implements Poster, DownloadInfoCallback {
    /** path to a zip, or to an Integer status the server answers with */
    static final Map<String, Object> FILES = new ConcurrentHashMap<>();
    /**
     * Counts requests per path, HEAD included; no entry means the path was never requested.
     */
    static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    /** requests for paths starting with /hold wait for this gate */
    static volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Created on the first before() and kept for the JVM, so url() only works once a test has
     * started.
     */
    private static HttpServer server;

    /**
     * Copy-on-write lists, because download threads add to them while the test thread iterates.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    final List<String> steps = new CopyOnWriteArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    @Override
    protected void before() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Counted before the gate, so a held request already shows as a hit.
                HITS.merge(path, 1, Integer::sum);
                try {
                    if (path.startsWith("/hold")) {
                        // The default gate has count 0 and lets requests through at once; a closed
                        // gate holds them for up to 20 seconds.
                        gate.await(20, TimeUnit.SECONDS);
                    }
                    Object file = FILES.get(path);
                    // A HEAD request for a zip gets its length in the header and, with -1, no
                    // body.
                    if (file instanceof byte[] && exchange.getRequestMethod().equals("HEAD")) {
                        exchange.getResponseHeaders().set("Content-Length", "" + ((byte[]) file).length);
                        exchange.sendResponseHeaders(200, -1);
                    } else if (file instanceof byte[]) {
                        exchange.sendResponseHeaders(200, ((byte[]) file).length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write((byte[]) file);
                        }
                    } else {
                        // A missing path answers 404; an Integer entry answers with that status.
                        exchange.sendResponseHeaders(file == null ? 404 : (Integer) file, -1);
                    }
                } catch (Exception ignored) {
                    // the client went away
                }
                // Closed in every case, including after an exception.
                exchange.close();
            });
            server.start();
        }
        // OkDownloadProvider's part: OkDownload gets this test's application
        Field singleton = OkDownload.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        OkDownload.setSingletonInstance(new OkDownload.Builder(app).build());
        // 1L << 34 is 16 GiB free, well above any minimal space.
        space(1L << 34);
        // These settings are static in BookManager and would otherwise carry over from the
        // previous test.
        BookManager.setDownloadInfoCallback(this);
        BookManager.setUnZipCallback(null);
        BookManager.setDebug(false);
        BookManager.setup(app, this, () -> "u1");
    }

    /** Ends the test's downloads and waits, bounded, until no queue is still downloading. */
    @Override
    protected void after() {
        BookManager.pauseAll();
        // Opens the gate so requests held under /hold return and their threads can end.
        gate.countDown();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for a thread with an executeResource frame on its stack. It gives up
        // quietly after 20 seconds.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(
                stack -> Arrays.stream(stack).anyMatch(e -> e.getMethodName().equals("executeResource")))) {
            sleep(20);
        }
    }

    static void space(long bytes) {
        // Shifting by 12 divides by Robolectric's 4096-byte block size: 100 MiB becomes 25600
        // blocks, and 1L << 34 becomes 1 << 22, which still fits an int.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), (int) (bytes >> 12),
                (int) (bytes >> 12), (int) (bytes >> 12));
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A zip whose entries are name, content pairs. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries are read two at a time, so an even count is required.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** A resource served at /code/type holding the zip's entries. */
    static ReaderResource resource(String code, String type, String... entries) throws Exception {
        ReaderResource resource = new ReaderResource();
        resource.bookCode = code;
        resource.resourceType = type;
        resource.resourceVersion = "v1";
        // The URL path and the FILES key are the same /code/type, which ties the resource to the
        // zip served for it.
        resource.url = url("/" + code + "/" + type);
        byte[] zip = zip(entries);
        resource.resourceSize = zip.length;
        FILES.put("/" + code + "/" + type, zip);
        return resource;
    }

    static ReaderResource book(String code) throws Exception {
        // One entry in the Iphone1334 folder, the folder the reader looks for.
        return resource(code, "book", "Iphone1334/page.txt", "page");
    }

    /** The app's book: here only its main resource is read. */
    static BookContainer container(ReaderResource main) {
        return new BookContainer() {
            public String getResourceCode() {
                return main.bookCode;
            }

            public boolean isPublicResource() {
                return main.publicResource;
            }

            public String getBookResourceVersion() {
                return main.resourceVersion;
            }

            public String getBookReaderVersion() {
                return main.readerVersion;
            }

            public ReaderResource getMainResource() {
                return main;
            }
        };
    }

    /** Waits, bounded, for the book's event of that type and returns it. */
    BookEvent await(String code, int type) {
        // Matches by isSame and event type and fails the test if no such event arrives within 20
        // seconds.
        return (BookEvent) await(o -> o instanceof BookEvent && ((BookEvent) o).isSame(code)
                && ((BookEvent) o).eventType == type, type + " for " + code);
    }

    /**
     * Rescans every recorded event on each pass. Idling the main looper lets events that
     * BookManager posts through it arrive. After 20 seconds it fails with the number of events
     * seen.
     */
    Object await(Predicate<Object> wanted, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Object o : events) {
                if (wanted.test(o)) {
                    return o;
                }
            }
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        fail("no event " + what + " in " + events.size() + " events");
        return null;
    }

    /** The book's event types, in order. */
    List<Integer> types(String code) {
        // Types are copied in the order the events were posted, so later events do not change the
        // list.
        List<Integer> types = new CopyOnWriteArrayList<>();
        for (Object o : events) {
            if (o instanceof BookEvent && ((BookEvent) o).isSame(code)) {
                types.add(((BookEvent) o).eventType);
            }
        }
        return types;
    }

    /**
     * Returns silently on timeout; callers that need the step assert it afterwards.
     */
    void awaitStep(String step) {
        long end = System.currentTimeMillis() + 20000;
        while (!steps.contains(step) && System.currentTimeMillis() < end) {
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void post(Object event) {
        events.add(event);
    }

    @Override
    public void addTask(ReaderResource resource) {
        steps.add("add " + resource.bookCode);
    }

    @Override
    public void connectStart(ReaderResource resource, int blockIndex) {
        steps.add("connect " + resource.bookCode);
    }

    @Override
    public void progress(ReaderResource resource, long currentOffset, int progress) {
        steps.add("progress " + resource.bookCode);
    }

    @Override
    public void taskStart(ReaderResource resource) {
        steps.add("start " + resource.bookCode);
    }

    @Override
    public void taskAdded(ReaderResource resource, String reason) {
        steps.add("added " + resource.bookCode + " " + reason);
    }

    @Override
    public void taskEnd(ReaderResource resource, String why) {
        steps.add("end " + resource.bookCode + " " + why);
    }

    @Override
    public void install(ReaderResource resource, String step) {
        steps.add("install " + resource.bookCode + " " + step);
    }
}
