package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ibr.dev.proapps.utils.RegexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void siteChecksLookWhereTheirCodeSays() {
        assertTrue(Utils.isYouTube("https://youtu.be/StandInClip"));
        assertFalse(Utils.isYouTube("https://music.youtube.com/watch?v=StandInClip"));
        assertTrue(Utils.isReelOrTV("https://www.instagram.com/reel/Cabc123/"));
        assertFalse(Utils.isReelOrTV("https://media.example/reel/clip.mp4"));
        assertTrue(Utils.isReelOrTV("https://media.example/tv/clip.mp4"));
        assertTrue(Utils.isChanelOrPlaylist("https://www.youtube.com/channel/UC123"));
        assertFalse(Utils.isChanelOrPlaylist("https://media.example/channel/UC123"));
        assertTrue(Utils.isChanelOrPlaylist("https://media.example/c/name"));
        assertTrue(Utils.isTwitter("https://mobile.twitter.com/user/status/1"));
        assertFalse(Utils.isTwitter("https://box.com/x"));
        assertTrue(Utils.isPinterest("https://pin.it/abcd"));
        assertFalse(Utils.isGoogleImages("https://www.google.com/imgres?imgurl=x"));
    }

    @Test
    public void everyFormOfAYouTubeLinkGivesTheSameWork() {
        for (String url : new String[]{"https://youtu.be/StandInClip", "https://www.youtube.com/watch?v=StandInClip&t=5",
                "https://m.youtube.com/shorts/StandInClip", "https://youtube.com/embed/StandInClip?start=1"}) {
            assertEquals(url, "StandInClip", RegexUtils.youtubeId(url));
        }
    }

    @Test
    public void sharedTextGivesItsFirstLink() {
        assertEquals("https://youtu.be/StandInClip", RegexUtils.fixUrl("انظر https://youtu.be/StandInClip و https://pin.it/abcd"));
        assertEquals("نص بلا رابط", RegexUtils.fixUrl("نص بلا رابط"));
    }

    @Test
    public void progressIsReadFromBothDownloaderLines() {
        assertEquals(42.5f, RegexUtils.getProgress("[download]  42.5% of 7.50KiB at 1.00MiB/s ETA 00:00"), 0f);
        assertEquals(25f, RegexUtils.getProgress("[#1a2b3c 1.2MiB/4.8MiB(25%) CN:1 DL:1.0MiB]"), 0f);
        assertEquals(-1f, RegexUtils.getProgress("[info] StandInClip: Downloading 1 format(s): 140"), 0f);
    }
}
