package com.melmeza.function.video;

/**
 * The app's background-task base: the platform AsyncTask (doInBackground on a worker thread,
 * onPostExecute on the main thread).
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
