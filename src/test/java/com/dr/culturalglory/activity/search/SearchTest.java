/*
 * Drives the search screen that opens from the home screen's search block. Searches are typed and
 * sent with the keyboard's search key, and each one is kept in a stored history shown newest
 * first. The history can be reopened, searched again, trimmed one entry at a time or cleared after
 * a confirm dialog. The advanced form leads from HigherSearchActivity to SearchListActivity. Every
 * helper idles the main looper after acting, and openSearch builds a new home screen each time, so
 * reopening shows whatever history was stored.
 */
package com.dr.culturalglory.activity.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** 检索: the search screen with its stored history, the result list and the advanced search. */
public class SearchTest extends AppTestBase {

    @Test
    public void searchingStoresTheTextInTheHistoryAndListsTheMatches() {
        SearchLocationActivity screen = openSearch();
        search(screen, "史");
        // "史" occurs in two titles, and they must come back in this order.
        assertEquals(List.of("史记", "嘉峪关史话"), results(screen));
        search(screen, "西游");
        assertEquals(List.of("西游记"), results(screen));
        // The repeat of "史" moves that entry to the front instead of adding a second one.
        search(screen, "史");
        // kept across screens, newest first, a repeated text only once
        assertEquals(List.of("史", "西游"), history(openSearch()));
    }

    @Test
    public void pickingAHistoryEntrySearchesIt() {
        // Searched in this order, the history reads ["史记", "西游"] newest first, so the row at index
        // 1 is "西游", whose only match is 西游记.
        seed("西游", "史记");
        SearchLocationActivity screen = openSearch();
        historyRow(screen, 1).findViewById(R.id.text_search_history).performClick();
        assertEquals(List.of("西游记"), results(screen));
    }

    @Test
    public void deletingOneHistoryEntry() {
        seed("西游", "史记");
        SearchLocationActivity screen = openSearch();
        // Row 0 is the newest entry, "史记". Deleting it leaves "西游" both on this screen and in a
        // reopened one.
        historyRow(screen, 0).findViewById(R.id.delete_simple).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("西游"), history(screen));
        assertEquals(List.of("西游"), history(openSearch()));
    }

    @Test
    public void clearingTheHistoryAsksFirst() {
        seed("西游", "史记");
        SearchLocationActivity screen = openSearch();
        screen.findViewById(R.id.delete_history).performClick();
        // The negative button dismisses the dialog and must leave both entries in place.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("史记", "西游"), history(screen));
        screen.findViewById(R.id.delete_history).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已完成清理！", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), history(screen));
        assertEquals(List.of(), history(openSearch()));
    }

    @Test
    public void advancedSearchListsTheBooksMatchingAllFields() {
        SearchLocationActivity screen = openSearch();
        // The author has spaces around it and the publisher is only part of a name, yet one match
        // is still expected.
        screen.findViewById(R.id.higher_search).performClick();
        HigherSearchActivity form = follow(screen, HigherSearchActivity.class);
        ((EditText) form.findViewById(R.id.input_author)).setText(" 吴 ");
        ((EditText) form.findViewById(R.id.input_publish)).setText("人民文学");
        form.findViewById(R.id.button_search).performClick();
        SearchListActivity list = follow(form, SearchListActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycler_search_local_result);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        // Only the book matching both fields is listed.
        assertEquals(List.of("西游记"), titles(rv));
        assertEquals(View.GONE, list.findViewById(R.id.img_none).getVisibility());
    }

    @Test
    public void aSearchWithoutMatchShowsTheNoDataImage() {
        SearchLocationActivity screen = openSearch();
        search(screen, "没有这本书");
        View none = screen.findViewById(R.id.img_none);
        // When nothing matches, no row ever arrives, so the test waits for the placeholder
        // instead.
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_search_local_result)).getAdapter().getItemCount());
    }

    @Test
    public void aFailedSearchIsPulledAgain() throws Exception {
        // Two separate cases, each named for the screen that loads: the simple result fragment and
        // the advanced result list.
        pullAfterAFailedLoad("SearchLocationResult", () -> {
            SearchLocationActivity screen = openSearch();
            search(screen, "史");
            return screen.findViewById(R.id.recycler_search_local_result);
        });
        // The advanced form is built directly here, not reached from the search screen.
        pullAfterAFailedLoad("SearchListActivity", () -> {
            HigherSearchActivity form = Robolectric.buildActivity(HigherSearchActivity.class).setup().get();
            ((EditText) form.findViewById(R.id.input_author)).setText("吴");
            form.findViewById(R.id.button_search).performClick();
            return follow(form, SearchListActivity.class).findViewById(R.id.recycler_search_local_result);
        });
    }

    /**
     * A fresh home screen and search screen on each call, so the history shown comes from storage
     * and not from an earlier screen's memory.
     */
    private static SearchLocationActivity openSearch() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.block_search).performClick();
        SearchLocationActivity screen = follow(home, SearchLocationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Searches each text in turn on one screen. */
    private static void seed(String... texts) {
        // Each later text ends up ahead of the earlier ones in the history.
        SearchLocationActivity screen = openSearch();
        for (String text : texts) {
            search(screen, text);
        }
    }

    /** Types the text and presses the keyboard's search key. */
    private static void search(SearchLocationActivity screen, String text) {
        EditText input = screen.findViewById(R.id.input_search);
        input.setText(text);
        // Simulates the keyboard's search key. The idle lets the screen store the text and start
        // the search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result fragment's titles once its first page has arrived. */
    private static List<String> results(SearchLocationActivity screen) {
        // Waits for rows or the no-data picture, so a search with no match also ends the wait and
        // yields an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = screen.findViewById(R.id.recycler_search_local_result);
        waitFor(() -> rv.getAdapter().getItemCount() > 0 || screen.findViewById(R.id.img_none).getVisibility() == View.VISIBLE);
        return titles(rv);
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each row is bound through the shared row helper before its title is read.
            titles.add(((TextView) row(rv, i).findViewById(R.id.text_list_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> history(SearchLocationActivity screen) {
        RecyclerView rv = screen.findViewById(R.id.recycler_history);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Texts come back in display order, which is newest first.
            texts.add(((TextView) historyRow(screen, i).findViewById(R.id.text_search_history)).getText().toString());
        }
        return texts;
    }

    private static View historyRow(SearchLocationActivity screen, int position) {
        return row(screen.findViewById(R.id.recycler_history), position);
    }

    /**
     * Acts on the most recent dialog, so it must be called right after the dialog opens. The idle
     * lets the click's toast and list update run.
     */
    private static void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
