/*
 * Exercises the story reader under Robolectric against the test server, opening ReadStoryActivity
 * with intents shaped like the ones the introduction page sends. Assertions check the ListView
 * adapter's rows, the SPUtils keys, the local history DAO and the server's reading records.
 * Expected line text is read from the server's own state JSON, so the tests follow whatever lines
 * the server holds. Before an action whose started intent matters, clearStarted drains the queue
 * so that nextStarted returns only what that action caused. Every test first sets SPUtils.FIRST to
 * false before any screen opens.
 */
package com.valnorel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valnorel.mobile.beans.Story;
import com.valnorel.mobile.db.DbHelper;
import com.valnorel.mobile.db.StoryHistoryEntity;
import com.valnorel.mobile.ui.ChaptersDetialActivity;
import com.valnorel.mobile.ui.EditSettingActivity;
import com.valnorel.mobile.ui.MainActivity;
import com.valnorel.mobile.ui.ReadStoryActivity;
import com.valnorel.mobile.ui.SettingActivity;
import com.valnorel.mobile.ui.StoryIntroduceActivity;
import com.valnorel.mobile.ui.TimerActivity;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.SPUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The reader, the paid line gate and the reading speed. */
public class ReaderTest extends AppTestBase {

    /**
     * Series title of stories 64 in these tests; reader titles are checked as this title plus a
     * chapter suffix.
     */
    private static final String TITLE = "飘在空中的捉迷藏";

    /** Logged out: one row per tap, narration merged, speakers left/right, saved locally, resumed. */
    @Test
    public void tapsShowRowsAndPauseSavesLocalHistoryToResumeFrom() {
        SPUtils.INSTANCE.put(SPUtils.FIRST, false);
        // Chapter 78's contents in server order, so lines.get(n) is the n-th line the reader
        // should show.
        List<String> lines = lines(78);
        // Chapter 78 opened at position 1 of episode 1; after the first page arrives exactly one
        // row is expected.
        ActivityController<ReadStoryActivity> c = reader(introIntent(story(64, TITLE), 78, 1, 1));
        ReadStoryActivity a = c.get();
        ListView list = a.findViewById(R.id.storylist);
        waitFor(() -> count(a) == 1);
        assertEquals(TITLE + "-第1章", ((TextView) a.findViewById(R.id.titletxt)).getText().toString());
        assertEquals(lines.get(0), rowText(list, 0));

        // A tap on the top layout and a click on a list item each reveal one more line.
        a.findViewById(R.id.toplayout).performClick();
        assertEquals(2, count(a));
        list.performItemClick(null, 1, 1);
        assertEquals(3, count(a));
        // the 4th line (a speaker) follows two narration lines: they merge into one bubble
        a.findViewById(R.id.toplayout).performClick();
        // The count stays at 3 because the new line joins an existing row instead of adding one.
        assertEquals(3, count(a));
        assertEquals(lines.get(1) + "\n\n" + lines.get(2), rowText(list, 1));
        assertEquals(lines.get(3), rowText(list, 2));
        a.findViewById(R.id.toplayout).performClick();
        assertEquals(4, count(a));
        // first speaker on the left, second on the right, narration without speaker
        assertTrue(side(list, 2, RelativeLayout.ALIGN_PARENT_LEFT));
        assertTrue(side(list, 3, RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.speaker).getVisibility());

        c.pause();
        // Five lines (indexes 0 to 4) were revealed into four rows, and the saved position counts
        // lines, not rows, hence 5.
        assertEquals(5, (int) (Integer) SPUtils.INSTANCE.get(SPUtils.LAST_POSITION, 0));
        assertEquals(78, (int) (Integer) SPUtils.INSTANCE.get(SPUtils.LAST_CHAPTER_ID, 0));
        assertEquals(TITLE, SPUtils.INSTANCE.get(SPUtils.LAST_STORYNAME, ""));
        // The history entity is keyed by the series id 64, not by the chapter id.
        StoryHistoryEntity h = DbHelper.Companion.getDao().getStoryHistoryEntityDao().load(64L);
        assertEquals(78L, (long) h.getLastchapterid());
        assertEquals(5, h.getLastposition());
        c.stop().destroy();

        // Home taps the same story again: the reader resumes at the saved line and the next tap
        // reloads the page, dropping the lines already shown
        SPUtils.INSTANCE.put(SPUtils.LAST_CLICK_STORY_ID, 64);
        // The resume intent is built from the values the pause just saved; the episode falls back
        // to 1 when none was stored.
        Intent resume = introIntent(story(64, TITLE), (Integer) SPUtils.INSTANCE.get(SPUtils.LAST_CHAPTER_ID, 0),
                (Integer) SPUtils.INSTANCE.get(SPUtils.LAST_POSITION, 0), (Integer) SPUtils.INSTANCE.get(SPUtils.LAST_STORY_EPISODE, 1));
        resume.putExtra("laststoryname", TITLE);
        ActivityController<ReadStoryActivity> c2 = reader(resume);
        ReadStoryActivity b = c2.get();
        ListView list2 = b.findViewById(R.id.storylist);
        // The resumed reader rebuilds four rows, so the fourth row holds line index 4.
        waitFor(() -> count(b) == 4);
        assertEquals(lines.get(4), rowText(list2, 3));
        b.findViewById(R.id.toplayout).performClick();
        waitFor(() -> count(b) == 5);
        assertEquals(lines.get(5), rowText(list2, 4));
        c2.pause();
        // One more line moves the saved position to 6, and the single history row shows that the
        // save updates the series' entry rather than adding one.
        assertEquals(6, DbHelper.Companion.getDao().getStoryHistoryEntityDao().load(64L).getLastposition());
        assertEquals(1, DbHelper.Companion.getDao().getStoryHistoryEntityDao().loadAll().size());
    }

