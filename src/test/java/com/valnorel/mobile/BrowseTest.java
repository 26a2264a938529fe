package com.valnorel.mobile;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.valnorel.mobile.adapters.TypesAdapter;
import com.valnorel.mobile.beans.Chapter;
import com.valnorel.mobile.beans.Story;
import com.valnorel.mobile.db.DbHelper;
import com.valnorel.mobile.db.StoryHistoryEntity;
import com.valnorel.mobile.fragments.HomeFragment;
import com.valnorel.mobile.fragments.OtherStoryFragment;
import com.valnorel.mobile.model.IChapterDetialModel;
import com.valnorel.mobile.model.IChapterDetialModelImpl;
import com.valnorel.mobile.model.IOtherStoryModel;
import com.valnorel.mobile.model.IOtherStoryModelImpl;
import com.valnorel.mobile.ui.ChaptersDetialActivity;
import com.valnorel.mobile.ui.MainActivity;
import com.valnorel.mobile.ui.ReadStoryActivity;
import com.valnorel.mobile.ui.SearchActivity;
import com.valnorel.mobile.ui.StoryIntroduceActivity;
import com.valnorel.mobile.ui.TimerActivity;
import com.valnorel.mobile.ui.TypesActivity;
import com.valnorel.mobile.util.BlurUtil;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.SPUtils;
import com.valnorel.mobile.views.StoryItemView;
import com.valnorel.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home list, categories, the introduction page, the chapter list, the hot list. */
public class BrowseTest extends AppTestBase {

    /** A stand-in on a changed copy of the seed, for the tests that need other data. */
    private StubServer own;

    /**
     * Runs after every test; own stays null unless the test called useSeed, and the first test
     * sets it back to null after stopping it itself.
     */
    @After
    public void stopOwn() {
        if (own != null) own.stop();
    }

    @Test
    public void homeListShowsRowsOfThreeLoadsMoreAndRefreshes() throws Exception {
        // Each copy gets a date from "2017-06-09" (i = 1) down to "2017-06-01" (i = 9), so S9 is
        // the oldest and S8 and S9 are the two series that spill onto page 2.
        useSeed(seed -> {
            JSONArray series = seed.getJSONArray("series");
            for (int i = 1; i <= 9; i++) { // 14 published in all: page 1 has 12, page 2 has 2
                // Round-tripping through a JSON string makes an independent copy, so changing id
                // and title leaves series 0 untouched.
                JSONObject s = JSON.parseObject(series.getJSONObject(0).toJSONString());
                s.put("id", 100 + i);
                s.put("title", "S" + i);
                s.put("updateTime", "2017-06-0" + (10 - i) + " 00:00:00");
                series.add(s);
            }
        });
        // Expected titles in the same newest-first order the home list uses.
        List<String> titles = publishedSeries(own.state()).stream().map(s -> s.getString("title")).collect(Collectors.toList());
        MainActivity main = start(MainActivity.class, homeIntent());
        ListView list = main.findViewById(R.id.homelistview);
        ViewGroup refresh = main.findViewById(R.id.refreshview);
        // Page 1's 12 series in rows of three make four rows; row 3 holds titles 9 to 11.
        waitFor(() -> list.getCount() == 4);
        assertEquals(titles.subList(0, 3), row(list, 0));
        assertEquals(titles.subList(9, 12), row(list, 3));

        scrollToEnd(list); // the end of the list asks for page 2, which is appended
        // The spinner is checked straight after the scroll, before any idling, so it must be shown
        // as soon as load-more begins.
        assertTrue(spinnerShown(refresh));
        waitFor(() -> list.getCount() == 5);
        // Two series on page 2 leave the third cell of the new row empty, and row 0 still matching
        // shows page 2 was appended, not swapped in.
        assertEquals(Arrays.asList("S8", "S9", ""), row(list, 4));
        assertEquals(titles.subList(0, 3), row(list, 0));

        // The next scroll is made only once the previous load has finished and hidden its spinner.
        waitFor(() -> !spinnerShown(refresh));
        scrollToEnd(list); // page 3 is empty: "no more data", and load-more is turned off
        waitFor(() -> app().getString(R.string.nomoredata).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !spinnerShown(refresh));
        scrollToEnd(list);
        // With load-more off, a further scroll shows no spinner and leaves the five rows as they
        // are.
        assertFalse(spinnerShown(refresh));
        assertEquals(5, list.getCount());

        main.findViewById(R.id.fragmenthome_top).performClick(); // refresh: cleared, page 1 again
        // Checked with no idling in between: the refresh clears the list before the reply for page
        // 1 arrives.
        assertEquals(0, list.getCount());
        waitFor(() -> list.getCount() > 0);
        assertEquals(4, list.getCount());
        assertEquals(titles.subList(0, 3), row(list, 0));
        scrollToEnd(list); // load-more is on again and starts from page 2
        waitFor(() -> list.getCount() == 5);
        assertEquals(Arrays.asList("S8", "S9", ""), row(list, 4));

        // own is set to null so stopOwn does not stop it a second time; BASE_URL still names the
        // stopped server, so the refresh request fails.
        own.stop(); // a failed request says so
        own = null;
        main.findViewById(R.id.fragmenthome_top).performClick();
        waitFor(() -> app().getString(R.string.nodata).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getCount());
    }

