/*
 * Robolectric tests drive the author's screens (series list, series and chapter submit, chapter
 * list, chapter writing) against the StubServer and the app's greenDAO database, then check both
 * the local rows and the server's JSON tables. Most tests sign in, seed drafts straight into the
 * DAO and open each screen through open(), so closeAll() can tear it down afterwards. A started
 * screen is found with next() and opened from that intent, which lets each test walk the same path
 * a user would. Local rows are read back through stored(), so assertions see what was written to
 * the database. review() edits the server's tables between steps to play the reviewer.
 */
package com.valnorel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valnorel.mobile.beans.Chapter;
import com.valnorel.mobile.beans.StoryBean;
import com.valnorel.mobile.db.ChapterInfoEntity;
import com.valnorel.mobile.db.DaoMaster;
import com.valnorel.mobile.db.DaoSession;
import com.valnorel.mobile.db.DbHelper;
import com.valnorel.mobile.db.StoryInfoEntity;
import com.valnorel.mobile.model.*;
import com.valnorel.mobile.ui.StoryAddActivity;
import com.valnorel.mobile.ui.StoryChaptersActivity;
import com.valnorel.mobile.ui.StorySubmitActivity;
import com.valnorel.mobile.ui.StoryWriteActivity;
import com.valnorel.mobile.ui.WebviewActivity;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.SPUtils;
import com.valnorel.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The author's series and chapters (StoryAdd, StorySubmit from a series, StoryChapters). */
public class SeriesTest extends AppTestBase {

