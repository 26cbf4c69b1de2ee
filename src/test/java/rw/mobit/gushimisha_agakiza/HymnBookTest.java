/*
 * Drives the hymn grid, the details pager with its audio controller, and the search screen through
 * Robolectric, checking what each screen shows after user actions. Each test builds fresh
 * activities through the main(), details() and search() helpers. Asynchronous work such as grid
 * filtering, page loading and search tasks is waited out with Phone.await, which idles the main
 * looper and polls its condition every 20 ms for up to 15 s. Phone.holdTasks lets a test queue
 * AsyncTasks and run them after later user actions, which fixes the order of events.
 */
package rw.mobit.gushimisha_agakiza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.gushimisha_agakiza.view.MediaControllerView;
import rw.mobit.mobitpageindicator.NumericPageIndicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hymn screens, driven as a user would, on the placeholder pages and tracks. */
@RunWith(RobolectricTestRunner.class)
public class HymnBookTest {

    /**
     * Runs before every test. Each player reports a 2000 ms duration with no preparation delay, so
     * the seek bar maximum read back in the audio test is 2000.
     */
    @Before
    public void registerTracks() {
        // Host setup: Robolectric's MediaPlayer plays any data source it has media info for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void gridListsEachBook() {
        MainActivity main = main();
        RecyclerView grid = main.findViewById(R.id.activity_main_recyclerView);
        // Labels count from 1, so the last of the 437 positions, 436, reads "437".
        assertEquals(Arrays.asList("1", "437"), Arrays.asList(label(grid, 0), label(grid, 436)));
        assertEquals(437, grid.getAdapter().getItemCount());
        // Tab 1 swaps the grid to the second book, whose labels start again at 1 instead of
        // continuing from 438.
        selectTab(main, 1);
        assertEquals(110, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList("1", "110"), Arrays.asList(label(grid, 0), label(grid, 109)));
    }

    @Test
    public void typingFiltersTheGrid() throws Exception {
        MainActivity main = main();
        RecyclerView grid = main.findViewById(R.id.activity_main_recyclerView);
        // "43" occurs in 43, 143, 243, 343 and 430 to 437, which makes 12 labels, and ascending
        // order puts "143" at position 1.
        searchView(main).setQuery("43", false);
        // Filtering finishes off the main thread, so the count is polled rather than read at once.
        Phone.await(() -> grid.getAdapter().getItemCount() == 12);
        assertEquals("143", label(grid, 1));
        searchView(main).setQuery("", false);
        Phone.await(() -> grid.getAdapter().getItemCount() == 437);
    }

    @Test
    public void tappingAHymnOpensItsPage() throws Exception {
        MainActivity main = main();
        selectTab(main, 1);
        RecyclerView grid = main.findViewById(R.id.activity_main_recyclerView);
        // Row 1 is hymn 2 of the second book; the details screen is expected to open on pager
        // position 1 under the second tab's title.
        Phone.row(grid, 1).performClick();
        DetailsActivity details = Phone.open(DetailsActivity.class);
        assertEquals(main.getString(R.string.tab2_label), details.getSupportActionBar().getTitle());
        assertEquals(1, details.<ViewPager>findViewById(R.id.activity_details_viewPager).getCurrentItem());
        // The WebView is handed its HTML asynchronously, so the page text is polled until the
        // hymn's heading appears.
        Phone.await(() -> page(details, 1).contains("<th>Small Lamp"));

        // A details screen opened at sequence 10 is expected to load the error HTML instead of a
        // hymn.
        DetailsActivity missing = details(10);
        Phone.await(() -> page(missing, 10).contains("<h1>Error</h1>"));
    }

    @Test
    public void pagingShowsThePageAndLoadsItsTracks() {
        DetailsActivity details = details(0);
        NumericPageIndicator indicator = details.findViewById(R.id.activity_details_numericPageIndicator);
        ViewPager pager = details.findViewById(R.id.activity_details_viewPager);
        assertEquals("1/437", indicator.getText().toString());
        // The indicator reads position plus one over the book size. The first page has audio
        // tracks, so the controller is shown in the action bar.
        assertTrue(controllerShown(details));
        pager.setCurrentItem(1);
        assertEquals("2/437", indicator.getText().toString());
        // Page 2 has no tracks, so the controller is hidden once the pager moves there.
        assertFalse(controllerShown(details));
        // Paging writes the new position back into the activity's intent as "sequence".
        assertEquals(1, details.getIntent().getIntExtra("sequence", -1));
        pager.setCurrentItem(0);
        assertTrue(controllerShown(details));
    }