    /** Long-press → play button → auto-play to the chapter end → next chapter; last chapter → back home. */
    @Test
    public void autoPlayReachesNextChapterPanelAndLastChapterEnds() {
        SPUtils.INSTANCE.put(SPUtils.FIRST, false);
        ReadStoryActivity a = reader(introIntent(story(64, TITLE), 78, 1, 1)).get();
        waitFor(() -> count(a) == 1);
        View play = a.findViewById(R.id.playbtn);
        // A long press is what reveals the play button.
        a.findViewById(R.id.toplayout).performLongClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // With the default speed the first auto-played line comes after more than 1400 ms but by
        // 1600 ms.
        idle(1400);
        assertEquals(1, count(a));
        idle(200);
        assertEquals(2, count(a));
        View panel = a.findViewById(R.id.readnextguideview);
        // Up to twelve 1500 ms steps give auto-play time to reach the chapter's end before waitFor
        // covers the server delay.
        for (int i = 0; i < 12 && panel.getVisibility() != View.VISIBLE; i++) {
            idle(1500);
        }
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The last row shown is chapter 78's line at index 10, after which the next-chapter panel
        // appears.
        assertEquals(lines(78).get(10), rowText(a.findViewById(R.id.storylist), count(a) - 1));
        assertEquals("第2章(共2章)", ((TextView) a.findViewById(R.id.chapters)).getText().toString());
        assertEquals(TITLE + "-第2章", ((TextView) a.findViewById(R.id.bottom_storyname)).getText().toString());
        // the panel stopped auto-play
        int shown = count(a);
        idle(3000);
        // No rows are added during 3 s of idling, which shows the panel halted auto-play.
        assertEquals(shown, count(a));

        // from the panel, the chapter list hands the story to a new introduction page at
        // the picked chapter, which reads it
        a.findViewById(R.id.chapters).performClick();
        ChaptersDetialActivity chapters = start(ChaptersDetialActivity.class, started(ChaptersDetialActivity.class));
        ((RecyclerView) chapters.findViewById(R.id.chapterslist)).findViewHolderForAdapterPosition(1).itemView.performClick();
        StoryIntroduceActivity intro = start(StoryIntroduceActivity.class, started(StoryIntroduceActivity.class));
        waitFor(() -> ((TextView) intro.findViewById(R.id.otherparts)).getText().toString().endsWith("2/2"));
        assertEquals(TITLE + "-第2章", ((TextView) intro.findViewById(R.id.storyname)).getText().toString());
        intro.findViewById(R.id.startimg).performClick();
        Intent read = started(ReadStoryActivity.class);
        assertEquals(64, ((Story) read.getParcelableExtra("story")).getId());
        // The read intent carries chapter 79 and episode index 2.
        assertEquals(79, read.getIntExtra("lastchapterid", 0));
        assertEquals(2, read.getIntExtra("curIndex", 0));

        // The panel's own start button loads chapter 79 in place, replacing the rows and hiding
        // the panel.
        a.findViewById(R.id.startimg).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        waitFor(() -> count(a) == 1);
        assertEquals(lines(79).get(0), rowText(a.findViewById(R.id.storylist), 0));
        assertEquals(TITLE + "-第2章", ((TextView) a.findViewById(R.id.titletxt)).getText().toString());

        // series 65 has 2 chapters: at the end of the 2nd there is no next one
        ReadStoryActivity b = reader(introIntent(story(65, "午夜电台"), 81, 1, 2)).get();
        waitFor(() -> count(b) == 1);
        View back = b.findViewById(R.id.backbtn);
        // Tapping until the back button shows reaches the end of the last chapter, where no
        // next-chapter panel appears.
        tapUntilShown(b, back);
        assertEquals(View.GONE, b.findViewById(R.id.readnextguideview).getVisibility());
        b.findViewById(R.id.playbtn).performClick();
        assertEquals("本故事已读完", ShadowToast.getTextOfLatestToast());
        clearStarted();
        // Back from the story's end starts the home screen with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes the reader.
        back.performClick();
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(b.isFinishing());
    }

