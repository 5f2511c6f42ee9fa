/*
 * Drives the two cross-promotion popups under Robolectric, presses their buttons and checks what
 * each press opens and reports. `game(id)` builds a game whose name, store link and reported id
 * all carry the number, so each assertion can tie a result back to the game that caused it.
 * `NativeCalls` holds the calls made toward native code; it is cleared before each test, and
 * `assertCalled` compares one recorded call's arguments exactly. The store link that a press opens
 * is read back from the activity's shadow.
 */
package com.brilano.crosspromotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilano.thirdparty.R;
import com.brilano.tortanix.GameActivity;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenCrossPromotionViewsTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        // A full `GameActivity` gives the views a real activity to host their popups and start
        // intents from.
        activity = Robolectric.setupActivity(GameActivity.class);
        NativeCalls.clear();
    }

    /**
     * Every field is derived from the id, e.g. `game(7)` gives the name "Pie Shop 7" and the store
     * link ".../pie7".
     */
    private static ZenCrossPromotionGameInfo game(int id) {
        return new ZenCrossPromotionGameInfo(id, "Pie Shop " + id, "Bake pies", "https://cdn.example/p" + id + ".png",
                "https://cdn.example/l" + id + ".png", "https://store.example/pie" + id, "https://cdn.example/i" + id + ".png");
    }

    private static void assertCalled(String name, String... args) throws InterruptedException {
        // The timeout is 0 rather than a wait, so the press must already have recorded the call.
        // The argument arrays must match exactly, so a call made with no varargs expects no
        // arguments at all.
        assertArrayEquals(args, NativeCalls.await(name, 0).args);
    }

    private String openedLink() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void mainGamePopupShowsTheGameAndReportsDownloadCloseAndMoreGames() throws Exception {
        // No reference to the view is kept: its constructor shows the popup, so the test finds it
        // as the application's latest popup window.
        new ZenCrossPromotionMainGameView(activity, true, game(7), "", "", "Download", "More games");
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View view = popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals("Pie Shop 7", ((TextView) view.findViewById(R.id.cp_main_game_name_text)).getText().toString());
        assertEquals("Bake pies", ((TextView) view.findViewById(R.id.cp_main_game_description_text)).getText().toString());

        view.findViewById(R.id.cp_main_game_hasmg_download_button).performClick();
        // Download opens the game's store link, reports the game id as a string and dismisses the
        // popup.
        assertEquals("https://store.example/pie7", openedLink());
        assertCalled("informCrossPromotionMainGameDownloaded", "7");
        assertFalse(popup.isShowing());

        // These buttons are pressed on the content view after the popup was dismissed, and each
        // still reports its own call.
        view.findViewById(R.id.cp_main_game_close_button).performClick();
        assertCalled("informCrossPromotionMainGameClosed", "7");
        view.findViewById(R.id.cp_main_game_hasmg_moregames_button).performClick();
        assertCalled("showCrossPromotionMoreGamesDialog", "true");
    }

    @Test
    public void moreGamesPopupListsOneRowAGameAndReportsDownloadAndClose() throws Exception {
        // The list gets two games, so it should have exactly two rows.
        new ZenCrossPromotionMoreGamesView(activity, new ZenCrossPromotionGameInfo[] { game(1), game(2) }, "", "", "Get", "More games", true);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.cp_more_games_list);
        assertEquals(2, list.getAdapter().getCount());

        // Row index 1 is the second game, `game(2)`; that is why the link ends in "pie2" and the
        // reported id is "2".
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.cp_more_games_item_download_button).performClick();
        assertFalse(popup.isShowing());
        assertEquals("https://store.example/pie2", openedLink());
        assertCalled("informCrossPromotionOneOfMoreGamesDownloaded", "2");

        popup.getContentView().findViewById(R.id.cp_more_games_close_button).performClick();
        // Close is reported with no arguments, unlike the per-game calls.
        assertCalled("informCrossPromotionMoreGamesClosed");
    }
}