    @Test
    public void categoriesPutTheirListIntoMainAndLeadHomeOrToTheHotList() {
        MainActivity main = start(MainActivity.class, homeIntent());
        ListView home = main.findViewById(R.id.homelistview);
        // The types screen is built from the saved category list, so the test waits until the home
        // screen has stored it.
        waitFor(() -> home.getCount() > 0 && !((String) SPUtils.INSTANCE.get(SPUtils.CATEGORY, "")).isEmpty());

        TypesActivity types = openTypes(main, R.id.titleimg);
        ImageView bg = types.findViewById(R.id.bgimg);
        assertNotNull(BlurUtil.INSTANCE.getBitmap());
        // The types background is the very bitmap BlurUtil holds, not a copy of it.
        assertSame(BlurUtil.INSTANCE.getBitmap(), ((BitmapDrawable) bg.getDrawable()).getBitmap());
        RecyclerView rows = types.findViewById(R.id.recyclerview);
        JSONArray categories = server.state().getJSONArray("categories");
        // Position i shows categories[i], followed by two extra cells: the hot-list cell and,
        // last, an empty one.
        assertEquals(categories.size() + 2, rows.getAdapter().getItemCount());

        JSONObject romance = categories.getJSONObject(2);
        click(rows, 2);
        // Picking a category finishes the types screen at once; the idle then lets MainActivity
        // swap in the category's fragment.
        assertTrue(types.isFinishing());
        idle(20);
        assertTrue(shown(main) instanceof OtherStoryFragment);
        TextView title = main.findViewById(R.id.ct_title);
        assertEquals(romance.getString("name"), title.getText().toString());
        ListView lv = main.findViewById(R.id.lv_content);
        waitFor(() -> lv.getCount() > 0);
        List<String> expected = publishedSeries(server.state()).stream()
                .filter(s -> s.getIntValue("fkCategoryId") == romance.getIntValue("id"))
                .map(s -> s.getString("title")).collect(Collectors.toList());
        assertEquals(1, lv.getCount());
        assertEquals(expected.get(0), row(lv, 0).get(0));

        // The category screen opens the types screen from its title, not from the home title
        // image.
        types = openTypes(main, R.id.ct_title); // row 0 goes back home
        click(types.findViewById(R.id.recyclerview), 0);
        idle(20);
        assertTrue(shown(main) instanceof HomeFragment);
        ListView home2 = main.findViewById(R.id.homelistview);
        // The home fragment is new, so its list is looked up again; with the unedited seed it
        // fills two rows.
        waitFor(() -> home2.getCount() == 2);

        types = openTypes(main, R.id.titleimg); // the second-to-last cell opens the hot list
        RecyclerView rows2 = types.findViewById(R.id.recyclerview);
        // With n categories, position n is the hot-list cell and n + 1 the empty cell.
        click(rows2, rows2.getAdapter().getItemCount() - 2);
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void moreThanEightCategoriesKeepTheirNamesInReusedCellsAndOpenTheirList() {
        MainActivity main = start(MainActivity.class, homeIntent());
        waitFor(() -> !((String) SPUtils.INSTANCE.get(SPUtils.CATEGORY, "")).isEmpty());
        // Const.CATEGORY is static and outlives this test, so the served value is kept to be put
        // back at the end.
        String served = Const.Companion.getCATEGORY();
        JSONArray categories = JSON.parseArray(served);
        for (int i = 1; i <= 4; i++) categories.add(new JSONObject().fluentPut("id", 100 + i).fluentPut("name", "C" + i));
        Const.Companion.setCATEGORY(categories.toJSONString()); // as a server with ten would send
        TypesActivity types = openTypes(main, R.id.titleimg);
        RecyclerView rows = types.findViewById(R.id.recyclerview);
        TypesAdapter adapter = (TypesAdapter) rows.getAdapter();
        // Holders are made and bound by hand to copy how a RecyclerView reuses one cell's view for
        // another position while scrolling.
        TypesAdapter.ViewHolder cell = adapter.onCreateViewHolder(rows, 0);
        adapter.onBindViewHolder(cell, 10); // the search cell's view, reused for a category on scrolling
        adapter.onBindViewHolder(cell, 9);
        // After the search cell's binding, a category binding must show its name view again and
        // with its own name, C4 at position 9.
        assertEquals(View.VISIBLE, cell.getColortextview().getVisibility());
        assertEquals("C4", cell.getColortextview().getText().toString());
        adapter.onBindViewHolder(cell, 11); // the empty cell's view, reused for search
        adapter.onBindViewHolder(cell, 10);
        // Likewise the empty cell's binding must not leave the search cell's label hidden.
        assertEquals(View.VISIBLE, cell.getTypetxt().getVisibility());

        // Scrolling first makes position 9 a laid-out row, so click finds a holder for it.
        rows.scrollToPosition(9);
        click(rows, 9);
        idle(20);
        assertEquals("C4", ((TextView) main.findViewById(R.id.ct_title)).getText().toString());
        Const.Companion.setCATEGORY(served);
    }

    @Test
    public void introductionClosesOnATapAndFailedListsReportIt() {
        // A blank Story has no chapters to show; the test only checks how the page closes.
        StoryIntroduceActivity intro = start(StoryIntroduceActivity.class,
                new Intent(app(), StoryIntroduceActivity.class).putExtra("story", new Story()));
        View container = intro.findViewById(R.id.container);
        long t = SystemClock.uptimeMillis();
        // A full tap, down then up 50 ms later at the same point (100, 400), made by hand because
        // the page reacts to touch events on its container.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(intro.isFinishing());
        // Closing on a tap starts no other screen.
        assertNull(nextStarted());

        // Array slots because the anonymous listeners can only write to effectively final locals.
        boolean[] failed = new boolean[2];
        new IChapterDetialModelImpl().getChapteDetials(9999, new IChapterDetialModel.OnGetchapterListener() {
            @Override public void onSuccess(List<Chapter> list) { }
            @Override public void onFailed() { failed[0] = true; }
        });
        // Series 9999 is not in the seed, so the chapter request reports failure.
        waitFor(() -> failed[0]); // no such series
        // Nothing listens on port 1 of the loopback address, so this request fails to connect;
        // startServer points BASE_URL back before the next test.
        Const.Companion.setBASE_URL("http://127.0.0.1:1/");
        new IOtherStoryModelImpl().loadOtherStory(2, 1, 12, new IOtherStoryModel.OnLoadDataListener() {
            @Override public void onSuccess(ArrayList<ArrayList<Story>> list) { }
            @Override public void onFailed() { failed[1] = true; }
        });
        waitFor(() -> failed[1]); // no server
    }

    @Test
    public void introductionPicksTheRecommendedChapterAndStartsReading() throws Exception {
        // Chapters 78 and 79 belong to series 64 and chapter 80 to series 65, as the checks below
        // show.
        useSeed(seed -> { // series 64 recommends its 2nd chapter, series 65 recommends none
            for (Object o : seed.getJSONArray("chapters")) {
                JSONObject c = (JSONObject) o;
                int id = c.getIntValue("id");
                if (id == 78 || id == 80) c.put("recommend", 0);
                if (id == 79) c.put("recommend", 1);
            }
        });
        JSONObject db = own.state();
        MainActivity main = start(MainActivity.class, homeIntent());
        ListView list = main.findViewById(R.id.homelistview);
        waitFor(() -> list.getCount() > 0);
        // 64 is the third cover of row 0; a saved place in its 2nd chapter is used
        DbHelper.Companion.getDao().getStoryHistoryEntityDao().insertOrReplace(
                new StoryHistoryEntity(64, 79L, "t", "a", "c", 2, 7));
        StoryIntroduceActivity intro = openIntro(list, R.id.storyitem3, 64);
        // "2/2" means the page settled on the second of two chapters, the recommended one.
        waitFor(() -> text(intro, R.id.otherparts).endsWith("2/2"));
        assertTrue(text(intro, R.id.storyname).endsWith("-第2章"));
        assertEquals(byId(db, "chapters", 79).getString("readCount"), text(intro, R.id.count));
        // The read count is the picked chapter's (79) while the description shown is the first
        // chapter's (78).
        assertEquals(byId(db, "chapters", 78).getString("introduction"), text(intro, R.id.description));
        intro.findViewById(R.id.startimg).performClick();
        assertReader(nextStarted(), 64, 79, 2, 7);
        // Starting to read stores the series as the last one clicked.
        assertEquals(64, SPUtils.INSTANCE.get(SPUtils.LAST_CLICK_STORY_ID, 0));

        // 65 (first cover) has no recommended chapter: chapter 1, no saved place
        StoryIntroduceActivity intro2 = openIntro(list, R.id.storyitem1, 65);
        waitFor(() -> text(intro2, R.id.otherparts).endsWith("1/2"));
        assertEquals(byId(db, "chapters", 80).getString("readCount"), text(intro2, R.id.count));
        intro2.findViewById(R.id.startimg).performClick();
        // With no saved place the reader gets lastposition 1.
        assertReader(nextStarted(), 65, 80, 1, 1);
        assertEquals(65, SPUtils.INSTANCE.get(SPUtils.LAST_CLICK_STORY_ID, 0));
    }

    @Test
    public void introductionFromACoverShowsItAndShrinksBackOnBack() {
        start(MainActivity.class, homeIntent()); // the app measures the screen first
        Story story = new Story();
        story.setId(64);
        story.setCover(byId(server.state(), "series", 64).getString("cover"));
        StoryIntroduceActivity intro = start(StoryIntroduceActivity.class, new Intent(app(), StoryIntroduceActivity.class)
                .putExtra("story", story).putExtra("from", Const.FROM_CATEGORY));
        ImageView cover = intro.findViewById(R.id.storyimg);
        waitFor(() -> cover.getDrawable() != null); // drawn in the background, set on the main thread
        intro.onBackPressed();
        // Back is checked at once, with no idling: the page must still be open while the cover
        // shrinks.
        assertFalse(intro.isFinishing()); // the cover shrinks out first
        // waitFor advances the looper clock, which lets the shrink animation end and the page
        // finish.
        waitFor(intro::isFinishing);
    }

    @Test
    public void chapterListSwitchesTheIntroductionToThePickedChapter() throws Exception {
        JSONObject series = byId(server.state(), "series", 64);
        Story story = new Story();
        story.setId(64);
        story.setTitle(series.getString("title"));
        story.setAuthor(series.getString("author"));
        // The controller is kept so that a new intent can be delivered to this same page later.
        ActivityController<StoryIntroduceActivity> c = Robolectric.buildActivity(StoryIntroduceActivity.class,
                new Intent(app(), StoryIntroduceActivity.class).putExtra("story", story).putExtra("from", Const.FROM_CATEGORY)).setup();
        StoryIntroduceActivity intro = c.get();
        // "1/2": with no chapter given, the page opens on chapter 1 of series 64's two.
        waitFor(() -> text(intro, R.id.otherparts).endsWith("1/2"));

        intro.findViewById(R.id.otherparts).performClick();
        Intent toList = nextStarted();
        assertEquals(ChaptersDetialActivity.class.getName(), toList.getComponent().getClassName());
        ChaptersDetialActivity chapters = start(ChaptersDetialActivity.class, toList);
        assertEquals(story.getTitle(), text(chapters, R.id.titletxt));
        RecyclerView rows = chapters.findViewById(R.id.chapterslist);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 1 is the series' second chapter, id 79.
        View second = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(byId(server.state(), "chapters", 79).getString("title"),
                ((TextView) second.findViewById(R.id.storyname)).getText().toString());
        second.performClick();
        Intent back = nextStarted();
        assertEquals(StoryIntroduceActivity.class.getName(), back.getComponent().getClassName());
        // The picked chapter returns as its id and its 1-based place in the series.
        assertEquals(79, back.getIntExtra("curChapterId", 0));
        assertEquals(2, back.getIntExtra("curIndex", 0));
        // the page on screen gets it (singleTask → onNewIntent) instead of a new page without a story
        ActivityInfo info = app().getPackageManager().getActivityInfo(new ComponentName(app(), StoryIntroduceActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        // Delivers the intent to the page already shown, as singleTask does on a real device.
        c.newIntent(back);
        assertTrue(text(intro, R.id.storyname).endsWith("-第2章"));
        assertTrue(text(intro, R.id.otherparts).endsWith("2/2"));
        intro.findViewById(R.id.startimg).performClick();
        // A chapter picked from the list reads from lastposition 1.
        assertReader(nextStarted(), 64, 79, 2, 1);
    }

    @Test
    public void hotListIsOrderedByReadsAndOpensTheIntroductionOrTheTimer() {
        JSONObject db = server.state();
        List<JSONObject> hot = new ArrayList<>();
        for (Object o : db.getJSONArray("chapters")) {
            JSONObject c = (JSONObject) o;
            // A chapter counts only when it and its series both have status 2, as the hot list
            // filters them.
            if (c.getIntValue("status") == 2 && byId(db, "series", c.getIntValue("fkSeriesId")).getIntValue("status") == 2) hot.add(c);
        }
        // Most-read first; the sort is stable, so chapters with equal counts keep their seed
        // order.
        hot.sort(Comparator.comparing((JSONObject c) -> c.getIntValue("readCount")).reversed());
        SearchActivity search = start(SearchActivity.class, new Intent(app(), SearchActivity.class));
        RecyclerView rows = search.findViewById(R.id.storylist);
        waitFor(() -> rows.getAdapter().getItemCount() == hot.size());
        // One more idle lays the rows out so that findViewHolderForAdapterPosition finds them.
        idle(20);
        for (int i = 0; i < 2; i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(hot.get(i).getString("title"), ((TextView) row.findViewById(R.id.storyname)).getText().toString());
            assertEquals("第" + hot.get(i).getIntValue("episode") + "章", ((TextView) row.findViewById(R.id.chapter)).getText().toString());
        }
        JSONObject first = hot.get(0);

        click(rows, 0);
        Intent intro = nextStarted();
        assertEquals(StoryIntroduceActivity.class.getName(), intro.getComponent().getClassName());
        Story story = intro.getParcelableExtra("story");
        assertEquals(first.getIntValue("fkSeriesId"), story.getId());
        assertEquals(first.getString("title"), story.getTitle());
        // The row carries its chapter's episode as curIndex and its id as curChapterId, so the
        // page opens on that chapter.
        assertEquals(first.getIntValue("episode"), intro.getIntExtra("curIndex", 0));
        assertEquals(first.getIntValue("id"), intro.getIntExtra("curChapterId", 0));
        StoryIntroduceActivity page = start(StoryIntroduceActivity.class, intro); // the series' chapters load
        waitFor(() -> text(page, R.id.storyname).endsWith("-第" + first.getIntValue("episode") + "章"));

        // a 2nd chapter's row (录音带) opens and reads that chapter, not the recommended 1st
        int tape = hot.indexOf(byId(db, "chapters", 81));
        rows.scrollToPosition(tape);
        click(rows, tape);
        StoryIntroduceActivity second = start(StoryIntroduceActivity.class, nextStarted());
        waitFor(() -> text(second, R.id.otherparts).endsWith("2/2"));
        assertTrue(text(second, R.id.storyname).endsWith("-第2章"));
        second.findViewById(R.id.startimg).performClick();
        // The reader gets series 65, chapter 81, second place, from lastposition 1.
        assertReader(nextStarted(), 65, 81, 2, 1);
        // Back to the top so that row 0 has a laid-out holder again.
        rows.scrollToPosition(0);

        // while the wait gate runs, the tap goes to the timer instead
        SPUtils.INSTANCE.put(SPUtils.STARTTIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // A start time of now leaves the wait time still running.
        assertTrue(TimerActivity.Companion.getLefttime() > 0);
        click(rows, 0);
        Intent timer = nextStarted();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        // The timer intent carries the tapped chapter's id and the time still to wait.
        assertEquals(first.getIntValue("id"), timer.getIntExtra("share_chapterId", 0));
        assertTrue(timer.getLongExtra("lefttime", 0) > 0);
    }

    // ---- helpers

    private void useSeed(Consumer<JSONObject> edit) throws Exception {
        // OrderedField keeps the seed's key and array order, so the edited copy lists series and
        // chapters as the original does; the path is relative to the working directory.
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        edit.accept(seed);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        own = StubServer.start(0, file);
        // Overrides the BASE_URL that startServer set, so the app now talks to the edited data.
        Const.Companion.setBASE_URL(own.baseUrl());
    }

    private static Intent homeIntent() {
        return new Intent(app(), MainActivity.class).putExtra("from", Const.FROM_READSTORY);
    }

    /** Published series, newest first, as the home list orders them. */
    private static List<JSONObject> publishedSeries(JSONObject db) {
        List<JSONObject> out = new ArrayList<>();
        // Only series with status 2 are counted as published.
        for (Object o : db.getJSONArray("series")) if (((JSONObject) o).getIntValue("status") == 2) out.add((JSONObject) o);
        // updateTime strings in "yyyy-MM-dd HH:mm:ss" sort by text in date order, e.g. "2017-06-09
        // 00:00:00" before "2017-06-01 00:00:00" once reversed.
        out.sort(Comparator.comparing((JSONObject s) -> s.getString("updateTime")).reversed());
        return out;
    }

    private static JSONObject byId(JSONObject db, String table, int id) {
        // null when no row has that id; callers use the result directly.
        for (Object o : db.getJSONArray(table)) if (((JSONObject) o).getIntValue("id") == id) return (JSONObject) o;
        return null;
    }

    /** The three titles of a row of the list, "" for an empty cell. */
    private static List<String> row(ListView list, int position) {
        // With no view to reuse the adapter builds a fresh row, so this reads the adapter's data,
        // not the row on screen.
        View view = list.getAdapter().getView(position, null, list);
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.storyitem1, R.id.storyitem2, R.id.storyitem3}) {
            out.add(((StoryItemView) view.findViewById(id)).getStoryname().getText().toString());
        }
        return out;
    }

    /** Shows the last row and lays the list out now, which is when the list reports the scroll. */
    private static void scrollToEnd(ListView list) {
        // Selecting the last row alone does not report a scroll here; measuring and laying out at
        // the list's current size does it at once, with no idling.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The load-more spinner (pull-down is off, so a shown spinner is that one). */
    private static boolean spinnerShown(ViewGroup refresh) {
        // Only direct children of the refresh view are looked at.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            View child = refresh.getChildAt(i);
            if (child instanceof ProgressBar && child.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment shown(MainActivity main) {
        // The fragment now in MainActivity's container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(RecyclerView rows, int position) {
        // Idling first lets the RecyclerView finish a pending layout; without it the holder can be
        // null.
        idle(20);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static TypesActivity openTypes(MainActivity main, int viewId) {
        main.findViewById(viewId).performClick();
        Intent intent = nextStarted();
        assertEquals(TypesActivity.class.getName(), intent.getComponent().getClassName());
        return start(TypesActivity.class, intent);
    }

    private static StoryIntroduceActivity openIntro(ListView list, int cellId, int storyId) {
        // Child 0 is the first row on screen, row 0 while the list is at its top.
        list.getChildAt(0).findViewById(cellId).performClick();
        Intent intent = nextStarted();
        assertEquals(StoryIntroduceActivity.class.getName(), intent.getComponent().getClassName());
        // A cover on the home list opens the page with the FROM_CATEGORY value.
        assertEquals(Const.FROM_CATEGORY, intent.getIntExtra("from", 0));
        assertEquals(storyId, ((Story) intent.getParcelableExtra("story")).getId());
        return start(StoryIntroduceActivity.class, intent);
    }

    /**
     * Checks the reader intent: series, chapter id, the chapter's place in the series and the
     * saved position.
     */
    private static void assertReader(Intent intent, int storyId, int chapterId, int index, int position) {
        assertEquals(ReadStoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(storyId, ((Story) intent.getParcelableExtra("story")).getId());
        assertEquals(chapterId, intent.getIntExtra("lastchapterid", 0));
        assertEquals(index, intent.getIntExtra("curIndex", 0));
        assertEquals(position, intent.getIntExtra("lastposition", 0));
    }
}