    /** Logged in: the position goes to the server's reading record and comes back from it. */
    @Test
    public void loggedInReaderSavesAndResumesServerRecord() {
        SPUtils.INSTANCE.put(SPUtils.FIRST, false);
        login("13800000002");
        // The logged-in intent carries no lastposition, so the starting line comes from the
        // server's record.
        ActivityController<ReadStoryActivity> c = reader(loggedInIntent());
        ReadStoryActivity a = c.get();
        waitFor(() -> count(a) == 1);
        a.findViewById(R.id.toplayout).performClick();
        waitFor(() -> count(a) == 2);
        a.findViewById(R.id.toplayout).performClick();
        assertEquals(3, count(a));
        c.pause();
        // The pause posts asynchronously, so the record for user 2 and series 64 is polled for.
        waitFor(() -> record(2, 64) != null);
        JSONObject r = record(2, 64);
        assertEquals(78, r.getIntValue("fkStoryId"));
        // fkStoryId holds the chapter id, and readLine is the three lines revealed.
        assertEquals(3, r.getIntValue("readLine"));
        // A logged-in save goes only to the server, so the local history table stays empty.
        assertEquals(0, DbHelper.Companion.getDao().getStoryHistoryEntityDao().loadAll().size());
        c.stop().destroy();

        ReadStoryActivity b = reader(loggedInIntent()).get();
        // The resumed reader rebuilds three rows from the server record alone.
        waitFor(() -> count(b) == 3);
        assertEquals(lines(78).get(2), rowText(b.findViewById(R.id.storylist), 2));

        // the session is gone on the server (retCode 120): the app logs out
        resetServer();
        // After the server is reset the stored cookie no longer matches a session, so this
        // reader's request brings retCode 120.
        ReadStoryActivity d = reader(loggedInIntent()).get();
        waitFor(() -> !(Boolean) SPUtils.INSTANCE.get(SPUtils.LOGINSTATE, true));
        assertEquals("", SPUtils.INSTANCE.get(SPUtils.COOKIE, ""));
        // The logout clears the cookie and no rows are shown.
        assertEquals(0, count(d));
    }