    /**
     * Local chapter ids are derived from it as id * 100 + episode, so DRAFT + 1 has its first
     * chapter at (DRAFT + 1) * 100 + 1, which still fits in a long.
     */
    private static final long DRAFT = 20990101000001L; // a local series id as StoryAddActivity makes them
    /**
     * Every controller built by open() is kept here, so closeAll() can destroy each one after the
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void screen() {
        // what MainActivity sets at start: the display size and the categories from the server
        Const.Companion.setScreenWidth(app().getResources().getDisplayMetrics().widthPixels);
        // Both sizes come from the Robolectric display, so layouts that use Const's screen size
        // get the same values on every run.
        Const.Companion.setScreenHeight(app().getResources().getDisplayMetrics().heightPixels);
        // The spinners on the add and submit screens list these categories, so a setSelection(n)
        // index maps to the n-th entry of the server's array, with "首页" left out.
        SPUtils.INSTANCE.put(SPUtils.CATEGORY, server.state().getJSONArray("categories").toJSONString());
    }

    @After
    public void closeAll() {
        // Controllers are closed in the order they were opened.
        for (ActivityController<?> c : opened) {
            try {
                // A failure while closing one controller is swallowed, so the controllers after it
                // are still closed.
                c.pause().stop().destroy(); // leaves no EventBus subscriber behind
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Test
    public void newSeriesIsSavedLocallyListedAgainAndReviewTipOpensHelp() throws Exception {
        // The returned user id is checked later against the userId stored on the new series.
        long user = login("13800000002");
        StoryAddActivity add = open(StoryAddActivity.class, null);
        waitFor(() -> add.getAdapter().getItemCount() == 3); // 66, 67 and 69 (under review)
        ((EditText) add.findViewById(R.id.storynameEdit)).setText("Test");
        ((EditText) add.findViewById(R.id.authorEdit)).setText("me");
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(1); // 言情 ("首页" is left out)
        // Tapping the cover area starts PhotoSelectActivity. The line after it takes that intent,
        // and the result is fed back with the "imgurl" extra as the picker would return it.
        add.findViewById(R.id.addcoverlayout).performClick();
        Intent pick = next("PhotoSelectActivity");
        String cover = imageFile("cover.jpg");
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("imgurl", cover));
        // Saves the series and its first chapter locally; the assertions below read them back from
        // the database.
        add.findViewById(R.id.startwrite).performClick();

        // The new series is listed first, ahead of the three server series.
        StoryInfoEntity s = add.getAdapter().getList().get(0);
        assertEquals("Test", s.getStoryname());
        StoryInfoEntity saved = series(s.getStoryId());
        assertEquals("me", saved.getAuthor());
        // Spinner position 1 (言情) is stored as category id 3.
        assertEquals(3, saved.getFkCategoryId());
        assertEquals(cover, saved.getStoryimg());
        assertEquals(user, saved.getUserId());
        assertEquals(Const.WRITING, saved.getState());
        assertFalse(saved.getIsSubmited());
        // The first chapter follows the id * 100 + 1 rule, and the series' chapterId points at it.
        ChapterInfoEntity first = chapter(s.getStoryId() * 100 + 1);
        assertEquals(1, first.getEpisode());
        assertEquals(saved.getChapterId(), (long) first.getChapterId());
        // After saving, the form is cleared for the next series.
        assertEquals("", ((EditText) add.findViewById(R.id.storynameEdit)).getText().toString());
        // the first series ever shows the guide, whose picture opens the chapters
        assertEquals(View.VISIBLE, add.findViewById(R.id.guidelayout).getVisibility());
        add.findViewById(R.id.guideimg).performClick();
        StoryInfoEntity passed = next("StoryChaptersActivity").getParcelableExtra("story");
        assertEquals(s.getStoryId(), passed.getStoryId());
        // The server still holds its six series, so the new one exists only on the device.
        assertEquals(6, server.state().getJSONArray("series").size()); // nothing sent

        // A second screen reloads the list: the three server series plus the local one, with the
        // new series on top.
        StoryAddActivity again = open(StoryAddActivity.class, null);
        waitFor(() -> again.getAdapter().getItemCount() == 4);
        RecyclerView rv = again.findViewById(R.id.serieslistview);
        assertEquals("Test", text(row(rv, 0), R.id.storyname));

        // a series under review: its delete button only shows the tip, the tip opens the help page
        View review = row(rv, indexOf(again, 69));
        assertEquals("待审", text(review, R.id.deletebtn));
        review.findViewById(R.id.deletebtn).performClick();
        assertEquals(View.VISIBLE, review.findViewById(R.id.deletetip).getVisibility());
        review.findViewById(R.id.deletetip).performClick();
        Intent help = next("WebviewActivity");
        assertEquals(Const.Companion.getHELP_URL(), help.getStringExtra("url"));
        // The help screen's content root holds the WebView as its first child, and its shadow
        // reports the URL that was loaded.
        ViewGroup content = open(WebviewActivity.class, help).findViewById(android.R.id.content);
        assertEquals(Const.Companion.getHELP_URL(), shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void deleteOneOnServerOrLocallyAndSeveralInSelectMode() throws Exception {
        long user = login("13800000001");
        // Series 68 is turned down by the review, which makes it deletable from the list.
        review("series", 68, "status", Const.UNPASS); // turned down: deletable
        // Three drafts, DRAFT + 1 to DRAFT + 3, each with its first chapter, so the list shows
        // three server series plus three local ones.
        for (int i = 1; i <= 3; i++) draft(user, DRAFT + i, "Draft " + i);
        StoryAddActivity add = open(StoryAddActivity.class, null);
        waitFor(() -> add.getAdapter().getItemCount() == 6);
        RecyclerView rv = add.findViewById(R.id.serieslistview);

        // a local draft: the row's delete button removes the series and its chapters
        row(rv, indexOf(add, DRAFT + 1)).findViewById(R.id.deletebtn).performClick();
        // A local draft is removed from the database together with its chapter, without a server
        // call.
        assertNull(series(DRAFT + 1));
        assertNull(chapter((DRAFT + 1) * 100 + 1));
        assertEquals(5, add.getAdapter().getItemCount());

        // a published one: swipe the row open, its button deletes it on the server too
        View rejected = row(rv, indexOf(add, 68));
        // After the swipe, the row is scrolled left by exactly the delete button's width, which
        // shows the button.
        swipeLeft(rv, rejected);
        assertEquals(rejected.findViewById(R.id.deletebtn).getLayoutParams().width, rejected.getScrollX());
        rejected.findViewById(R.id.deletebtn).performClick();
        // The click closes the row again before the delete runs.
        assertEquals(0, rejected.getScrollX());
        // The server delete is asynchronous, so the test waits for the list to shrink.
        waitFor(() -> add.getAdapter().getItemCount() == 4);
        assertNull(series(68L));
        assertNull(find(server.state(), "series", 68));
        // Deleting series 68 on the server also removes chapter 85 there.
        assertNull(find(server.state(), "chapters", 85));

        // several: "编辑", tick the drafts (a published row only shows the tip), "删除"
        TextView edit = add.findViewById(R.id.edit);
        // The first tap enters select mode and relabels the button "删除".
        edit.performClick();
        assertEquals("删除", edit.getText().toString());
        // The two drafts are ticked. For published series 64 the tap only shows the tip and leaves
        // it unchecked.
        for (long id : new long[]{DRAFT + 2, DRAFT + 3, 64}) row(rv, indexOf(add, id)).findViewById(R.id.selectimg).performClick();
        assertFalse(add.getAdapter().getList().get(indexOf(add, 64)).getIsChecked());
        // The second tap deletes the checked rows and leaves select mode.
        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        assertEquals(2, add.getAdapter().getItemCount());
        assertNull(series(DRAFT + 2));
        assertNull(series(DRAFT + 3));
        // The unchecked published series stays on the server.
        assertNotNull(find(server.state(), "series", 64));
    }

    @Test
    public void editSeriesInfoLocallyOrOnServer() throws Exception {
        long user = login("13800000001");
        draft(user, DRAFT, "Draft");
        StoryAddActivity add = open(StoryAddActivity.class, null);
        // Three server series plus the one draft.
        waitFor(() -> add.getAdapter().getItemCount() == 4);
        RecyclerView rv = add.findViewById(R.id.serieslistview);

        // never submitted: saved in the local DB only
        StorySubmitActivity local = editor(rv, indexOf(add, DRAFT));
        // A series that was never submitted hides the radio group, so only the save path applies.
        assertEquals(View.GONE, local.findViewById(R.id.radiogroup).getVisibility());
        // first visit: the server's guide GIF plays, then hides itself
        waitFor(() -> !(Boolean) SPUtils.INSTANCE.get(SPUtils.FIRST_SUBMIT, true) && local.findViewById(R.id.guidegif).getVisibility() == View.GONE);
        ((EditText) local.findViewById(R.id.storynameEdit)).setText("Draft 2");
        ((EditText) local.findViewById(R.id.descEdit)).setText("about");
        ((Spinner) local.findViewById(R.id.spinner)).setSelection(2); // 校园, id 4
        // For a never-submitted series, "保存" writes to the database only; the line that checks the
        // server's JSON has no "Draft 2" in it.
        clickRight(local, "保存");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        StoryInfoEntity d = series(DRAFT);
        assertEquals("Draft 2", d.getStoryname());
        assertEquals("about", d.getDesc());
        assertEquals(4, d.getFkCategoryId());
        assertEquals(Const.WRITING, d.getState());
        // The list row picks up the new title once the screen refreshes it.
        waitFor(() -> "Draft 2".equals(text(row(rv, indexOf(add, DRAFT)), R.id.storyname)));
        assertFalse(server.state().toJSONString().contains("Draft 2"));

        // published: a title already taken is refused by the server and nothing changes
        StorySubmitActivity remote = editor(rv, indexOf(add, 64));
        // A published series shows the radio group and publishes through the server.
        assertEquals(View.VISIBLE, remote.findViewById(R.id.radiogroup).getVisibility());
        ((EditText) remote.findViewById(R.id.storynameEdit)).setText("午夜电台");
        clickRight(remote, "发布");
        waitFor(() -> "故事系列标题已存在!".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the local state is still SUBMITED and the server row keeps its
        // status.
        assertEquals(Const.SUBMITED, series(64L).getState());
        assertEquals(2, find(server.state(), "series", 64).getIntValue("status"));

        // then a new title and author, synced to the chapters: under review on both sides
        ((EditText) remote.findViewById(R.id.storynameEdit)).setText("风筝");
        ((EditText) remote.findViewById(R.id.authorEdit)).setText("木木");
        // A radio option is chosen before publishing again.
        remote.findViewById(R.id.radio2).performClick();
        clickRight(remote, "发布");
        // The screen finishes itself once the server accepts the change.
        waitFor(remote::isFinishing);
        JSONObject s = find(server.state(), "series", 64);
        assertEquals("风筝", s.getString("title"));
        assertEquals(Const.CHECKING, s.getIntValue("status"));
        // The new author is also written to chapter 79 of series 64.
        assertEquals("木木", find(server.state(), "chapters", 79).getString("author"));
        StoryInfoEntity local64 = series(64L);
        assertEquals(Const.CHECKING, local64.getState());
        assertEquals("风筝", local64.getStoryname());
    }

    @Test
    public void chaptersOfASubmittedSeriesComeFromTheServer() throws Exception {
        login("13800000001");
        StoryAddActivity add = open(StoryAddActivity.class, null);
        waitFor(() -> add.getAdapter().getItemCount() == 3);
        // Tapping a series' cover opens its chapters.
        row(add.findViewById(R.id.serieslistview), indexOf(add, 64)).findViewById(R.id.storyimg).performClick();
        StoryChaptersActivity ch = open(StoryChaptersActivity.class, next("StoryChaptersActivity"));
        // The adapter stays null until the server's chapters arrive, hence the null check before
        // counting.
        waitFor(() -> ch.getAdapter() != null && ch.getAdapter().getItemCount() == 2);
        assertEquals("消失的风筝", text(row(ch.findViewById(R.id.chapterslist), 0), R.id.chapter));
        // Server chapters are stored locally under their server ids and keep their submitted
        // state.
        ChapterInfoEntity c79 = chapter(79L);
        assertEquals(64L, (long) c79.getStoryId());
        assertEquals(79L, c79.getServerchapterId());
        assertEquals(Const.SUBMITED, c79.getState());
        assertTrue(c79.getIsSubmited());
        // a submitted chapter cannot be deleted
        row(ch.findViewById(R.id.chapterslist), 0).findViewById(R.id.editimg).performClick();
        // Sheet entry 1 is delete, which is refused for a submitted chapter.
        pickSheet(1);
        assertEquals(app().getString(R.string.cannotdelete), ShadowToast.getTextOfLatestToast());
        // the review turns 79 down: the next sync (as on coming back) takes the newer server row
        review("chapters", 79, "status", Const.UNPASS, "attribute04", "太短了", "updateTime", "2017-08-01 00:00:00");
        // Reloads as the screen would when the user comes back to it.
        ch.loadData();
        waitFor(() -> chapter(79L).getState() == Const.UNPASS);
        assertEquals("太短了", chapter(79L).getFadeback());
        assertEquals("未通过", text(row(ch.findViewById(R.id.chapterslist), 0), R.id.state));
        // The sync updates the existing rows rather than adding copies, so there are still two.
        assertEquals(2, stored().getChapterInfoEntityDao().count());
    }

    @Test
    public void chaptersAddDeleteRenumberThenFirstSubmission() throws Exception {
        long user = login("13800000001");
        draft(user, DRAFT, "Kites");
        StoryInfoEntity story = series(DRAFT);
        // The series is handed over as the "story" extra, as StoryAddActivity does.
        StoryChaptersActivity ch = open(StoryChaptersActivity.class, new Intent(app(), StoryChaptersActivity.class).putExtra("story", story));
        RecyclerView list = ch.findViewById(R.id.chapterslist);
        assertEquals(1, ch.getAdapter().getItemCount());
        // Each tap adds the next episode: two taps give episodes 2 and 3 with ids DRAFT * 100 + 2
        // and + 3.
        ch.findViewById(R.id.add).performClick();
        ch.findViewById(R.id.add).performClick();
        assertEquals(3, chapter(DRAFT * 100 + 3).getEpisode());
        // delete episode 2 (list is newest first): episode 3 becomes 2, under the id of 2
        row(list, 1).findViewById(R.id.editimg).performClick();
        pickSheet(1);
        // The confirm dialog's right button carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.rightbtn).performClick();
        assertEquals(2, ch.getAdapter().getItemCount());
        // The row with id + 3 is gone, and id + 2 now holds former episode 3 as episode 2.
        assertNull(chapter(DRAFT * 100 + 3));
        assertEquals(2, chapter(DRAFT * 100 + 2).getEpisode());

        // publish episode 1: its dialog leads to the submit screen, which uploads series and chapter
        row(list, 1).findViewById(R.id.editimg).performClick();
        // Sheet entry 0 is the publish choice for an unsubmitted chapter.
        pickSheet(0);
        Intent submitIntent = next("StorySubmitActivity");
        assertEquals(Const.FROM_SUBMIT, submitIntent.getIntExtra("from", 0));
        // The extras come through a Parcel, as they would on a device, so the submit screen works
        // on its own copy of the series.
        StorySubmitActivity submit = open(StorySubmitActivity.class, parceled(submitIntent));
        clickRight(submit, "发布");
        waitFor(submit::isFinishing);
        JSONObject series = null;
        // The server gives the series its own id, so it is found by title.
        for (Object o : server.state().getJSONArray("series")) if ("Kites".equals(((JSONObject) o).getString("title"))) series = (JSONObject) o;
        assertEquals(Const.CHECKING, series.getIntValue("status"));
        long sid = series.getLongValue("id");
        JSONObject chapter = null;
        for (Object o : server.state().getJSONArray("chapters")) if (((JSONObject) o).getLongValue("fkSeriesId") == sid) chapter = (JSONObject) o;
        assertEquals(Const.CHECKING, chapter.getIntValue("status"));
        assertEquals(1, chapter.getIntValue("episode"));
        // The draft id is replaced locally by the server's id, sid.
        assertNull(series(DRAFT));
        StoryInfoEntity s = series(sid);
        assertEquals(Const.CHECKING, s.getState());
        assertTrue(s.getIsSubmited());
        ChapterInfoEntity c = chapter(chapter.getLongValue("id"));
        assertEquals(Const.CHECKING, c.getState());
        assertEquals(sid, (long) c.getStoryId());
        // The remaining local chapter is moved to the server's series id as well.
        assertEquals(sid, (long) chapter(DRAFT * 100 + 2).getStoryId());
        ch.loadData(); // back on the chapters: a submitted series loads from the server
        // Row 1 is episode 1, now shown as under review.
        waitFor(() -> "审核中".equals(text(row(list, 1), R.id.state)));

        // chapter 2, written from the same screen, goes up as chapter 2 of that series
        row(list, 0).performClick();
        StoryWriteActivity write = open(StoryWriteActivity.class, next("StoryWriteActivity"));
        // Laying out a row creates the view holders, so getLastViewHolder() has a line to edit.
        row(write.findViewById(R.id.contentlist), 0); // lays the lines out
        write.getContentadapter().getLastViewHolder().getContent().setText("The kite is gone.");
        // "next" leads from writing to the submit screen for this chapter.
        write.findViewById(R.id.next).performClick();
        StorySubmitActivity second = open(StorySubmitActivity.class, next("StorySubmitActivity"));
        // Picks a chapter cover through PhotoSelectActivity, answered on the next line.
        second.findViewById(R.id.addchaptertext).performClick();
        shadowOf(second).receiveResult(next("PhotoSelectActivity"), Activity.RESULT_OK,
                new Intent().putExtra("imgurl", imageFile("kites2.jpg")));
        ((EditText) second.findViewById(R.id.chapternameEdit)).setText("Kites 2");
        ((EditText) second.findViewById(R.id.chapterauthorEdit)).setText("me");
        ((EditText) second.findViewById(R.id.chapterdescEdit)).setText("gone");
        clickRight(second, "发布");
        waitFor(second::isFinishing);
        JSONObject two = null;
        // The chapter is matched by series id and episode 2.
        for (Object o : server.state().getJSONArray("chapters")) if (((JSONObject) o).getLongValue("fkSeriesId") == sid && ((JSONObject) o).getIntValue("episode") == 2) two = (JSONObject) o;
        assertEquals("Kites 2", two.getString("title"));
    }

    @Test
    public void deletingAChapterRenumbersEachLaterOneOnce() throws Exception {
        // User 0 and no sign-in: this test only touches local chapters.
        draft(0, DRAFT, "Kites");
        StoryChaptersActivity ch = open(StoryChaptersActivity.class, new Intent(app(), StoryChaptersActivity.class).putExtra("story", series(DRAFT)));
        // Three taps give four episodes, listed [4, 3, 2, 1].
        for (int i = 0; i < 3; i++) ch.findViewById(R.id.add).performClick();
        // delete episode 2 of 4 (newest first): 3 and 4 become 2 and 3
        row(ch.findViewById(R.id.chapterslist), 2).findViewById(R.id.editimg).performClick();
        pickSheet(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.rightbtn).performClick();
        // Three chapter rows remain: ids + 1, + 2 and + 3.
        assertEquals(3, stored().getChapterInfoEntityDao().count());
        assertEquals(2, chapter(DRAFT * 100 + 2).getEpisode());
        // Each later chapter moved down by exactly one, so episode 4 became 3, not 2.
        assertEquals(3, chapter(DRAFT * 100 + 3).getEpisode());
        // A Chapter round-trips through a Parcel with recommend and readCount intact.
        Chapter c = new Chapter();
        c.setRecommend(1);
        c.setReadCount(7);
        Chapter back = parceled(new Intent().putExtra("c", c)).getParcelableExtra("c");
        assertEquals(1, back.getRecommend());
        assertEquals(7, back.getReadCount());
    }

    @Test
    public void failedWriterRequestsReachTheirListeners() throws Exception {
        List<Integer> codes = new ArrayList<>();
        // The request reaches the server but nobody is signed in, so its listener gets code 120.
        new IStoryChaptersModelImpl().syncStoryContent(80L, new IStoryChaptersModel.OnSyncStateListener() {
            public void onSuccess(List<StoryBean> l) { }
            public void onFailed(int code) { codes.add(code); } });
        waitFor(() -> codes.size() == 1); // not signed in: retCode 120
        // Port 0 lets the system pick a free port. Stopping the server leaves a base URL where
        // nothing listens.
        StubServer gone = StubServer.start(0);
        gone.stop();
        // From here on each request fails to connect, and each of the six listeners below is
        // expected to get -1.
        Const.Companion.setBASE_URL(gone.baseUrl()); // no server there: every request fails
        StoryInfoEntity s = new StoryInfoEntity();
        ChapterInfoEntity c = new ChapterInfoEntity();
        c.setChapterId(80L);
        c.setContent("[]");
        IStorySubmitModel.OnUpdateContentListener rec = new IStorySubmitModel.OnUpdateContentListener() {
            public void onSuccess() { }
            public void onFailed(int code) { codes.add(code); } };
        IStoryAddModel.OnDeleteStateListener del = new IStoryAddModel.OnDeleteStateListener() {
            public void onSuccess() { }
            public void onFailed(int code) { codes.add(code); } };
        new IStoryChaptersModelImpl().delete(s, c, new IStoryChaptersModel.OnDeleteStateListener() {
            public void onSuccess(ChapterInfoEntity e) { }
            public void onFailed(int code) { codes.add(code); } });
        IStorySubmitModelImpl submit = new IStorySubmitModelImpl();
        submit.updateSeriesInfo(s, false, new IStorySubmitModel.OnUpdateSeriesInfoListener() {
            public void onSuccess() { }
            public void onFailed(int code) { codes.add(code); } });
        submit.updateChapterInfo(c, new IStorySubmitModel.OnUpdateChapterInfoListener() {
            public void onSuccess() { }
            public void onFailed(int code) { codes.add(code); } });
        submit.updateStoryElement(c, rec);
        new IStoryAddModelImpl().deleteSingleSeries(s, del);
        new IStoryAddModelImpl().deleteMultiSeries(new ArrayList<>(), del);
        // One code from the signed-out call plus six from the failed connections.
        waitFor(() -> codes.size() == 7);
        assertEquals(Integer.valueOf(120), codes.get(0));
        for (int i = 1; i < 7; i++) assertEquals(Integer.valueOf(-1), codes.get(i));
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Builds the controller with the given intent, or with a default one when intent is null.
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        opened.add(c);
        // setup() runs create, start, postCreate, resume and visible before the activity is
        // returned.
        return c.setup().get();
    }

    private static DaoSession dao() {
        // The app's own session, used for inserts so the app sees them as its own rows.
        return DbHelper.Companion.getDao();
    }

    /** Rows as stored, read through a session of its own (no identity scope, the app's untouched). */
    private static DaoSession stored() {
        // A new session on the same database for each call: its loads come from the tables, not
        // from entities the app's session keeps in memory.
        return new DaoMaster(dao().getDatabase()).newSession(IdentityScopeType.None);
    }

