/*
 * Robolectric tests of what the app does at launch. They cover the splash screen giving way to the
 * home list and the splash forwarding to the reader or the timer from values saved in SPUtils.
 * They also cover the offline dialog, the first-run intro chapter from the stub server or from the
 * bundled asset, and resuming the last story from home, a category and the personal centre's
 * library card. Each test seeds preferences through SP and rows through DbHelper's DAO, starts
 * activities, then checks the intents they start and what their views show. The private helpers at
 * the end log in, seed last-read values, click a story's slot in a HomeDataAdapter row and tap the
 * reader forward.
 */
package com.valnorel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnorel.mobile.adapters.HomeDataAdapter;
import com.valnorel.mobile.beans.Story;
import com.valnorel.mobile.beans.StoryContent;
import com.valnorel.mobile.db.DbHelper;
import com.valnorel.mobile.db.StoryHistoryEntity;
import com.valnorel.mobile.fragments.HomeFragment;
import com.valnorel.mobile.fragments.OtherStoryFragment;
import com.valnorel.mobile.fragments.SplashFragment;
import com.valnorel.mobile.ui.LoginStep1Activity;
import com.valnorel.mobile.ui.LoginStep2Activity;
import com.valnorel.mobile.ui.MainActivity;
import com.valnorel.mobile.ui.PersonCenterActivity;
import com.valnorel.mobile.ui.ReadStoryActivity;
import com.valnorel.mobile.ui.StoryIntroduceActivity;
import com.valnorel.mobile.ui.TimerActivity;
import com.valnorel.mobile.ui.TypesActivity;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.DateUtil;
import com.valnorel.mobile.util.SPUtils;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Start and splash routing, the first-run story, resuming the last story. */
public class StartupTest extends AppTestBase {

    /**
     * Shortcut to the preference singleton. Each test either writes FIRST as false, for the normal
     * start, or leaves it unset, which leads to the first-run intro.
     */
    private static final SPUtils SP = SPUtils.INSTANCE;

