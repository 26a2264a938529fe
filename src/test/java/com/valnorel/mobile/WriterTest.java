/*
 * Robolectric tests of the authoring screens. They cover StoryWriteActivity's role strip, line
 * entry, drag reordering and saving on pause, StoryPreviewActivity's bubbles, and
 * StorySubmitActivity's submit and edit against the stub server. They also cover the update check
 * driven by a TestScheduler, clearing the image cache when series info is saved, and screens
 * opened only directly. Most tests seed a series and chapter into the local database through
 * localSeries or publishedChapter, which also set the story and chapter fields that writeIntent
 * and the edit intents carry. Server-side results are checked by searching the stub server's JSON
 * state with find.
 */
package com.valnorel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valnorel.mobile.adapters.ContentAdapter;
import com.valnorel.mobile.db.ChapterInfoEntity;
import com.valnorel.mobile.db.DbHelper;
import com.valnorel.mobile.db.StoryInfoEntity;
import com.valnorel.mobile.ui.*;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.SPUtils;
import com.valnorel.mobile.views.MyToolbar;
import com.valnorel.mobile.views.TipDialog;
import com.valnorel.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

/** The author side: write, preview, submit and edit chapters; the update check; cache; dead screens. */
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the window lays the screens out, as on a 720x1280 phone
public class WriterTest extends AppTestBase {

    /**
     * The same number the startup tests log in with.
     */
    private static final String MOBILE = "13800000001";
    /**
     * Three lines in the stored JSON form, with lineNum 1 to 3: a narration line in category 2 and
     * two dialogue lines in category 3 that the preview places on opposite sides.
     */
    private static final String LINES = "[{\"actor\":\"旁白\",\"content\":\"It rained.\",\"elementCategory\":2,\"index\":1,\"lineNum\":1},"
            + "{\"actor\":\"Ann\",\"content\":\"Hi Bob.\",\"elementCategory\":3,\"index\":1,\"lineNum\":2},"
            + "{\"actor\":\"Bob\",\"content\":\"Hi Ann.\",\"elementCategory\":3,\"index\":2,\"lineNum\":3}]";

    /**
     * Set by localSeries or publishedChapter and then carried by writeIntent and the edit intents.
     */
    private StoryInfoEntity story;
    private ChapterInfoEntity chapter;

