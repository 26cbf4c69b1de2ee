/*
 * Checks the rules beneath the screens directly: SearchEngine runs on a bare FragmentActivity and
 * reports to a recording callback, HymnAdapter filters a hand-built SparseArray, and
 * GushimishaUtil looks up raw tracks and asset pages. Each search hit is a Bundle holding the
 * label "hymn", the page index "sequence" and the "matched" lines. The division passed to execute
 * picks which book is scanned.
 */
package rw.mobit.gushimisha_agakiza;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import rw.mobit.gushimisha_agakiza.adapter.HymnAdapter;
import rw.mobit.gushimisha_agakiza.callback.SearchCallback;
import rw.mobit.gushimisha_agakiza.task.SearchEngine;
import rw.mobit.gushimisha_agakiza.util.GushimishaUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the hymn screens rest on: search ranges and marking, filter keys, asset and raw names. */
@RunWith(RobolectricTestRunner.class)
public class HymnRulesTest {

    /** Collects what a SearchEngine reports. */
    private static class Report implements SearchCallback {
        final List<Bundle> hits = new ArrayList<>();
        /**
         * Only the last reported value is kept, so after a full scan it equals the number of pages
         * scanned.
         */
        int progress;
        boolean finished;

        public void onFinishSearching() {
            finished = true;
        }

        public void onStartSearching(int max) {
        }

        public void onSearchProgress(int progress) {
            this.progress = progress;
        }

        public void onSearchMatching(Bundle bundle) {
            hits.add(bundle);
        }

        public void onSearchCanceled() {
        }
    }

    private static Report search(String word, int division) throws Exception {
        Report report = new Report();
        SearchEngine engine = new SearchEngine(Robolectric.buildActivity(FragmentActivity.class).create().get(), report);
        engine.setKeyWord(word);
        engine.execute(division);
        // execute starts the scan as an AsyncTask, so the test polls until onFinishSearching sets
        // the flag.
        Phone.await(() -> report.finished);
        return report;
    }

    @Test
    public void searchScansOneBookAndLabelsHitsWithinIt() throws Exception {
        // The key word is padded with spaces and still matches three pages of the first book.
        Report gushimisha = search(" the ", MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER);
        assertEquals(437, gushimisha.progress);
        assertEquals(3, gushimisha.hits.size());
        assertEquals("3.", gushimisha.hits.get(2).getString("hymn"));
        // sequence is the zero-based page index, so hymn "3." sits at sequence 2.
        assertEquals(2, gushimisha.hits.get(2).getInt("sequence"));

        Report agakiza = search("the", MainActivity.AGAKIZA_HYMN_MAX_NUMBER);
        assertEquals(110, agakiza.progress);
        assertEquals(3, agakiza.hits.size());
        assertEquals("1.", agakiza.hits.get(0).getString("hymn"));
        // Second-book pages follow the first book's 437, so sequence is 437 + hymn - 1: hymn 1 is
        // 437 and hymn 3 is 439.
        assertEquals(437, agakiza.hits.get(0).getInt("sequence"));
        assertEquals("3.", agakiza.hits.get(2).getString("hymn"));
        assertEquals(439, agakiza.hits.get(2).getInt("sequence"));
    }

    @Test
    public void searchBoldsTheFilesCasingAndSkipsHeadings() throws Exception {
        Report light = search("LIGHT", MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER);
        // Each matching line is kept as its table row followed by <br/>, with the file's own
        // casing inside the bold tags.
        assertEquals("<tr><td><b>Light</b> comes over the hill</td></tr><br/>"
                + "<tr><td><b>Light</b> fills every open door</td></tr><br/>", light.hits.get(0).getString("matched"));

        // "Morning" heads p001 (<title> and <th>) and ends a line of p003.
        Report morning = search("morning", MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER);
        assertEquals(1, morning.hits.size());
        assertEquals("3.", morning.hits.get(0).getString("hymn"));
        assertEquals("<tr><td>Sleep now until the <b>morning</b></td></tr><br/>", morning.hits.get(0).getString("matched"));
    }

    @Test
    public void filterKeepsTheOriginalKeys() throws Exception {
        // The keys are not consecutive, so the test can tell item ids from positions.
        SparseArray<String> hymns = new SparseArray<>();
        hymns.put(4, "Alpha");
        hymns.put(9, "Beta");
        hymns.put(12, "alphabet");
        HymnAdapter adapter = new HymnAdapter(hymns, null);
        // Matching ignores case and looks for the text anywhere in the name, so "alphabet" passes
        // alongside "Alpha".
        adapter.getFilter().filter("ALPHA");
        Phone.await(() -> adapter.getItemCount() == 2);
        // getItemId returns the SparseArray key of the surviving entry, not its position.
        assertEquals(4, adapter.getItemId(0));
        assertEquals(12, adapter.getItemId(1));
        assertEquals("alphabet", adapter.getItem(1));
        adapter.getFilter().filter("");
        Phone.await(() -> adapter.getItemCount() == 3);
        // An empty filter restores every entry, and "Beta" is back at position 1 with key 9.
        assertEquals(9, adapter.getItemId(1));
    }

    @Test
    public void rawTracksAreNamedAfterTheirPage() {
        // Page 1 maps each raw resource id to the track name that follows the page number,
        // including the leading space.
        SparseArray<String> tracks = GushimishaUtil.readRawFile(1);
        assertEquals(2, tracks.size());
        assertEquals(" a", tracks.get(R.raw.p001_a));
        assertEquals(" b", tracks.get(R.raw.p001_b));
        assertEquals(0, GushimishaUtil.readRawFile(2).size());
        // The string form takes the page and track and returns the resource id, or 0 when no such
        // track exists.
        assertEquals(R.raw.p001_b, GushimishaUtil.readRawFile("001 b"));
        assertEquals(0, GushimishaUtil.readRawFile("002 a"));
    }

    @Test
    public void assetPagesAreReadByNumber() throws Exception {
        // Page 438 is read as text with its line breaks kept.
        String page = GushimishaUtil.readAssetFile(RuntimeEnvironment.getApplication(), 438);
        assertTrue(page.startsWith("<html>\n"));
        assertTrue(page.contains("<title>Open Hands</title>\n"));
        try {
            GushimishaUtil.readAssetFile(RuntimeEnvironment.getApplication(), 11);
            fail("p011.html does not ship");
        } catch (FileNotFoundException expected) {
        }
    }
}