    @Test
    public void audioControllerPlaysAndIsReleased() throws Exception {
        ActivityController<DetailsActivity> screen = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("sequence", 0)).setup();
        // The controller is the action bar's custom view, which is why controllerShown tests the
        // DISPLAY_SHOW_CUSTOM bit.
        MediaControllerView controller = (MediaControllerView) screen.get().getSupportActionBar().getCustomView();
        CheckBox play = controller.findViewById(R.id.media_controller_view_play);
        TextView track = controller.findViewById(R.id.media_controller_view_track);
        SeekBar seekBar = controller.findViewById(R.id.media_controller_view_seekBar);
        MediaPlayer first = player(controller);
        assertEquals("a", track.getText().toString());
        assertEquals(View.VISIBLE, track.getVisibility());
        assertEquals(2000, seekBar.getMax());

        play.performClick();
        assertTrue(first.isPlaying());
        play.performClick();
        assertFalse(first.isPlaying());
        play.performClick();
        seekBar.setProgress(500);
        // The seek is triggered the way a lifted finger would trigger it, and the position is
        // polled because the player applies it asynchronously.
        controller.onStopTrackingTouch(seekBar);
        Phone.await(() -> first.getCurrentPosition() == 500);
        // Stop must pause the player, uncheck play and rewind to 0, so the next play starts from
        // the beginning.
        controller.findViewById(R.id.media_control_stop).performClick();
        assertFalse(first.isPlaying());
        assertFalse(play.isChecked());
        Phone.await(() -> first.getCurrentPosition() == 0);

