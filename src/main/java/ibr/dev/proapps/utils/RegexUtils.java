/*
 * Regex helpers that pull ids and links out of pasted share text and clean up strings shown to the
 * user. Each method compiles its pattern per call and applies find() once, except extractUrls,
 * which collects every match. Misses return different things: "" from regexMulti and fixInstaUrl,
 * null from instaId and tweetId, and the input itself from fixUrl and getImageUrl.
 */
package ibr.dev.proapps.utils;

import ibr.dev.proapps.AppShell;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtils {

    private RegexUtils() {}

    private static final String URL_REGEX = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?+-=\\\\.&]*)";
    private static final String IMAGE_URL_REGEX = "https?:/(?:/[^/]+)+\\.(?:jpg|gif|png|webp|jpeg)";
    private static final String INSTA_ID_REGEX = "(?:https?://www\\.)?instagram\\.com\\S*?/(?:p|reel)/([\\w\\-_.]+)/?";
    private static final String INSTA_REGEX = "^(https?)?(://)?(www.)?(instagram.com)/stories/([\\w\\-_.]+)/(\\d+)";
    private static final String TWITTER_MEDIA_ID = "(?:https?://pbs\\.)?twimg\\.com/media/(\\w{15})/?";
    private static final String TWEET_ID_REGEX = "/status/(\\d{19})";

    /**
     * The regex must have at least one capture group, since group(1) of the first match is
     * returned; with no match the result is "".
     */
    public static String regexMulti(final String regText, final String regex) {
        final Matcher matcher = Pattern.compile(regex, Pattern.MULTILINE).matcher(regText);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Tags become spaces, nbsp and amp entities become spaces, runs of whitespace collapse to one
     * space, and single and double quotes are dropped.
     */
    public static String removeHtml(final String text) {
        return text.replaceAll("<(.*?)>", " ")
                .replaceAll("<(.*?)\n", " ")
                .replaceFirst("(.*?)>", " ")
                .replaceAll("&nbsp;", " ")
                .replaceAll("&amp;", " ")
                .trim().replaceAll("\\s+", " ").trim()
                .replaceAll("\n", "").trim()
                .replaceAll("'", "").trim()
                .replaceAll("\"", "");
    }

    /**
     * Example: "Fix crash (#42), tidy" loses "#42", then the comma, then both parentheses, giving
     * "Fix crash  tidy".
     */
    public static String cleanChangeLog(final String cl) {
        return cl.replaceAll("(#(\\d+))", "")
                .replaceAll(",", "")
                .replaceAll("\\(", "")
                .replaceAll("\\)", "");
    }


    public static String instaId(final String url) {
        final Pattern pattern = Pattern.compile(INSTA_ID_REGEX);
        final Matcher matcher = pattern.matcher(url);
        return (matcher.find()) ? matcher.group(1) : null;
    }

    public static String tweetId(final String url) {
        final Pattern pattern = Pattern.compile(TWEET_ID_REGEX);
        final Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Only the branch whose type matches calls find(); group 5 is the story user name and group 6
     * the numeric media id, and an unknown type or a miss returns "".
     */
    public static String fixInstaUrl(final String raw_url, final String type) {
        final Matcher matcher = Pattern.compile(INSTA_REGEX).matcher(raw_url);
        if (type.equals("url") && matcher.find()) return matcher.group();
        else if (type.equals("user") && matcher.find()) return matcher.group(5);
        else if (type.equals("media_id") && matcher.find()) return matcher.group(6);
        else return "";
    }

    /**
     * Example: "/data/a/b/no_backup/c/usr/bin" becomes "usr/bin".
     */
    public static String removePath(final String path) {
        return path.replaceAll("/data/(.*?)/no_backup/(.*?)/usr", "usr");
    }

    /**
     * Tried in order, and the first pattern that finds a match supplies group 1; the last pattern
     * is anchored and can match an empty string, so it acts as the fallback.
     */
    private static final String[] videoIdRegex = {"(?:w|vi?)/([^/?]*)",
                                                  "(?:shorts|vi?)/([^/?]*)",
                                                  "\\?vi?=([^&]*)",
                                                  "watch\\?.*v=([^&]*)",
                                                  "(?:embed|vi?)/([^/?]*)",
                                                  "^([A-Za-z0-9\\-\\_]*)"};

    public static String youtubeId(String url) {
        String result = null;
        url = youTubeLinkWithoutProtocolAndDomain(url);
        for (String regex : videoIdRegex) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(url);

            if (matcher.find()) {
                result = matcher.group(1);
                break;
            }
        }

        return result;
    }

    private static final String youTubeUrlRegEx = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
    private static String youTubeLinkWithoutProtocolAndDomain(String url) {
        Pattern pattern = Pattern.compile(youTubeUrlRegEx);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return url.replace(matcher.group(), "");
        }

        return url;
    }

    static List<String> extractUrls(final String input) {
        final List<String> result = new ArrayList<>();
        final Matcher m = Pattern.compile(URL_REGEX, Pattern.CASE_INSENSITIVE).matcher(input);
        while (m.find()) result.add(input.substring(m.start(0), m.end(0)));
        return result;
    }

    public static String fixUrl(final String url) {
        final Iterator<String> iterator = extractUrls(url).iterator();
        return iterator.hasNext() ? iterator.next() : url;
    }

    public static String getImageUrl(final String url) {
        final Matcher matcher = Pattern.compile(IMAGE_URL_REGEX).matcher(url);
        return matcher.find() ? matcher.group() : url;
    }

    public static String getTwitterMediaId(final String url) {
        final Matcher matcher = Pattern.compile(TWITTER_MEDIA_ID).matcher(url);
        // With no 15-character media id present, the result comes from StringUtils.getSaltString()
        // instead.
        return matcher.find() ? matcher.group(1) : StringUtils.getSaltString();
    }
    
    public static String getNativeDir() {
        // The lookup file name is appended only so the path ends in "/lib..."; for
        // ".../lib/arm64/libName.so" the lazy group stops at the next "/lib" and returns "arm64".
        return regexMulti(new File(AppShell.getContext().getApplicationInfo().nativeLibraryDir, "libName.so").getAbsolutePath(), "/lib/(.*?)/lib");
    }
    
    /**
     * Example: "[download]  42.5% of 10MiB" parses to 42.5, and "[#1 1MiB/2MiB(50%)]" falls
     * through to the parenthesised form, giving 50. Anything else returns -1.
     */
    public static float getProgress(final String line) {
        final String percentage = regexMulti(line, "\\[download\\](.*?)%");
        final String percentageP = regexMulti(line, "\\((.*?)%\\)");
        if (!StringUtils.isNullOrEmpty(percentage))
            return Float.parseFloat(percentage);
        else if (line.startsWith("[#") && !StringUtils.isNullOrEmpty(percentageP))
            return Float.parseFloat(percentageP);
        else
            return -1F;
    }
}
