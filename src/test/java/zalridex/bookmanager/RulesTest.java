/*
 * Tests small rules on their own: packing a BookEvent into an int, progress over a chain of parts,
 * tag matching, unzip refusing paths outside its folder, and the error for a book that is not
 * installed. Most tests need no download or server.
 */
package zalridex.bookmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void bookEventPacksNegativeTypeAndProgress() {
        // UNZIP_END is a negative type; asInt packs it with progress 87 into one int, and create
        // unpacks both.
        BookEvent event = new BookEvent("B1", BookManager.UNZIP_END);
        event.progress = 87;

        BookEvent unpacked = BookEvent.create("B1", event.asInt());

        assertEquals(BookManager.UNZIP_END, unpacked.eventType);
        assertEquals(87, unpacked.progress);
    }

    @Test
    public void progressCountsTheChainAndNeverGoesBack() {
        BookManager.setup(RuntimeEnvironment.getApplication(), event -> {
        }, () -> "u1");
        ReaderResource book = new ReaderResource();
        book.bookCode = "B1";
        book.resourceType = ReaderResource.RESOURCE_TYPE_BOOK;
        book.url = "http://books/b";
        book.nextResource = new ReaderResource();
        book.nextResource.bookCode = "B1";
        book.nextResource.resourceType = ReaderResource.RESOURCE_TYPE_PARENTING;
        book.nextResource.url = "http://books/p";
        book.nextResource.resourceSize = 100;

        // Two parts in the chain, so the book's 50 of 100 bytes is half of the first half: 25. A
        // later report of 10 of 100 keeps 25, and 80 of 100 gives 40.
        assertEquals(25, book.calculateProgress("http://books/b", 50, 100));
        assertEquals(25, book.calculateProgress("http://books/b", 10, 100));
        assertEquals(40, book.calculateProgress("http://books/b", 80, 100));
    }

    @Test
    public void tagsMatchBySubstring() {
        BookLocalInfo info = new BookLocalInfo();
        ReaderResource resource = new ReaderResource();
        // Null tags match nothing. Tag "eng" is matched by the list "chi,en" but not by "chi", and
        // a null query matches nothing.
        assertFalse(info.match("eng") || resource.match("eng"));
        info.tags = "eng";
        resource.tags = "eng";
        assertTrue(info.match("chi,en") && resource.match("chi,en"));
        assertFalse(info.match("chi") || resource.match("chi"));
        assertFalse(info.match(null) || resource.match(null));
    }

    @Test
    public void unzipRefusesEntryOutsideDestination() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        File zip = new File(dir, "book.zip");
        // The second entry's "../" path points out of the output folder, so unzip must throw
        // IllegalStateException before writing evil.txt.
        Files.write(zip.toPath(), TestHost.zip("Iphone1334/a.txt", "a", "../evil.txt", "evil"));

        try {
            InstallManager.unzip(zip.getPath(), new File(dir, "out").getPath());
            fail("entry outside the folder was unpacked");
        } catch (IllegalStateException expected) {
            assertFalse(new File(dir, "evil.txt").exists());
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void readerResourceOfMissingBookIsNotFound() throws Exception {
        BookManager.setup(RuntimeEnvironment.getApplication(), event -> {
        }, () -> "u1");
        // No try-read copy of B1 exists, so asking for its reader folder throws
        // FileNotFoundException.
        BookManager.getResourceForReader("B1", true);
    }
}
