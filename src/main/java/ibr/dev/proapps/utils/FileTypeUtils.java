/*
 * Classifies files by name suffix or extension, and resolves a MIME type for a Uri. Every check is
 * a plain, case-sensitive string comparison, so "photo.PNG" fails isImage and extSupported("JPG")
 * returns false. The suffix checks take whole paths, while extSupported expects a bare extension
 * with no dot.
 */
package ibr.dev.proapps.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Objects;

public final class FileTypeUtils {

  private FileTypeUtils() {}

  public static boolean isImage(String path) {
    return path.endsWith(".png")
      || path.endsWith(".jpg")
      || path.endsWith(".jpeg")
      || path.endsWith(".webp")
      || path.endsWith(".heic");
  }

  public static boolean isAudio(String path) {
    return path.endsWith(".mp3")
      || path.endsWith(".wav")
      || path.endsWith(".flac")
      || path.endsWith(".opus")
      || path.endsWith(".m4a")
      || path.endsWith(".ogg");
  }

  public static boolean isVideo(String path) {
    return path.endsWith(".mp4")
      || path.endsWith(".mpeg")
      || path.endsWith(".avi")
      || path.endsWith(".rmvb")
      || path.endsWith(".flv")
      || path.endsWith(".mkv");
  }

  /**
   * Multi-part suffixes work because endsWith compares the whole tail, so "pkg.tar.xz" matches but
   * "pkg.tar.gz" does not.
   */
  public static boolean isArchive(String path) {
    return path.endsWith(".zip")
      || path.endsWith(".rar")
      || path.endsWith(".deb")
      || path.endsWith(".whl")
      || path.endsWith(".tar.xz");
  }

  public static boolean extSupported(String ext) {
    return ext.equals("mp3")
      || ext.equals("m4a")
      || ext.equals("flac")
      || ext.equals("zip")
      || ext.equals("rar")
      || ext.equals("mp4")
      || ext.equals("apk")
      || ext.equals("wav")
      || ext.equals("aac")
      || ext.equals("mkv")
      || ext.equals("jpg")
      || ext.equals("png")
      || ext.equals("gif")
      || ext.equals("jpeg")
      || ext.equals("opus")
      || ext.equals("jar")
      || ext.equals("jad")
      || ext.equals("exe")
      || ext.equals("avi")
      || ext.equals("flv")
      || ext.equals("mov")
      || ext.equals("3gp")
      || ext.equals("json")
      || ext.equals("bmp")
      || ext.equals("txt")
      || ext.equals("pdf")
      || ext.equals("doc")
      || ext.equals("webm")
      || ext.equals("webp")
      || ext.equals("ogg")
      || ext.equals("so");
  }

  /**
   * Content Uris ask the ContentResolver for the type. Other schemes, such as file, are resolved
   * from the extension in the Uri string, lowercased first so that "clip.MP4" still maps to a
   * video type. Either branch can return null when the type is unknown.
   */
  public static String mimeType(Context context, Uri uri) {

    if (Objects.equals(uri.getScheme(), "content")) {
      return context.getContentResolver().getType(uri);
    } else {
      String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
  }
}
