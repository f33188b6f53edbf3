/*
 * Breaks the served Fixed Layout article before launch by changing one overlay's type to an
 * unknown one, opens it, then checks the server log and the article's database row. After several
 * seconds of looper time and real time, the log must name ArticleParseError exactly once. The
 * row's download flags must have neither the pre-downloaded assets bit nor the article and
 * overlays XML bit set.
 */
package com.adobe.ayv.jobs;

import android.os.Looper;
import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.model.Article;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 6, its error path: an opened article whose Article.xml fails to parse (an overlay of an
 * unknown type) is reported once and not recorded as downloaded, so it is not taken as on disk. */
@RunWith(RobolectricTestRunner.class)
public class ParseErrorJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void articleThatFailsToParseIsNotDownloaded() throws Exception {
        // The edit is made before StartApp.launch, so the app only ever fetches the broken XML.
        Path xml = server.getRoot().toPath().resolve("articles/fixed/Article.xml");
        Files.write(xml, new String(Files.readAllBytes(xml), StandardCharsets.UTF_8)
                .replace("type=\"image\" id=\"photo\"", "type=\"sparkle\" id=\"photo\"").getBytes(StandardCharsets.UTF_8));
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> FixedLayoutJobTest.card(root, "Fixed Layout") != null);
        FixedLayoutJobTest.card(root, "Fixed Layout").performClick();

        // A failed download is not tried again while the article stays on screen: one report.
        File log = new File(server.getRoot(), "logging.jsonl");
        ContentServer.waitFor(() -> log.exists());
        // Twenty rounds of 200 ms looper time and a 100 ms sleep give the main thread and
        // background work time to report again, if they were going to.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        // split with limit -1 keeps trailing empty strings, so one occurrence gives two parts, and
        // two reports would give three.
        assertEquals(2, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("ArticleParseError", -1).length);
        int downloaded = Article.DownloadPart.PRE_DOWNLOADED_ASSETS.mask | Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML.mask;
        // The raw query returns the column as a string. Parsing it and masking with both bits
        // checks both parts at once.
        String flags = Article.getDao().queryRaw("SELECT downloadFlags FROM article WHERE name = ?", "fixed").getFirstResult()[0];
        assertEquals(0, Integer.parseInt(flags) & downloaded);
    }
}
