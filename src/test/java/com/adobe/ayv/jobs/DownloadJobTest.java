/*
 * Tests article downloads, including a file whose MD5 no longer matches its manifest. A named pipe
 * lets the test change the first article's picture on the server after the server has read it for
 * the manifest. The manifest therefore carries the original bytes' checksum while the download
 * gets different bytes. Meanwhile the second article and the shared resource install normally. The
 * test then restores the picture and swipes away and back, so the first article is fetched again.
 */
package com.adobe.ayv.jobs;

import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.SharedResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: opened articles' files and shared resources are downloaded, MD5-checked and kept on disk
 * and in the database; a file changed on the server after its manifest was served is refused, and
 * fetched again once it is put back and the reader comes back to its article. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void downloadOpenedArticles() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> !StartApp.find(root, CardView.class).isEmpty());

        // first's picture becomes a pipe: the server's read of it for first's manifest waits until
        // the picture on the server has been changed, and then gets the original bytes.
        final File first = article("first").getRoot();
        final Path picture = server.getRoot().toPath().resolve("articles/first/picture.png");
        final byte[] original = Files.readAllBytes(picture);
        Files.delete(picture);
        // mkfifo puts a named pipe at the picture's path; exit code 0 means it was created.
        assertEquals(0, new ProcessBuilder("mkfifo", picture.toString()).start().waitFor());
        Thread changer = new Thread(() -> {
            // Opening a pipe for writing blocks until a reader opens it, so this thread waits for
            // the server to start reading the picture. It then replaces the path with a regular
            // file holding "changed", and only after that feeds the original bytes down the pipe.
            try (OutputStream pipe = new FileOutputStream(picture.toFile())) {
                Files.delete(picture);
                Files.write(picture, "changed".getBytes(StandardCharsets.UTF_8));
                pipe.write(original);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        changer.start();
        for (CardView card : StartApp.find(root, CardView.class)) {
            if ("First Article".equals(card.getContentDescription())) {
                card.performClick();
            }
        }

        File log = new File(server.getRoot(), "logging.jsonl");
        // The row is persisted after the article's parts are set in memory: wait for both.
        ContentServer.waitFor(() -> article("second").isInstalled(true) && (flags("second") & 30) == 30
                && sharedResource().isInstalled() && log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("MD5"));
        // No downloaded file (kept under the external files dir) is left open, e.g. by its MD5 check.
        Path files = activity.getExternalFilesDir(null).toPath().toRealPath();
        List<Path> open = new ArrayList<>();
        // Each entry under /proc/self/fd is a symbolic link to what that descriptor has open. A
        // target under the real external files path is a downloaded file still open. Comparing
        // against toRealPath keeps symlinked prefixes from hiding a match.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open.add(Files.readSymbolicLink(fd));
                } catch (IOException closed) {
                    // closed since it was listed
                }
            }
        }
        assertEquals(new ArrayList<Path>(), open.stream().filter(p -> p.startsWith(files)).collect(Collectors.toList()));
        assertTrue(new File(article("second").getRoot(), "index.html").isFile());
        assertTrue(new File(sharedResource().getRoot(), "styles.css").isFile());
        assertFalse(new File(first, "picture.png").exists());
        // After the refused download, the first article's stored row must lack the
        // ARTICLE_AND_OVERLAYS_XML bit.
        assertEquals(0, flags("first") & Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML.mask);

        // With the picture put back, first's failed download is tried again when the reader
        // swipes away and back to it.
        changer.join();
        Files.write(picture, original);
        ArticlesJobTest.swipe(activity, 280, 40);
        ArticlesJobTest.swipe(activity, 40, 280);
        ContentServer.waitFor(() -> article("first").isInstalled(true) && new File(first, "picture.png").isFile());
    }

    /** The article row's downloadFlags (download parts) in the database. */
    private static int flags(String name) throws Exception {
        // Reads the column with a raw query, so the check sees the value saved in the database
        // rather than an article held in memory. The first column of the first row is parsed as an
        // int.
        return Integer.parseInt(Article.getDao().queryRaw("SELECT downloadFlags FROM article WHERE name = ?", name).getFirstResult()[0]);
    }

    private static Article article(String name) throws Exception {
        // Looks the row up by name over all rows; if none is found, the test fails with an
        // AssertionError.
        for (Article a : Article.getDao().queryForAll()) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        throw new AssertionError("no article row " + name);
    }

    private static SharedResource sharedResource() throws Exception {
        assertEquals(1, SharedResource.getDao().queryForAll().size());
        return SharedResource.getDao().queryForAll().get(0);
    }
}
