/*
 * Checks which folders BookManager computes for a user, a base path and the public and try books.
 * It also checks which layout it picks from the screen's shape. Each test calls setup again, so
 * every result depends on the last setup's arguments.
 */
package zalridex.bookmanager;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Poster poster = event -> {
    };

    @Test
    public void foldersFollowUserAndPublicRules() {
        // The three-argument setup puts books in filesDir/<user>/book.
        BookManager.setup(app, poster, () -> "u1");
        assertEquals(new File(app.getFilesDir(), "u1/book"), BookManager.getBookDir(false));

        // A null user with a base path and true gives the folder U20000000. Public books go to
        // ella_public and try books to base/try, beside the user folder.
        BookManager.setup(app, poster, () -> null, "/base", true);
        assertEquals(new File("/base/U20000000/book"), BookManager.getBookDir(false));
        assertEquals(new File("/base/ella_public"), BookManager.getBookDir(true));
        assertEquals(new File("/base/try/B1"), BookManager.getResourceInstallDir("B1", true, false));
        assertEquals(new File("/base/ella_public/B1"), BookManager.getResourceInstallDir("B1", false, true));
        assertEquals(new File("/base/U20000000/book/B1"), BookManager.getResourceInstallDir("B1", false, false));

        // With false, the user name is left out and the book folder is base/book.
        BookManager.setup(app, poster, () -> "u1", "/base", false);
        assertEquals(new File("/base/book"), BookManager.getBookDir(false));
        assertEquals(new File("/base/try"), BookManager.getTryResourceDir());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void sixteenByNineScreenUsesNormalLayout() {
        BookManager.setup(app, poster, () -> "u1");
        assertEquals("normal", BookManager.getBookResource());
        assertEquals("Iphone1334", BookManager.getBookResourcePath());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void tallerScreenUsesTallLayout() {
        // 360 by 780 is taller than 16:9, which picks Iphone2208 for both the layout and the
        // folder.
        BookManager.setup(app, poster, () -> "u1");
        assertEquals("Iphone2208", BookManager.getBookResource());
        assertEquals("Iphone2208", BookManager.getBookResourcePath());
    }
}
