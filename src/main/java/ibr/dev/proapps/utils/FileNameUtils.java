/*
 * Turns arbitrary titles into file-name-safe text and builds timestamped file names.
 */
package ibr.dev.proapps.utils;

import java.util.regex.Pattern;

public final class FileNameUtils {

    /**
     * Each run of newlines, carriage returns, reserved path characters, commas, parentheses,
     * percent signs or apostrophes becomes a single space.
     */
    private static final String CHARSET_MOST_SPECIAL = "[\\n\\r|?*<\":\\\\>/,()%']+";

    private FileNameUtils() {
    }

    public static  String createFilename(String title) {
        return createFilename(title, Pattern.compile(CHARSET_MOST_SPECIAL));
    }

    /**
     * improveFileName also blanks '#'. Trimming happens before the 127-character cut, so the
     * result can still end in a space.
     */
    private static String createFilename(String title, Pattern p) {
        String tmpTitle = title.replaceAll(p.pattern()," ");                    // replace not allowed characters
        tmpTitle = improveFileName(tmpTitle).trim().replaceAll(" +"," "); // trim the title and collapse repeated spaces into one
        return tmpTitle.length() > 127 ? tmpTitle.substring(0,127) : tmpTitle;  // limit filename length
    }

    public static String improveFileName(String fileName)  {

        return fileName.replaceAll("[\\\\><\"|*?'%:#/]", " ");
    }

    public static String fileName(String format) {

        // Produces an eight-digit date, an underscore, nine time digits, a dot and format. For
        // format "mp4" the name ends in ".mp4".
        return DateUtils.dateNow(DateUtils.FORMAT_STRING_1.concat("_HHmmssSSS")).concat(".").concat(format);
    }
}