    /** A refused page hides the spinner and says so; a next page lost to the network is asked for again. */
    @Test
    public void failedPagesHideTheSpinnerAndAreAskedForAgain() {
        SPUtils.INSTANCE.put(SPUtils.FIRST, false);
        // Chapter 9999 makes the server refuse the page, which must still hide the progress bar.
        ReadStoryActivity a = reader(introIntent(story(64, TITLE), 9999, 1, 1)).get(); // no such chapter
        waitFor(() -> a.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertEquals(app().getString(R.string.nodata), ShadowToast.getTextOfLatestToast());

        ReadStoryActivity b = reader(introIntent(story(64, TITLE), 78, 1, 1)).get();
        waitFor(() -> count(b) == 1);
        int toasts = ShadowToast.shownToastCount();
        // Port 1 on loopback refuses connections, so the next page request made while tapping
        // fails and shows a toast.
        Const.Companion.setBASE_URL("http://127.0.0.1:1/");
        waitFor(() -> { // taps to the page's end, where the next page fails
            b.findViewById(R.id.toplayout).performClick();
            idle(100);
            return ShadowToast.shownToastCount() > toasts;
        });
        // Once the real server is back, tapping to the panel proves that the failed page was
        // requested again.
        Const.Companion.setBASE_URL(server.baseUrl());
        tapUntilShown(b, b.findViewById(R.id.readnextguideview));
    }

    /** A charged line sends the reader to the countdown; share fails, the countdown ends, reader again. */
    @Test
    public void chargedLineOpensCountdownThatReturnsToReader() {
        SPUtils.INSTANCE.put(SPUtils.FIRST, false);
        ActivityController<ReadStoryActivity> c = reader(introIntent(story(64, TITLE), 79, 1, 2));
        ReadStoryActivity a = c.get();
        waitFor(() -> count(a) == 1);
        clearStarted();
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.toplayout).performClick();
        }
        assertNull(nextStarted());
        assertEquals(0L, TimerActivity.Companion.getLefttime());
        a.findViewById(R.id.toplayout).performClick(); // the 6th line is charge=1
        Intent timer = nextStarted();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        // The countdown intent carries 55 s and the chapter to share, which is also kept in
        // SPUtils together with a start time.
        assertEquals(55L, timer.getLongExtra("lefttime", 0));
        assertEquals(79, timer.getIntExtra("share_chapterId", 0));
        assertEquals(79, (int) (Integer) SPUtils.INSTANCE.get(SPUtils.SHARE_CHAPTERID, 0));
        assertNotEquals("", SPUtils.INSTANCE.get(SPUtils.STARTTIME, ""));
        assertTrue(TimerActivity.Companion.getLefttime() > 0);
        c.pause();
        // while the wait runs, a tap in the reader leads to the countdown again
        c.resume();
        int shown = count(a);
        // While the wait runs, a tap opens the countdown again without adding a row.
        a.findViewById(R.id.toplayout).performClick();
        assertEquals(TimerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(shown, count(a));
        c.pause();
        // another story's start during the wait leads to the countdown, and leaves the last
        // clicked story as it was
        Object lastClicked = SPUtils.INSTANCE.get(SPUtils.LAST_CLICK_STORY_ID, 0);
        StoryIntroduceActivity other = start(StoryIntroduceActivity.class,
                new Intent(app(), StoryIntroduceActivity.class).putExtra("story", story(65, "午夜电台")));
        other.findViewById(R.id.startimg).performClick();
        started(TimerActivity.class);
        assertEquals(lastClicked, SPUtils.INSTANCE.get(SPUtils.LAST_CLICK_STORY_ID, 0));

        TimerActivity t = start(TimerActivity.class, timer);
        TextView left = t.findViewById(R.id.lefttimie);
        // Only the first four characters are compared because the seconds keep ticking.
        assertEquals("00:5", left.getText().toString().substring(0, 4));
        withText(t.getWindow().getDecorView(), "分享给好友，立即继续").performClick();
        idle(100);
        // The share attempt fails with a toast, and the countdown keeps running rather than ending
        // early.
        assertEquals("微信分享失败啦", ShadowToast.getTextOfLatestToast());
        String before = left.getText().toString();
        idle(2000);
        assertNotEquals(before, left.getText().toString());
        assertFalse(t.isFinishing());
        assertTrue(TimerActivity.Companion.getLefttime() > 0);

        clearStarted();
        // Idling past the 55 s finishes the countdown, which then reopens the reader at the
        // charged line (position 6) and removes SHARE_CHAPTERID.
        idle(55000);
        waitFor(t::isFinishing);
        Intent back = nextStarted();
        assertEquals(ReadStoryActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(TITLE, back.getStringExtra("laststoryname"));
        assertEquals(79, back.getIntExtra("lastchapterid", 0));
        assertEquals(6, back.getIntExtra("lastposition", 0));
        assertEquals(2, back.getIntExtra("curIndex", 0));
        assertFalse(SPUtils.INSTANCE.contains(SPUtils.SHARE_CHAPTERID));
        // the reader goes on with the story's chapter 2
        ReadStoryActivity again = reader(back).get();
        waitFor(() -> count(again) > 0);
        assertEquals(TITLE + "-第2章", ((TextView) again.findViewById(R.id.titletxt)).getText().toString());
        View end = again.findViewById(R.id.backbtn); // the last chapter's end
        // idle advances only the scheduler, so STARTTIME is moved 60 s into the past on the real
        // clock before tapping on through the charged line.
        SPUtils.INSTANCE.put(SPUtils.STARTTIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 60000))); // the wall clock's 55 s are over too
        tapUntilShown(again, end);
    }

    /** The speed chosen in the settings is the reader's auto-play period. */
    @Test
    public void speedSettingSetsAutoPlayPeriod() {
        SPUtils.INSTANCE.put(SPUtils.FIRST, false);
        SettingActivity s = start(SettingActivity.class, null);
        clearStarted();
        withText(s.getWindow().getDecorView(), "阅读与通知设置").performClick();
        Intent edit = nextStarted();
        assertEquals(EditSettingActivity.class.getName(), edit.getComponent().getClassName());
        EditSettingActivity e = start(EditSettingActivity.class, edit);
        SeekBar bar = e.findViewById(R.id.speedseekbar);
        // The bar's progress is (3550 − speed) / 35; with the default speed 1500 that is 2050 / 35
        // = 58.
        assertEquals((3550 - 1500) / 35, bar.getProgress());
        // Dragging to twice the width clamps the progress at 100, which stores speed 3550 − 100 ×
        // 35 = 50 ms.
        drag(bar, bar.getWidth() / 2f, bar.getWidth() * 2f);
        assertEquals(100, bar.getProgress());
        assertEquals(50, (int) (Integer) SPUtils.INSTANCE.get(SPUtils.SPEED, 1500));

        ReadStoryActivity a = reader(introIntent(story(64, TITLE), 78, 1, 1)).get();
        waitFor(() -> count(a) == 1);
        a.findViewById(R.id.toplayout).performLongClick();
        a.findViewById(R.id.playbtn).performClick();
        // At 50 ms per line, one line is added by 60 ms and another by 110 ms.
        idle(60);
        assertEquals(2, count(a));
        idle(50);
        assertEquals(3, count(a));
        // A second click on play pauses, so no rows are added during the next 500 ms.
        a.findViewById(R.id.playbtn).performClick(); // pause
        idle(500);
        assertEquals(3, count(a));
    }

    // ---------------------------------------------------------------- helpers

    private static ActivityController<ReadStoryActivity> reader(Intent intent) {
        // setup() drives the reader through create, start and resume, so it is already requesting
        // its first page when returned.
        return Robolectric.buildActivity(ReadStoryActivity.class, intent).setup();
    }

    private static Story story(int id, String title) {
        Story s = new Story();
        s.setId(id);
        s.setTitle(title);
        s.setAuthor("阿木");
        return s;
    }

    /** As StoryIntroduceActivity.jump2ReadPage sends it when logged out. */
    private static Intent introIntent(Story story, int chapterId, int position, int episode) {
        // storyId, story, lastchapterid, lastposition and curIndex are the extras the reader reads
        // on logged-out starts.
        Intent i = new Intent(app(), ReadStoryActivity.class);
        i.putExtra("storyId", story.getId());
        i.putExtra("story", story);
        i.putExtra("lastchapterid", chapterId);
        i.putExtra("lastposition", position);
        i.putExtra("curIndex", episode);
        return i;
    }

    /** As StoryIntroduceActivity.jump2ReadPage sends it when logged in. */
    private static Intent loggedInIntent() {
        Intent i = new Intent(app(), ReadStoryActivity.class);
        i.putExtra("storyId", 64);
        i.putExtra("story", story(64, TITLE));
        i.putExtra("lastchapterid", 78);
        i.putExtra("curIndex", 1);
        return i;
    }

    /** Taps the reader until the view shows, as long as the server's pages take to come (up to 10 s). */
    private static void tapUntilShown(ReadStoryActivity a, View view) {
        // Taps are made only while the view is hidden, with 300 ms of idling each try so that page
        // requests can finish.
        waitFor(() -> {
            if (view.getVisibility() != View.VISIBLE) a.findViewById(R.id.toplayout).performClick();
            idle(300);
            return view.getVisibility() == View.VISIBLE;
        });
    }

    private static int count(ReadStoryActivity a) {
        ListAdapter ad = ((ListView) a.findViewById(R.id.storylist)).getAdapter();
        // Before the first page arrives the adapter is null, and this is counted as zero rows.
        return ad == null ? 0 : ad.getCount();
    }

    private static View row(ListView list, int pos) {
        // A fresh view is inflated with no convertView, so checks read the adapter's binding
        // without needing the list to be laid out.
        return list.getAdapter().getView(pos, null, list);
    }

    private static String rowText(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.content)).getText().toString();
    }

    private static boolean side(ListView list, int pos, int rule) {
        View content = row(list, pos).findViewById(R.id.content);
        // A nonzero entry in the rule array means the rule is set on the content view.
        return ((RelativeLayout.LayoutParams) content.getLayoutParams()).getRules()[rule] != 0;
    }

    private static List<String> lines(int chapterId) {
        List<String> out = new ArrayList<>();
        JSONArray all = server.state().getJSONArray("elements");
        for (int i = 0; i < all.size(); i++) {
            JSONObject e = all.getJSONObject(i);
            // Elements are filtered by fkStoryId, which here holds the chapter id, keeping the
            // server's order.
            if (e.getIntValue("fkStoryId") == chapterId) out.add(e.getString("content"));
        }
        return out;
    }

    private static JSONObject record(int userId, int seriesId) {
        JSONArray all = server.state().getJSONArray("records");
        for (int i = 0; i < all.size(); i++) {
            JSONObject r = all.getJSONObject(i);
            // Returns the first record matching both the user and the series, or null while none
            // has been saved yet.
            if (r.getIntValue("fkUserId") == userId && r.getIntValue("fkSeriesId") == seriesId) return r;
        }
        return null;
    }

    private static void resetServer() {
        try {
            server.reset();
        } catch (Exception e) {
            // server.reset throws a checked exception, which is rethrown unchecked so that tests
            // need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static void clearStarted() {
        // Pops started intents until the queue is empty.
        while (nextStarted() != null) { }
    }

    private static void drag(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // Down, move and up events 50 ms apart at mid-height form one drag; moving past the bar's
        // width puts the thumb at its maximum.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
