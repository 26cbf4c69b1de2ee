/*
 * Loads one hymn's HTML off the UI thread for a HymnReaderCallback. The callback is told on the UI
 * thread when loading starts, and later receives the text. Any exception during reading is logged
 * and replaced by a short error page, so a task that finishes always delivers a string. A
 * cancelled task delivers nothing, because AsyncTask skips onPostExecute after cancel.
 */
package rw.mobit.gushimisha_agakiza.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import rw.mobit.gushimisha_agakiza.callback.HymnReaderCallback;
import rw.mobit.gushimisha_agakiza.util.GushimishaUtil;

public class HymnReader extends AsyncTask<Void, Void, String> {
    private Context context;
    private HymnReaderCallback hymnReaderCallback;
    private int hymnNumber;

    public HymnReader(Context context, int hymnNumber, HymnReaderCallback hymnReaderCallback) {
        this.context = context;
        this.hymnNumber = hymnNumber;
        this.hymnReaderCallback = hymnReaderCallback;
    }

    @Override
    protected void onPreExecute() {
        hymnReaderCallback.onHandlingHymnStarted();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String hymnContent;
        try {
            hymnContent = GushimishaUtil.readAssetFile(context, hymnNumber);
        } catch (Exception e) {
            Log.d(getClass().getName(), "Error ", e);
            hymnContent = "<html><body><center><h1>Error</h1></center></body></html>";
        }
        return hymnContent;
    }

    @Override
    protected void onPostExecute(String results) {
        hymnReaderCallback.onHymnRead(results);
        super.onPostExecute(results);
    }

}