    private static StoryInfoEntity series(long id) {
        // load() returns null when no row has this id; the tests use that to check deletions.
        return stored().getStoryInfoEntityDao().load(id);
    }

    private static ChapterInfoEntity chapter(long id) {
        return stored().getChapterInfoEntityDao().load(id);
    }

    /** A local series with its first chapter written (content, covers), as the add and write screens leave it. */
    private static void draft(long user, long id, String title) throws Exception {
        // The times end in the id's last digit, so the drafts get different times: DRAFT + 2 ends
        // in 3, so its times end in 3.
        String time = "2099-01-01 00:00:0" + (id % 10);
        // State WRITING and not submitted. The chapter id argument matches the first chapter
        // inserted below.
        dao().getStoryInfoEntityDao().insert(new StoryInfoEntity(id, 0, user, id * 100 + 1, title, imageFile(id + "s.jpg"),
                "me", "intro", "悬疑", Const.WRITING, 2, time, time, time, false));
        // One line of chapter content, in the JSON list form the chapter stores.
        String lines = "[{\"lineNum\":1,\"actor\":\"A\",\"content\":\"hi\",\"elementCategory\":0}]";
        // Id id * 100 + 1, episode 1, with the same times as its series.
        dao().getChapterInfoEntityDao().insert(new ChapterInfoEntity(id * 100 + 1, id, 0, title + " 1", "me", "悬疑", "first",
                1, Const.WRITING, lines, "[]", imageFile(id + "c.jpg"), time, time, time, null, 0, false));
    }

