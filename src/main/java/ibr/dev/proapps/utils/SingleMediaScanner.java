/*
 * Scans one file path into the media store. The constructor opens a MediaScannerConnection, the
 * connected callback scans the file with a MIME type derived from its URI, and the completion
 * callback disconnects.
 */
package ibr.dev.proapps.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private final MediaScannerConnection mediaScannerConnection;
	private final String mFile;
	private final Context mContext;

	public SingleMediaScanner(Context context, String file) {
		this.mFile = file;
		this.mContext = context;
		mediaScannerConnection = new MediaScannerConnection(
				context, this);
		mediaScannerConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mediaScannerConnection.scanFile(mFile, FileTypeUtils.mimeType(mContext, FileUtil.fileToUri(mContext, mFile)));
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mediaScannerConnection.disconnect();
	}

}
