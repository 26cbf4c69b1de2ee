/*
 * Scans a range of hymn HTML asset files off the UI thread for a keyword and reports to a
 * SearchCallback. doInBackground publishes an Integer count after every file and a Bundle for each
 * file with matching lines, and onProgressUpdate dispatches on the value's type on the UI thread.
 * setKeyWord must be called before execute, because the keyword is read for every line.
 */
package rw.mobit.gushimisha_agakiza.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import rw.mobit.gushimisha_agakiza.MainActivity;
import rw.mobit.gushimisha_agakiza.callback.SearchCallback;

public class SearchEngine extends AsyncTask<Integer, Object, Void> {


    private Context context;


    private String keyWord;
    private SearchCallback searchCallback;

    public SearchEngine(FragmentActivity fragmentActivity, SearchCallback searchCallback) {
        this.context = fragmentActivity;
        this.searchCallback = searchCallback;
    }

    @Override
    protected void onPostExecute(Void result) {
        searchCallback.onFinishSearching();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        searchCallback.onStartSearching(350);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (values[0] instanceof Bundle) {
            searchCallback.onSearchMatching((Bundle) values[0]);
        } else if (values[0] instanceof Integer) {
            searchCallback.onSearchProgress((Integer) values[0]);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected Void doInBackground(Integer... argument) {
        Integer hymn_division = argument[0];
        Integer hymn_max_number;
        Integer hymn_min_number;
        // Any division argument other than GUSHIMISHA_HYMN_MAX_NUMBER selects files 438 to 547;
        // that exact value selects 1 to GUSHIMISHA_HYMN_MAX_NUMBER.
        if (hymn_division != MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER) {
            hymn_min_number = 438;
        } else {
            hymn_min_number = 1;
        }

        if (hymn_min_number > 1) {
            hymn_max_number = 547;
        } else {
            hymn_max_number = MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER;
        }

        int counter = 0;
        for (int i = hymn_min_number; i <= hymn_max_number; i++) {
            try {
                Bundle bundle = new Bundle();
                // The name is p plus the number zero-padded to three digits: 7 gives p007.html.
                String fileName = "p" + String.format(Locale.getDefault(), "%03d", i) + ".html";
                InputStream inputStream = context.getResources().getAssets().open(fileName);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8000);
                StringBuilder stringBuilder = new StringBuilder(5 * 1024);
                String line;

                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        String lineTrim = line.trim();
                        String lineTrimLow = lineTrim.toLowerCase();
                        String keyWordTrimLow = getKeyWord().trim().toLowerCase();

                        // The test is case-insensitive, and lines holding table headers or the
                        // title tag are skipped.
                        if (lineTrimLow.contains(keyWordTrimLow) && !lineTrimLow.contains("<th") && !lineTrimLow.contains("<title")) {

                            int startIndex = lineTrimLow.indexOf(keyWordTrimLow);
                            // The hit is cut from the original line, so its case is kept, and
                            // replace then bolds every exact-case copy. For the keyword "love" and
                            // the line "Love is love", the hit is at 0, replace is "Love", and the
                            // result is "<b>Love</b> is love<br/>".
                            String replace = lineTrim.substring(startIndex, keyWordTrimLow.length() + startIndex);
                            String replacedLine = lineTrim.replace(replace, "<b>" + replace + "</b>") + "<br/>";
                            stringBuilder.append(replacedLine);
                        }
                    }
                } finally {
                    bufferedReader.close();
                }

                // Only files with a matching line produce a Bundle. Sequence is i - 1, and the
                // label subtracts GUSHIMISHA_HYMN_MAX_NUMBER from numbers above it, so file 5
                // gives sequence 4 and the label "5.".
                if (stringBuilder.length() > 0) {
                    bundle.putInt("sequence", i - 1);
                    bundle.putString("matched", stringBuilder.toString());
                    bundle.putString("hymn", String.format(Locale.getDefault(), "%d.", i > MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER ? i - MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER : i));
                    publishProgress(bundle);
                }

            } catch (Exception ex) {
                Log.d(getClass().getName(), "Exception", ex);
            }
            // Counted for every file, including ones that failed and were only logged, so the last
            // value equals the size of the range.
            publishProgress(++counter);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        searchCallback.onSearchCanceled();
    }

    public void setContext(FragmentActivity context) {
        this.context = context;
    }

    private String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
