/*
 * Checks two pure text parsers in RegexUtils: pulling a video id out of several URL shapes, and
 * reading a download percentage from two kinds of downloader output line.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;

import ibr.dev.proapps.utils.RegexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void everyFormOfAYouTubeLinkGivesTheSameWork() {
        for (String url : new String[]{"https://youtu.be/StandInClip", "https://www.youtube.com/watch?v=StandInClip&t=5",
                "https://m.youtube.com/shorts/StandInClip", "https://youtube.com/embed/StandInClip?start=1"}) {
            // The URL is passed as the failure message so that a failing form names itself; the
            // host, the path form and any trailing query must all be ignored.
            assertEquals(url, "StandInClip", RegexUtils.youtubeId(url));
        }
    }

    @Test
    public void progressIsReadFromBothDownloaderLines() {
        assertEquals(42.5f, RegexUtils.getProgress("[download]  42.5% of 7.50KiB at 1.00MiB/s ETA 00:00"), 0f);
        // The bracketed segmented-download line carries its percentage in parentheses after the
        // byte counts. A line with no percentage at all gives -1.
        assertEquals(25f, RegexUtils.getProgress("[#1a2b3c 1.2MiB/4.8MiB(25%) CN:1 DL:1.0MiB]"), 0f);
        assertEquals(-1f, RegexUtils.getProgress("[info] StandInClip: Downloading 1 format(s): 140"), 0f);
    }
}