    private static String imageFile(String name) throws Exception {
        // A file in the app's cache dir whose path serves as the image path for covers.
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only these few fixed bytes are written; the tests use nothing but the path.
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 0x10, 'J', 'F', 'I', 'F', 0});
        }
        return f.getAbsolutePath();
    }

    private static String text(View v, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The next started activity of this class (others started before it are skipped). */
    /** The intent as a phone hands it to the next screen: through a Parcel, so no object is shared. */
    private static Intent parceled(Intent intent) {
        // The intent is written into a Parcel and then read back out as a new Intent.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds to the start; without it the read would begin at the end of the written data.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // Hands the Parcel back to the pool once the copy is made.
        p.recycle();
        // Lets the copy's Parcelable extras, such as the series, be read with the app's class
        // loader.
        copy.setExtrasClassLoader(StoryInfoEntity.class.getClassLoader());
        return copy;
    }

    /**
     * Returns the next started intent for this screen class, so an assertion can check its extras
     * before the screen is opened.
     */
    private static Intent next(String simpleName) {
        // Started intents are taken in order. Any that do not match are consumed and lost to later
        // calls.
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            // Matching on "." plus the simple name keeps, for example, "StorySubmitActivity" from
            // matching a longer name that merely ends with it.
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("." + simpleName)) return i;
        }
        throw new AssertionError(simpleName + " not started");
    }

    private static int indexOf(StoryAddActivity add, long storyId) {
        List<StoryInfoEntity> list = add.getAdapter().getList();
        // Positions are adapter positions, so rows added or removed change them; callers look them
        // up right before use.
        for (int i = 0; i < list.size(); i++) if (list.get(i).getStoryId() == storyId) return i;
        throw new AssertionError("series " + storyId + " not listed");
    }

    /** The laid-out row view of an adapter position (after a frame, so a changed list is bound). */
    private static View row(RecyclerView rv, int pos) {
        // Lets pending main-thread work run first, so a changed list is bound.
        idle(20);
        rv.scrollToPosition(pos);
        // A fixed 480 by 800 size gives the list a frame to lay out its rows in.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        // Throws NullPointerException if the position is not laid out on screen.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void swipeLeft(RecyclerView rv, View row) {
        // Touches at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // X positions from right to left; the last is 250 pixels left of the first.
        int[] xs = {400, 380, 330, 260, 200, 150};
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN, the last is UP, and the ones between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 16 ms apart, one per frame, starting at the current uptime.
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, action, xs[i], y, 0);
            rv.dispatchTouchEvent(e);
            e.recycle();
        }
        // Gives the row's scroll time to settle before the caller reads getScrollX().
        idle(400);
    }

    /** The row's "point" sheet, "编辑" → the StorySubmitActivity the app starts. */
    private StorySubmitActivity editor(RecyclerView rv, int pos) {
        // The row's "point" button opens the sheet; entry 0 is "编辑".
        row(rv, pos).findViewById(R.id.point).performClick();
        pickSheet(0);
        Intent i = next("StorySubmitActivity");
        // The submit screen is started in its series mode.
        assertEquals(Const.FROM_SERIES, i.getIntExtra("from", 0));
        StorySubmitActivity a = open(StorySubmitActivity.class, i);
        // Gives the screen time to load the series into its fields.
        idle(100);
        return a;
    }

    private static void pickSheet(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The sheet's entries are a ListView under R.id.content.
        ListView lv = d.findViewById(R.id.content);
        // Builds a fresh view for the entry and clicks it, as a tap on that entry would.
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
    }

    /** Clicks MyToolbar's right text button, checking its label. */
    private static void clickRight(Activity a, String label) {
        // Scans only the toolbar's direct children.
        ViewGroup bar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            // Only a visible TextView with exactly this label counts, and the first such child is
            // clicked.
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.getVisibility() == View.VISIBLE) {
                v.performClick();
                return;
            }
        }
        // Fails the test if no visible button has this label, for example when the screen shows a
        // different action.
        throw new AssertionError("no right button " + label);
    }

    private static JSONObject find(JSONObject state, String table, int id) {
        // A linear scan of the named table, comparing ids as ints; returns null if no row matches.
        for (Object o : state.getJSONArray(table)) if (((JSONObject) o).getIntValue("id") == id) return (JSONObject) o;
        return null;
    }

    /** The stand-in has no review desk: this plays the reviewer, changing a row of its tables. */
    private static void review(String table, int id, Object... kv) throws Exception {
        // The server's tables live in its private "db" field, reached here by reflection.
        Field f = StubServer.class.getDeclaredField("db");
        f.setAccessible(true);
        // The rows are changed while holding the server object's lock.
        synchronized (server) {
            for (Object o : ((JSONObject) f.get(server)).getJSONArray(table)) {
                JSONObject r = (JSONObject) o;
                // Arguments come in key and value pairs: even positions are keys, odd positions
                // their values. Every row with this id gets each pair.
                if (r.getIntValue("id") == id) for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
            }
        }
    }
}