    @Test
    public void writeChapterWithRolesLinesDragAndAutosave() throws Exception {
        localSeries(null);
        // Kept as a controller so the test can pause and resume the activity to trigger saving.
        ActivityController<StoryWriteActivity> c = Robolectric.buildActivity(StoryWriteActivity.class, writeIntent()).setup();
        StoryWriteActivity w = c.get();
        RecyclerView roles = w.findViewById(R.id.rolelistview);
        // roles strip: [roles newest first..., 旁白, 场景, add]
        clickRow(roles, 2);
        assertEquals(View.VISIBLE, w.findViewById(R.id.addrolerow).getVisibility());
        ((EditText) w.findViewById(R.id.roleEdit)).setText("Ann");
        w.findViewById(R.id.addbtn).performClick();
        assertEquals(View.GONE, w.findViewById(R.id.addrolerow).getVisibility());
        ((EditText) w.findViewById(R.id.roleEdit)).setText("Ann");
        w.findViewById(R.id.addbtn).performClick();
        assertEquals(w.getString(R.string.rolenameexist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, w.getRoleslist().size());

        addLine(w, "旁白", "It rained.", true);
        addLine(w, "Ann", "Hi.", true);
        assertEquals(2, w.getContentadapter().getList().size());

        RecyclerView lines = w.findViewById(R.id.contentlist);
        // Reads ItemTouchHelper's private mCallback by reflection so onMove can be called
        // directly, without a drag gesture.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) f.get(w.getItemTouchHelper());
        // The list is [It rained., Hi.] with the input row at adapter position 2; moving row 1
        // onto it leaves Hi. at index 1.
        drag.onMove(lines, holder(lines, 1), holder(lines, 2)); // the input row stays last
        assertEquals("Hi.", w.getContentadapter().getList().get(1).getContent());
        // Moving row 0 onto row 1 swaps them, so Ann's line comes first in the saved content.
        drag.onMove(lines, holder(lines, 0), holder(lines, 1));
        idle(20);
        addLine(w, "场景", "Night.", false); // typed, not added

        // Pause, resume, pause: 3 saved entries means the 2 added lines plus the typed one, stored
        // a single time.
        c.pause();
        c.resume(); // a second pause stores the typed line once
        idle(20);
        c.pause();
        ChapterInfoEntity saved = DbHelper.Companion.getDao().getChapterInfoEntityDao().load(chapter.getChapterId());
        JSONArray content = JSON.parseArray(saved.getContent());
        assertEquals(3, content.size());
        // Categories as saved: 3 for a named role, 2 for 旁白, 1 for 场景.
        assertLine(content.getJSONObject(0), "Ann", "Hi.", 3);
        assertLine(content.getJSONObject(1), "旁白", "It rained.", 2);
        assertLine(content.getJSONObject(2), "场景", "Night.", 1);
        // The roles column holds JSON too, with Ann as its first role.
        assertEquals("Ann", JSON.parseArray(saved.getRoles()).getJSONObject(0).getString("name"));
    }

    @Test
    public void previewShowsLinesAsBubbles() {
        localSeries(LINES);
        StoryWriteActivity w = start(StoryWriteActivity.class, writeIntent());
        idle(20);
        // The preview button starts StoryPreviewActivity, which is then launched from the captured
        // intent.
        w.findViewById(R.id.preview).performClick();
        Intent sent = nextStarted();
        assertEquals(StoryPreviewActivity.class.getName(), sent.getComponent().getClassName());
        StoryPreviewActivity p = start(StoryPreviewActivity.class, sent);
        RecyclerView list = p.findViewById(R.id.storylist);
        idle(20);
        // The preview starts with only the first line shown.
        assertEquals(1, list.getAdapter().getItemCount());
        // Narration has its speaker view hidden, and no side is checked for it.
        assertBubble(holder(list, 0).itemView, "It rained.", null, 0);
        View container = p.findViewById(R.id.container);
        // Each touch on the container reveals one more line, so two touches give 3 bubbles.
        touch(container);
        touch(container);
        idle(20);
        assertEquals(3, list.getAdapter().getItemCount());
        // Ann's bubble is aligned left and Bob's right.
        assertBubble(holder(list, 1).itemView, "Hi Bob.", "Ann", RelativeLayout.ALIGN_PARENT_LEFT);
        assertBubble(holder(list, 2).itemView, "Hi Ann.", "Bob", RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    @Test
    public void submitNewSeriesAndChapterForReview() throws Exception {
        login(MOBILE);
        localSeries(LINES);
        StoryWriteActivity w = start(StoryWriteActivity.class, writeIntent());
        idle(20);
        w.findViewById(R.id.next).performClick();
        Intent sent = nextStarted();
        assertEquals(Const.FROM_SUBMIT, sent.getIntExtra("from", -1));
        StorySubmitActivity s = start(StorySubmitActivity.class, sent);
        // Series count before submitting; the final count of before + 1 shows the refused attempt
        // sent nothing.
        int before = server.state().getJSONArray("series").size();
        ((EditText) s.findViewById(R.id.storynameEdit)).setText("");
        // An empty series name is refused with a toast.
        clickRight(s);
        assertEquals("系列名称没有上传", ShadowToast.getTextOfLatestToast());

        ((EditText) s.findViewById(R.id.storynameEdit)).setText("Rain Days");
        clickRight(s);
        waitFor(s::isFinishing);
        assertEquals(s.getString(R.string.submitsuccess), ShadowToast.getTextOfLatestToast());
        JSONObject st = server.state();
        assertEquals(before + 1, st.getJSONArray("series").size());
        JSONObject series = find(st, "series", "title", "Rain Days");
        // Status 1 on the new series and on its chapter marks them as submitted for review.
        assertEquals(1, series.getIntValue("status"));
        JSONObject ch = find(st, "chapters", "fkSeriesId", series.getString("id"));
        assertEquals(1, ch.getIntValue("status"));
        JSONArray lines = new JSONArray();
        // Collects the elements whose fkStoryId is the new chapter's id; their order on the server
        // keeps the written order.
        for (Object e : st.getJSONArray("elements")) if (((JSONObject) e).getIntValue("fkStoryId") == ch.getIntValue("id")) lines.add(e);
        assertEquals(3, lines.size());
        assertEquals("Hi Ann.", lines.getJSONObject(2).getString("content"));
        StoryInfoEntity local = DbHelper.Companion.getDao().getStoryInfoEntityDao().load(series.getLong("id"));
        // Locally, the series is flagged as submitted, and both the series and the chapter move to
        // CHECKING.
        assertTrue(local.getIsSubmited());
        assertEquals(Const.CHECKING, local.getState());
        assertEquals(Const.CHECKING, DbHelper.Companion.getDao().getChapterInfoEntityDao().load(ch.getLong("id")).getState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editSubmittedChapterInfoAndLines() throws Exception {
        login(MOBILE);
        publishedChapter(81);
        Intent edit = new Intent(app(), StorySubmitActivity.class).putExtra("from", Const.FROM_EDIT)
                .putExtra("story", story).putExtra("chapter", chapter);
        StorySubmitActivity s = start(StorySubmitActivity.class, edit);
        ((EditText) s.findViewById(R.id.chapternameEdit)).setText("New call");
        clickRight(s);
        waitFor(s::isFinishing);
        // The edited title reaches the server and sets the chapter's status to 1.
        JSONObject ch = find(server.state(), "chapters", "id", "81");
        assertEquals("New call", ch.getString("title"));
        assertEquals(1, ch.getIntValue("status"));
        ChapterInfoEntity row = DbHelper.Companion.getDao().getChapterInfoEntityDao().load(81L);
        assertEquals(Const.CHECKING, row.getState());
        // under review now: a second edit is refused and sends nothing
        s = start(StorySubmitActivity.class, edit.putExtra("chapter", row));
        ((EditText) s.findViewById(R.id.chapternameEdit)).setText("Again");
        clickRight(s);
        idle(100);
        assertEquals(s.getString(R.string.cannotchange), ShadowToast.getTextOfLatestToast());
        // The refused edit left the server's title unchanged.
        assertEquals("New call", find(server.state(), "chapters", "id", "81").getString("title"));

        publishedChapter(80); // lines come from the server, one is typed (not added), then published
        StoryWriteActivity w = start(StoryWriteActivity.class, writeIntent());
        // Chapter 80 has 6 lines on the server; the test waits until all of them are listed.
        waitFor(() -> w.getContentadapter().getList().size() == 6);
        idle(20);
        addLine(w, "旁白", "电话又响了。", false);
        // Next shows a confirm dialog, and its right button publishes.
        w.findViewById(R.id.next).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        idle(20); // the list lays out under the dialog
        confirm.findViewById(R.id.rightbtn).performClick();
        waitFor(() -> find(server.state(), "chapters", "id", "80").getIntValue("status") == 1);
        JSONArray all = server.state().getJSONArray("elements");
        int n = 0;
        String last = null;
        for (Object e : all) if (((JSONObject) e).getIntValue("fkStoryId") == 80) { n++; last = ((JSONObject) e).getString("content"); }
        // 6 server lines plus the typed one makes 7, and the typed line comes last.
        assertEquals(7, n);
        assertEquals("电话又响了。", last);
        // The local copy of chapter 80 also holds the 7 lines.
        assertEquals(7, JSON.parseArray(DbHelper.Companion.getDao().getChapterInfoEntityDao().load(80L).getContent()).size());
    }

    @Test
    public void syncedLinesKeepOneRolePerSpeakerAndTheirState() {
        login(MOBILE);
        publishedChapter(80); // 女孩 speaks lines 3 and 6
        ActivityController<StoryWriteActivity> c = Robolectric.buildActivity(StoryWriteActivity.class, writeIntent()).setup();
        StoryWriteActivity w = c.get();
        waitFor(() -> w.getContentadapter().getList().size() == 6);
        // Six lines with 女孩 speaking twice give 2 roles, not one role per line.
        assertEquals(2, w.getRoleslist().size());
        assertEquals(1, w.getContentadapter().getList().get(5).getIndex());
        c.pause(); // left unedited: still published
        // Pausing without edits keeps the local chapter SUBMITED.
        assertEquals(Const.SUBMITED, DbHelper.Companion.getDao().getChapterInfoEntityDao().load(80L).getState());
    }

    @Test
    public void updateCheckAsksOrDownloads() throws Exception {
        // A temporary seed file served by a separate stub server on a free port, so the version
        // record can be changed per case.
        File dir = Files.createTempDirectory("seed").toFile();
        File seed = new File(dir, "seed.json");
        writeVersion(seed, "1.0.0", "1.0.0");
        StubServer own = StubServer.start(0, seed);
        // The TestScheduler replaces the computation scheduler, so the 3-second delay of the check
        // runs only when the clock is advanced.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        try {
            Const.Companion.setBASE_URL(own.baseUrl());
            DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
            checkOnMain(clock); // same version
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(0, shadowOf(dm).getRequestCount());

            // Minimum 1.0.0 with latest 1.0.1 is an optional update, so the user is asked.
            writeVersion(seed, "1.0.0", "1.0.1");
            own.reset();
            checkOnMain(clock);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("亲,有版本更新,是否升级?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            // With storage removed, accepting shows a toast and queues no download.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(50);
            assertTrue(ShadowToast.showedToast("抱歉,您没有安装SD卡,不能下载..."));
            assertEquals(0, shadowOf(dm).getRequestCount());

            // A minimum of 1.1.0 forces the update: no new dialog appears, and a download is
            // queued at once.
            writeVersion(seed, "1.1.0", "1.1.0");
            own.reset();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            checkOnMain(clock);
            assertSame(ask, ShadowDialog.getLatestDialog());
            assertEquals(1, shadowOf(dm).getRequestCount());
            // The download id is saved in SP, and the request's URI is the base URL plus the
            // datasource path.
            long id = (Long) SPUtils.INSTANCE.get(SPUtils.DOWNLOAD_ID, -1L);
            assertEquals(own.baseUrl() + "apk/valnorel-1.1.0.apk",
                    shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
            assertTrue(ShadowToast.showedToast("软件更新中..."));
        } finally {
            // Restores the default schedulers, stops the server and deletes the files even when an
            // assert fails, so later tests run normally.
            RxJavaHooks.reset();
            own.stop();
            seed.delete();
            dir.delete();
        }
    }

    @Test
    public void savingSeriesInfoClearsTheImageCache() throws Exception {
        login(MOBILE);
        StoryAddActivity add = start(StoryAddActivity.class, null);
        // A one-byte file under the external cache's image_manager_disk_cache folder stands for a
        // cached cover.
        File cached = new File(add.getExternalCacheDir(), "image_manager_disk_cache/cover.0");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        localSeries(null);
        Intent edit = new Intent(app(), StorySubmitActivity.class).putExtra("from", Const.FROM_SERIES).putExtra("story", story);
        StorySubmitActivity s = start(StorySubmitActivity.class, edit);
        ((EditText) s.findViewById(R.id.storynameEdit)).setText("Renamed");
        clickRight(s);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Renamed", DbHelper.Companion.getDao().getStoryInfoEntityDao().load(story.getStoryId()).getStoryname());
        // Saving series info from FROM_SERIES renames the local series and deletes that cache
        // file.
        assertFalse(cached.exists());
    }

    @Test
    public void screensNothingOpensStillOpen() {
        CreateInfoGuideActivity guide = start(CreateInfoGuideActivity.class, null);
        guide.findViewById(R.id.createbtn).performClick();
        Intent next = nextStarted();
        assertEquals(CreateInfoActivity.class.getName(), next.getComponent().getClassName());
        CreateInfoActivity info = start(CreateInfoActivity.class, next);
        info.findViewById(R.id.save).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof TipDialog && tip.isShowing());

        PriceActivity price = start(PriceActivity.class, null);
        ListView prices = price.findViewById(R.id.pricelist);
        // The price list has 3 rows, and the first shows 100.
        assertEquals(3, prices.getAdapter().getCount());
        View row = prices.getAdapter().getView(0, null, prices);
        assertEquals("100", ((TextView) row.findViewById(R.id.price)).getText().toString());

        // These screens need only to open without finishing.
        for (Class<? extends Activity> cls : new Class[]{InvateFriendActivity.class, HelpActivity.class}) {
            Activity a = start(cls, null);
            assertFalse(a.isFinishing());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A local series and its first chapter, stored as StoryAddActivity stores them. */
    private void localSeries(String content) {
        // Both first-time flags are turned off, and the category list is copied from the stub
        // server's state into SP.
        SPUtils.INSTANCE.put(SPUtils.FIRST_WRITE, false);
        SPUtils.INSTANCE.put(SPUtils.FIRST_SUBMIT, false);
        SPUtils.INSTANCE.put(SPUtils.CATEGORY, server.state().getJSONArray("categories").toJSONString());
        String cover = image();
        // The chapter id derives from the story id: 20170801120000 * 100 + 1 = 2017080112000001,
        // which still fits in a long.
        long id = 20170801120000L;
        story = new StoryInfoEntity();
        story.setStoryId(id);
        story.setChapterId(id * 100 + 1);
        // The owner is whoever SP holds as user id, 0 when no login has run.
        story.setUserId((Long) SPUtils.INSTANCE.get(SPUtils.USERID, 0L));
        story.setStoryname("Rain");
        story.setAuthor("Me");
        story.setDesc("About rain");
        story.setStoryimg(cover);
        story.setState(Const.WRITING);
        story.setCreatetime("2017-08-01 12:00:00");
        story.setModifytime("2017-08-01 12:00:00");
        chapter = new ChapterInfoEntity();
        chapter.setStoryId(id);
        chapter.setChapterId(id * 100 + 1);
        chapter.setChaptername("First");
        chapter.setAuthor("Me");
        chapter.setDesc("It starts");
        chapter.setChapterimg(cover);
        chapter.setEpisode(1);
        chapter.setState(Const.WRITING);
        chapter.setContent(content);
        chapter.setCreatetime("2017-08-01 12:00:00");
        chapter.setModifytime("2017-08-01 12:00:00");
        DbHelper.Companion.addStorySeries(story);
        DbHelper.Companion.addStoryChapter(chapter);
    }

    /** A published chapter of the user's series 65, stored as the sync of series and chapters stores it. */
    private void publishedChapter(long chapterId) {
        SPUtils.INSTANCE.put(SPUtils.FIRST_WRITE, false);
        SPUtils.INSTANCE.put(SPUtils.FIRST_SUBMIT, false);
        // Copies series 65 and the given chapter from the server state, prefixing the cover with
        // the image base URL, and stores both as SUBMITED.
        JSONObject s = find(server.state(), "series", "id", "65");
        JSONObject c = find(server.state(), "chapters", "id", String.valueOf(chapterId));
        story = new StoryInfoEntity(65L, 65L, 1L, 0L, s.getString("title"), Const.Companion.getIMGBAEURL() + s.getString("cover"),
                s.getString("author"), s.getString("introduction"), null, Const.SUBMITED, s.getIntValue("fkCategoryId"),
                s.getString("createTime"), s.getString("updateTime"), s.getString("updateTime"), true);
        chapter = new ChapterInfoEntity(chapterId, 65L, chapterId, c.getString("title"), s.getString("author"), null,
                c.getString("introduction"), c.getIntValue("episode"), Const.SUBMITED, null, null,
                Const.Companion.getIMGBAEURL() + s.getString("cover"), c.getString("createTime"), c.getString("updateTime"),
                c.getString("updateTime"), "", 0, true);
        DbHelper.Companion.addStorySeries(story);
        DbHelper.Companion.addStoryChapter(chapter);
    }

    private Intent writeIntent() {
        return new Intent(app(), StoryWriteActivity.class).putExtra("story", story).putExtra("chapter", chapter);
    }

    /** Selects the input row, picks a role cell, types and, if asked, taps "add row". */
    private void addLine(StoryWriteActivity w, String role, String text, boolean add) {
        // Clicking the input row's speaker brings up the role strip, and the loop then clicks each
        // cell whose text matches the role.
        idle(20);
        w.getContentadapter().getLastViewHolder().getSpeaker().performClick();
        RecyclerView roles = w.findViewById(R.id.rolelistview);
        idle(20);
        for (int i = 0; i < roles.getAdapter().getItemCount(); i++) {
            if (role.equals(((TextView) holder(roles, i).itemView.findViewById(R.id.roleitem)).getText().toString())) clickRow(roles, i);
        }
        ContentAdapter.ViewHolder input = w.getContentadapter().getLastViewHolder();
        input.getContent().setText(text);
        // Without add, the text stays typed in the input row only.
        if (add) w.findViewById(R.id.addrow).performClick();
        idle(20);
    }

    private static void assertLine(JSONObject line, String actor, String content, int category) {
        assertEquals(actor, line.getString("actor"));
        assertEquals(content, line.getString("content"));
        assertEquals(category, line.getIntValue("elementCategory"));
    }

    private static void assertBubble(View row, String content, String speaker, int side) {
        TextView text = row.findViewById(R.id.content);
        assertEquals(content, text.getText().toString());
        TextView who = row.findViewById(R.id.speaker);
        assertEquals(speaker == null ? View.GONE : View.VISIBLE, who.getVisibility());
        if (speaker != null) assertEquals(speaker, who.getText().toString());
        // A RelativeLayout rule is set when its slot in getRules() is nonzero.
        if (side != 0) assertNotEquals(0, ((RelativeLayout.LayoutParams) text.getLayoutParams()).getRules()[side]);
    }

    /**
     * Clicks the first visible TextView child of the toolbar that has a click listener, and fails
     * the test if none has one.
     */
    private static void clickRight(StorySubmitActivity s) {
        MyToolbar bar = s.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        fail("no right button");
    }

    /** Starts the home screen and runs its 3-second update check, its server call made inline. */
    private static void checkOnMain(TestScheduler clock) {
        // Started as if coming from login.
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("from", Const.FROM_LOGIN));
        // The IO scheduler is immediate only while the clock advances, so the server call runs
        // inline; null then puts the default back.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        RxJavaHooks.setOnIOScheduler(null);
        // haschecked shows that the delayed check ran.
        assertTrue(main.getHaschecked());
        idle(50);
    }

    private static void writeVersion(File seed, String min, String latest) throws Exception {
        // Reads the repository's seed each time, so changes from an earlier call don't pile up,
        // then edits its first appVersions entry.
        JSONObject db = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
        JSONObject v = db.getJSONArray("appVersions").getJSONObject(0);
        v.put("minVersion", min);
        v.put("newVersion", latest);
        // The datasource is the path the download URI is built from.
        v.put("datasource", "apk/valnorel-" + latest + ".apk");
        Files.write(seed.toPath(), db.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject find(JSONObject state, String table, String key, String value) {
        // Compares ids as strings through getString, so 65 is found as "65"; throws AssertionError
        // when no row matches.
        for (Object o : state.getJSONArray(table)) if (value.equals(((JSONObject) o).getString(key))) return (JSONObject) o;
        throw new AssertionError("no " + table + " with " + key + "=" + value);
    }

    private static String image() {
        try {
            File f = new File(app().getCacheDir(), "cover.png");
            // The file holds only the PNG signature bytes, with no image data.
            Files.write(f.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            return f.getAbsolutePath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int pos) {
        // Returns null for positions that have not been laid out.
        return list.findViewHolderForAdapterPosition(pos);
    }

    private static void clickRow(RecyclerView list, int pos) {
        // Idles first so the view holders exist before clicking.
        idle(20);
        holder(list, pos).itemView.performClick();
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the view's centre, recycled after dispatch.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2, 0);
        v.dispatchTouchEvent(down);
        down.recycle();
    }
}