    @Test
    public void splashGivesWayToHomeAndShowsAvatarButton() {
        SP.put(SPUtils.FIRST, false);
        MainActivity main = start(MainActivity.class, null);
        // Right after start the splash fragment holds the container and the floating avatar layout
        // is hidden; the layout becomes visible only once HomeFragment has replaced the splash.
        assertTrue(content(main) instanceof SplashFragment);
        assertEquals(View.GONE, main.findViewById(R.id.floatbtnlayout).getVisibility());

        waitFor(() -> content(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.floatbtnlayout).getVisibility());
        // Glide draws the logo and the avatar button from resources
        waitFor(() -> ((ImageView) main.findViewById(R.id.titleimg)).getDrawable() != null
                && ((ImageView) main.findViewById(R.id.floatbtn)).getDrawable() != null);
        // With FIRST false and no last-read values written by this test, the start stays on home
        // and opens no other screen.
        assertFalse(main.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void splashResumesLastStoryOrOpensRunningTimer() {
        SP.put(SPUtils.FIRST, false);
        // The saved values supply chapter 80, row 3 and episode 2; the history row supplies the
        // author and cover that the forwarded Story carries.
        saveLastRead(65, 80, 3, 2, "午夜电台");
        history(65, 80, "午夜电台", "阿木", "seed/series_65.png");
        MainActivity main = start(MainActivity.class, null);
        // The splash forwards straight to the reader and finishes MainActivity, so the user never
        // sees home.
        Intent read = started(ReadStoryActivity.class);
        Story story = read.getParcelableExtra("story");
        assertEquals(65, story.getId());
        assertEquals("午夜电台", story.getTitle());
        assertEquals("阿木", story.getAuthor());
        assertEquals("seed/series_65.png", story.getCover());
        assertEquals(80, read.getIntExtra("lastchapterid", 0));
        assertEquals(3, read.getIntExtra("lastposition", 0));
        assertEquals(2, read.getIntExtra("curIndex", 0));
        assertEquals("午夜电台", read.getStringExtra("laststoryname"));
        assertTrue(main.isFinishing());

        // a wait started 5 s ago wins over the saved story
        SP.put(SPUtils.STARTTIME, DateUtil.INSTANCE.setFormat("yyyy-MM-dd HH:mm:ss",
                new Date(System.currentTimeMillis() - 5000)));
        MainActivity again = start(MainActivity.class, null);
        // With a start time 5 s in the past, lefttime must be positive and at most totalseconds -
        // 4; that is total - 5 plus one second of slack for rounding.
        long left = started(TimerActivity.class).getLongExtra("lefttime", 0);
        assertTrue("lefttime " + left, left > 0 && left <= TimerActivity.Companion.getTotalseconds() - 4);
        assertTrue(again.isFinishing());
    }

    @Test
    public void splashLeftBeforeItsDelayEndsOpensNothing() {
        // A handler on the test thread records any exception a delayed splash task throws after
        // its activity is gone; the old handler is put back before the asserts.
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1]; // where a failed main-thread task ends on a phone
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        SP.put(SPUtils.FIRST, false);
        saveLastRead(65, 80, 3, 2, "午夜电台");
        // Set up and destroyed at once; with a saved story, this splash would otherwise open the
        // reader once its delay ends.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // to the reader
        // A start time of now makes the second launch a timer case instead of a reader case.
        SP.put(SPUtils.STARTTIME, DateUtil.INSTANCE.setFormat("yyyy-MM-dd HH:mm:ss", new Date()));
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // to the timer
        // Waits 1.5 s of wall-clock time so any delayed splash work has had its chance to run.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        Thread.currentThread().setUncaughtExceptionHandler(before);
        // A destroyed splash may neither crash nor start the reader or the timer.
        assertNull(crash[0]);
        assertNull(nextStarted());
    }

    @Test
    public void withoutNetworkAFixedDialogOffersCloseAndReload() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what this start treats as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SP.put(SPUtils.FIRST, false);
        MainActivity main = start(MainActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog can't be cancelled, and no fragment is placed in the container while offline.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(content(main));

        // The negative button is the reload action.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // reload, still offline
        idle(100);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reloading while still offline shows a fresh dialog instance rather than reusing the old
        // one.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        // A connected Wi-Fi network, so the next reload finds a connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // reload, online
        idle(100);
        // Once online, the reload places the splash and the activity stays open.
        assertTrue(content(main) instanceof SplashFragment);
        assertFalse(main.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity other = start(MainActivity.class, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(other.isFinishing());
    }

    @Test
    public void firstRunPlaysServerIntroThenOpensHome() {
        // With FIRST unset, MainActivity sends the user to the reader with the intro story.
        start(MainActivity.class, null); // a fresh install: SP FIRST unset
        ReadStoryActivity reader = start(ReadStoryActivity.class, started(ReadStoryActivity.class));
        assertEquals(11, playToEnd(reader)); // chapter 78 on the server has 11 lines
        assertTrue(shown(reader).contains("那我们去找它吧。"));
        // The intro's chapter id is remembered as the last chapter read.
        assertEquals(78, SP.get(SPUtils.LAST_CHAPTER_ID, 0));

        // Reaching the end reopens MainActivity marked as coming from the reader and clears FIRST.
        Intent home = started(MainActivity.class);
        assertEquals(Const.FROM_READSTORY, home.getIntExtra("from", -1));
        assertEquals(false, SP.get(SPUtils.FIRST, true));
        waitFor(reader::isFinishing); // handleAfterfirst runs on the timer's thread
    }

    @Test
    public void firstRunWithoutServerPlaysBundledChapterAndSavesHistory() throws Exception {
        // Binding port 0 takes a free local port; closing the socket before any request leaves
        // BASE_URL pointing at nothing, so the intro request fails and the bundled chapter is
        // used.
        try (ServerSocket s = new ServerSocket(0)) {
            Const.Companion.setBASE_URL("http://localhost:" + s.getLocalPort() + "/");
        } // closed now: nothing answers
        start(MainActivity.class, null);
        ReadStoryActivity reader = start(ReadStoryActivity.class, started(ReadStoryActivity.class));
        assertEquals(15, playToEnd(reader)); // assets/chapter.json has 15 lines
        assertTrue(shown(reader).contains("阿木说完就站了起来"));

        started(MainActivity.class);
        // The intro story, id 64, is stored in the history table with last chapter 78 even though
        // the server could not be reached.
        StoryHistoryEntity row = DbHelper.Companion.getDao().getStoryHistoryEntityDao().load(64L);
        assertNotNull(row);
        assertEquals(78L, (long) row.getLastchapterid());
        assertEquals("飘在空中的捉迷藏", row.getTitle());
        assertEquals("阿木", row.getAuthor());
        assertEquals("2017/07/1499160987207.jpg", row.getCover());
        assertEquals(false, SP.get(SPUtils.FIRST, true));
    }

    @Test
    public void lastStoryResumesFromHomeAndCategoryOthersOpenIntroduction() {
        SP.put(SPUtils.FIRST, false);
        saveLastRead(65, 80, 3, 1, "午夜电台");
        // Started as if returning from the reader; the test then expects the home list rather than
        // a forward to the saved story.
        Intent fromReader = new Intent(app(), MainActivity.class).putExtra("from", Const.FROM_READSTORY);
        MainActivity main = start(MainActivity.class, fromReader);
        waitFor(() -> list(main, R.id.homelistview).getCount() > 0);

        // Story 67 differs from LAST_CLICK_STORY_ID and opens its introduction; story 65 matches
        // it and resumes in the reader with the saved extras.
        clickStory(list(main, R.id.homelistview), 67);
        assertNotNull(started(StoryIntroduceActivity.class).getParcelableExtra("story"));
        clickStory(list(main, R.id.homelistview), 65);
        Intent resume = started(ReadStoryActivity.class);
        assertResumeExtras(resume);

        // the same rule in a category: logo -> types -> 悬疑 (row 1) -> story 65
        waitFor(() -> !Const.Companion.getCATEGORY().isEmpty());
        main.findViewById(R.id.titleimg).performClick();
        TypesActivity types = start(TypesActivity.class, started(TypesActivity.class));
        RecyclerView rows = types.findViewById(R.id.recyclerview);
        // Measuring and laying out creates the view holders; without them
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        // Choosing a category swaps OtherStoryFragment into MainActivity's container.
        assertTrue(content(main) instanceof OtherStoryFragment);
        waitFor(() -> list(main, R.id.lv_content).getCount() > 0);
        clickStory(list(main, R.id.lv_content), 65);
        assertResumeExtras(started(ReadStoryActivity.class));

        // the reader opens at the saved row (3 lines of chapter 80) and goes on from there
        ReadStoryActivity reader = start(ReadStoryActivity.class, resume);
        // The reader shows the 3 saved rows at once, and curIndex 1 gives the title 午夜电台-第1章.
        waitFor(() -> rows(reader) != null);
        assertEquals(3, rows(reader).size());
        assertEquals("午夜电台-第1章", ((TextView) reader.findViewById(R.id.titletxt)).getText().toString());
        // One tap adds the fourth line of chapter 80.
        tap(reader);
        waitFor(() -> rows(reader).size() == 4);
        assertEquals("这台收音机……不是早就坏了吗？", rows(reader).get(3).getContent());
    }

    @Test
    public void libraryCardReplaysTheSavedFirstStory() {
        start(MainActivity.class, null); // the first run plays the server's intro
        playToEnd(start(ReadStoryActivity.class, started(ReadStoryActivity.class)));
        started(MainActivity.class);
        // The first run leaves story 64 in history with chapter 78, which the login below uploads
        // and removes.
        StoryHistoryEntity row = DbHelper.Companion.getDao().getStoryHistoryEntityDao().load(64L);
        assertEquals(78L, (long) row.getLastchapterid());
        assertEquals("飘在空中的捉迷藏", row.getTitle());
        // login uploads and clears local history: the card takes the story from the first run
        PersonCenterActivity centre = start(PersonCenterActivity.class, logIn("13800000001"));
        // Login is done once the local history table is empty.
        waitFor(() -> DbHelper.Companion.getDao().getStoryHistoryEntityDao().loadAll().isEmpty());

        centre.findViewById(R.id.libimg).performClick();
        Intent read = started(ReadStoryActivity.class);
        // The card opens story 64 at chapter 78, position 1, and records 64 as the last clicked
        // story.
        assertEquals(Const.FROM_LIBRARY, read.getIntExtra("from", -1));
        assertEquals(64, ((Story) read.getParcelableExtra("story")).getId());
        assertEquals("飘在空中的捉迷藏", ((Story) read.getParcelableExtra("story")).getTitle());
        assertEquals("飘在空中的捉迷藏", read.getStringExtra("laststoryname"));
        assertEquals(78, read.getIntExtra("lastchapterid", 0));
        assertEquals(1, read.getIntExtra("lastposition", 0));
        assertEquals(64, SP.get(SPUtils.LAST_CLICK_STORY_ID, 0));

        // the reader replays the server's intro chapter, all of it at once for a logged-in reader,
        // and offers the next chapter at its end
        ReadStoryActivity reader = start(ReadStoryActivity.class, read);
        waitFor(() -> rows(reader) != null);
        assertTrue(shown(reader).contains("那我们去找它吧。"));
        // The bundled chapter's line is absent, so the server's copy of chapter 78 was used.
        assertFalse(shown(reader).contains("阿木说完就站了起来"));
        View panel = reader.findViewById(R.id.readnextguideview);
        // At most 20 taps, so a panel that never appears fails the assert instead of looping
        // forever.
        for (int i = 0; i < 20 && panel.getVisibility() != View.VISIBLE; i++) tap(reader);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The next-chapter label is the story name plus episode 2.
        assertEquals("飘在空中的捉迷藏-第2章", ((TextView) reader.findViewById(R.id.bottom_storyname)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in through the two login screens; returns the intent that opens the personal centre. */
    private static Intent logIn(String mobile) {
        // Types the number, asks for an SMS, then reads the code the stub server issued for that
        // number.
        LoginStep1Activity step1 = start(LoginStep1Activity.class, null);
        ((EditText) step1.findViewById(R.id.phoneEdit)).setText(mobile);
        step1.findViewById(R.id.sendsmsbtn).performClick();
        LoginStep2Activity step2 = start(LoginStep2Activity.class, started(LoginStep2Activity.class));
        String code = server.lastSmsCode(mobile);
        // Each of the four boxes takes one character, so the code must have at least 4 characters
        // or substring throws.
        int[] boxes = {R.id.inputEdit1, R.id.inputEdit2, R.id.inputEdit3, R.id.inputEdit4};
        for (int i = 0; i < 4; i++) {
            ((EditText) step2.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        step2.findViewById(R.id.loginbtn).performClick();
        return started(PersonCenterActivity.class);
    }

    /**
     * Matches what saveLastRead(65, 80, 3, 1, "午夜电台") stores, as read by both the home list and
     * the category list.
     */
    private static void assertResumeExtras(Intent i) {
        assertEquals(65, ((Story) i.getParcelableExtra("story")).getId());
        assertEquals("午夜电台", i.getStringExtra("laststoryname"));
        assertEquals(80, i.getIntExtra("lastchapterid", 0));
        assertEquals(3, i.getIntExtra("lastposition", 0));
        assertEquals(1, i.getIntExtra("curIndex", 0));
    }

    /**
     * Writes the five values that the splash and the story lists read when resuming a story.
     */
    private static void saveLastRead(int storyId, int chapterId, int position, int episode, String name) {
        SP.put(SPUtils.LAST_CLICK_STORY_ID, storyId);
        SP.put(SPUtils.LAST_CHAPTER_ID, chapterId);
        SP.put(SPUtils.LAST_POSITION, position);
        SP.put(SPUtils.LAST_STORY_EPISODE, episode);
        SP.put(SPUtils.LAST_STORYNAME, name);
    }

    private static void history(int id, long chapterId, String title, String author, String cover) {
        StoryHistoryEntity e = new StoryHistoryEntity();
        e.setId(id);
        e.setLastchapterid(chapterId);
        e.setTitle(title);
        e.setAuthor(author);
        e.setCover(cover);
        // Episode and position are fixed at 1 here; the resume extras in these tests come from SP,
        // not from this row.
        e.setLasteposide(1);
        e.setLastposition(1);
        DbHelper.Companion.getDao().getStoryHistoryEntityDao().insertOrReplace(e);
    }

    /**
     * Returns null while no fragment is placed, as in the offline case.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ListView list(MainActivity main, int id) {
        return (ListView) main.findViewById(id);
    }

    /** Clicks the slot of the given story in a HomeDataAdapter row, as the row view wires it. */
    private static void clickStory(ListView list, int storyId) {
        // Each adapter item is a row of up to three stories, and the story's index in its row
        // picks one of three slot ids. For example, story 65 at index 1 of row 0 clicks storyitem2
        // of row 0. getView with a null convertView inflates a fresh row whose slot listeners the
        // adapter wires. If no row holds the id, an AssertionError is thrown.
        HomeDataAdapter adapter = (HomeDataAdapter) list.getAdapter();
        int[] slots = {R.id.storyitem1, R.id.storyitem2, R.id.storyitem3};
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            List<Story> row = adapter.getList().get(pos);
            for (int i = 0; i < row.size(); i++) {
                if (row.get(i).getId() == storyId) {
                    adapter.getView(pos, null, list).findViewById(slots[i]).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("story " + storyId + " not listed");
    }

    private static List<StoryContent> rows(ReadStoryActivity reader) {
        // Stays null until the reader has set its adapter, which the callers wait for.
        return reader.getAdapter() == null ? null : reader.getAdapter().getList();
    }

    private static void tap(ReadStoryActivity reader) {
        ListView list = reader.findViewById(R.id.storylist);
        // A click at position 0 with no view advances the reader; the row clicked does not matter.
        list.performItemClick(null, 0, 0);
        idle(20);
    }

    /** Taps through the first-run chapter; returns how many lines it played (the first shows alone). */
    private static int playToEnd(ReadStoryActivity reader) {
        waitFor(() -> rows(reader) != null);
        // Counting starts at 1 because the first line shows alone, and each tap while
        // getCurrentlist still holds lines shows one more. An 11-line chapter therefore takes the
        // first line plus 10 taps.
        int played = 1;
        while (!reader.getCurrentlist().isEmpty()) {
            tap(reader);
            played++;
        }
        tap(reader); // past the end: the reader closes and home opens
        return played;
    }

    private static String shown(ReadStoryActivity reader) {
        // Joins all shown lines with newlines so the tests can check for a sentence with contains.
        StringBuilder b = new StringBuilder();
        for (StoryContent c : rows(reader)) {
            b.append(c.getContent()).append('\n');
        }
        return b.toString();
    }
}