        CheckBox mute = controller.findViewById(R.id.media_controller_view_mute);
        // Mute acts on the system music stream, not on the player alone, so the check reads
        // AudioManager.
        AudioManager audio = (AudioManager) controller.getContext().getSystemService(Context.AUDIO_SERVICE);
        mute.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        track.performClick();
        // Tapping the track name opens a popup list of page 1's two tracks.
        ListView picker = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, picker.getAdapter().getCount());
        picker.performItemClick(null, 1, 0);
        assertEquals("b", track.getText().toString());
        MediaPlayer second = player(controller);
        // Choosing another track builds a new player, and the old one must have been released
        // (state END) rather than left holding its media.
        assertNotSame(first, second);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Tearing the screen down must also release the current player.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void searchScansTheSelectedBookAndOpensAHit() throws Exception {
        MainActivity main = main();
        SearchActivity gushimisha = search(main, "light");
        // Hits are labelled with the hymn number within the searched book plus a dot.
        assertEquals(Arrays.asList("1."), hitLabels(gushimisha));

        selectTab(main, 1);
        // The search word is matched without regard to case.
        SearchActivity agakiza = search(main, "LIGHT");
        assertEquals(Arrays.asList("2."), hitLabels(agakiza));
        View hit = Phone.row(agakiza.findViewById(R.id.activity_search_recyclerView), 0);
        Spanned text = (Spanned) ((TextView) hit.findViewById(R.id.search_view_hymn)).getText();
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        // The bolded span holds the text as it appears in the hymn, "light", not the typed
        // "LIGHT".
        assertEquals("light", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());

        hit.performClick();
        DetailsActivity details = Phone.open(DetailsActivity.class);
        assertEquals(main.getString(R.string.tab2_label), details.getSupportActionBar().getTitle());
        // Hit "2." in the second book opens pager position 1 under the second tab's title.
        assertEquals(1, details.<ViewPager>findViewById(R.id.activity_details_viewPager).getCurrentItem());
    }

    @Test
    public void newQueryRestartsTheSearch() throws Exception {
        SearchActivity search = search(main(), "light");
        // Submitting inside the search screen reruns the search there. The wait ends once the
        // header is hidden and the earlier "1." hit is gone.
        searchView(search).setQuery("river", true);
        Phone.await(() -> search.findViewById(R.id.activity_search_header).getVisibility() == View.GONE
                && !hitLabels(search).contains("1."));
        assertEquals(Arrays.asList("2."), hitLabels(search));

        // A query submitted while the last search still runs replaces its hits.
        List<Runnable> held = Phone.holdTasks();
        searchView(search).setQuery("light", true);
        searchView(search).setQuery("river", true);
        // Both held searches run only now. The later "river" query must be the one whose hits
        // remain, and the screen must stay open.
        held.forEach(Runnable::run);
        Phone.await(() -> search.findViewById(R.id.activity_search_header).getVisibility() == View.GONE);
        assertFalse(search.isFinishing());
        assertEquals(Arrays.asList("2."), hitLabels(search));
    }

    @Test
    public void noHitOrCancelToastsAndCloses() throws Exception {
        SearchActivity none = search(main(), "zebra");
        assertTrue(none.isFinishing());
        // A search with no hit closes its screen and explains why in a toast.
        assertEquals(none.getString(R.string.message_search_empty), ShadowToast.getTextOfLatestToast());

        // The search is held until the user has cancelled it, so "light" finds nothing.
        List<Runnable> held = Phone.holdTasks();
        // Division 437 selects the first book, the same value the main screen passes for it.
        SearchActivity cancelled = Robolectric.buildActivity(SearchActivity.class, new Intent()
                .putExtra("keyWord", "light").putExtra("division", 437)).setup().get();
        // The header stays visible while the search is still pending.
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.activity_search_header).getVisibility());
        cancelled.findViewById(R.id.activity_search_cancel).performClick();
        held.forEach(Runnable::run);
        Phone.await(cancelled::isFinishing);
        assertEquals(View.GONE, cancelled.findViewById(R.id.activity_search_header).getVisibility());
        assertTrue(hitLabels(cancelled).isEmpty());
    }

    @Test
    public void upLeavesEachScreen() throws Exception {
        for (Activity screen : screens()) {
            // The action bar's up button must finish every screen.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void bannerIsRequestedOnEachScreenUntilAllowed() throws Exception {
        for (Activity screen : screens()) {
            AdView adView = screen.findViewById(R.id.adView);
            assertEquals(View.VISIBLE, adView.getVisibility());
            assertEquals("Ad", adView.getText().toString());
        }
        // A stored device id of 7 marks the device as allowed. screens() then builds new
        // activities, and each reads the id when it is created.
        CheckoutUtil.putDeviceId(RuntimeEnvironment.getApplication(), 7L);
        for (Activity screen : screens()) {
            assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
        }
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static DetailsActivity details(int sequence) {
        return Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("sequence", sequence)).setup().get();
    }

    /**
     * The search screen is opened from the main screen's search view, so both share the same main
     * activity.
     */
    private static List<Activity> screens() throws Exception {
        MainActivity main = main();
        return Arrays.asList(main, details(0), search(main, "river"));
    }

    /** Submits the word in the screen's search view and waits for the search it opens to end. */
    private static SearchActivity search(MainActivity main, String word) throws Exception {
        // Submitting the query starts SearchActivity. The wait ends once the screen is finishing
        // (no hit) or its header is hidden (search done).
        searchView(main).setQuery(word, true);
        SearchActivity search = Phone.open(SearchActivity.class);
        Phone.await(() -> search.isFinishing() || search.findViewById(R.id.activity_search_header).getVisibility() == View.GONE);
        return search;
    }

    private static List<String> hitLabels(SearchActivity search) {
        // Each row is laid out through Phone.row, which scrolls to the position first so that
        // every hit has a view holder to read.
        RecyclerView list = search.findViewById(R.id.activity_search_recyclerView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) Phone.row(list, i).findViewById(R.id.search_view_sequence)).getText().toString());
        }
        return labels;
    }

    private static SearchView searchView(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search view lives as the action view of the toolbar's search menu item.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static void selectTab(MainActivity main, int position) {
        TabLayout tabs = main.findViewById(R.id.tab);
        tabs.getTabAt(position).select();
    }

    private static String label(RecyclerView grid, int position) {
        // Grid rows are themselves TextViews, so the row view holds the label.
        return ((TextView) Phone.row(grid, position)).getText().toString();
    }

    /** The HTML that the page's WebView was given, or "" before it loads. */
    private static String page(DetailsActivity details, int position) {
        // FragmentPagerAdapter tags each page fragment with the pager id and the position, and
        // pagerFragment looks the fragment up by that tag.
        View view = Phone.pagerFragment(details, R.id.activity_details_viewPager, position).getView();
        WebView webView = view.findViewById(R.id.fragment_details_webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static boolean controllerShown(DetailsActivity details) {
        return (details.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
    }

    private static MediaPlayer player(MediaControllerView controller) throws Exception {
        // The player is private to the controller. It is read by reflection so tests can compare
        // player instances and inspect their shadow state.
        Field field = MediaControllerView.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(controller);
    }
}
