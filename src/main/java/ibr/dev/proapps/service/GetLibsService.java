package ibr.dev.proapps.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;

import ibr.dev.proapps.utils.GetLibsTask;
import ibr.dev.proapps.utils.ProgressListener;

/**
 * Bound service behind GetLibs. The screen binds, registers its listener and hands over the URLs;
 * a GetLibsTask then fetches them one after another and reports through that listener.
 */
public class GetLibsService extends Service {

    private final DownLoadBinder mBinder = new DownLoadBinder();
    private ProgressListener mProgressListener;
    private GetLibsTask mGetLibsTask;

    public class DownLoadBinder extends Binder {
        public GetLibsService getService() {
            return GetLibsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must be called before startDownLoad, which hands this listener to the task.
     */
    public void registerProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    public void startDownLoad(@NonNull String[] urls) {
        mGetLibsTask = new GetLibsTask(this, urls, mProgressListener);
        mGetLibsTask.start();
    }

    /**
     * Interrupts the running task; it stops before the next write, so the partial file is never
     * recorded as complete.
     */
    public void cancel() {
        if (mGetLibsTask != null) {
            mGetLibsTask.interrupt();
        }
    }
}
