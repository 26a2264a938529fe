/*
 * Robolectric tests that drive the account screens end to end against an HTTP server reached
 * through the server field. Each test starts activities and clicks their views, then checks the
 * outcome in three places: intents recorded as started, values kept through SPUtils, and the JSON
 * that server.state() reports. The private helpers chain the two-step login (home avatar, phone
 * entry, four code boxes), so later tests begin with a signed-in user whose id is 1. Work that
 * finishes later is awaited with waitFor or idle and never assumed done right after a click. The
 * default EventBus is reset around every test so that subscribers do not carry over.
 */
package com.valnorel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valnorel.mobile.beans.Story;
import com.valnorel.mobile.db.DbHelper;
import com.valnorel.mobile.db.StoryHistoryEntity;
import com.valnorel.mobile.ui.CurrentReadListActivity;
import com.valnorel.mobile.ui.EditInfoActivity;
import com.valnorel.mobile.ui.GuideLoginActivity;
import com.valnorel.mobile.ui.LoginActivity1;
import com.valnorel.mobile.ui.LoginStep1Activity;
import com.valnorel.mobile.ui.LoginStep2Activity;
import com.valnorel.mobile.ui.MainActivity;
import com.valnorel.mobile.ui.PersonCenterActivity;
import com.valnorel.mobile.ui.PhotoSelectActivity;
import com.valnorel.mobile.ui.ReadStoryActivity;
import com.valnorel.mobile.ui.RegisterActivity;
import com.valnorel.mobile.ui.SettingActivity;
import com.valnorel.mobile.ui.StoryIntroduceActivity;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.SPUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SMS login, personal centre, current-reading list, profile, photo pick, logout. */
public class AccountTest extends AppTestBase {

    /**
     * Passes the PHONE pattern, being eleven digits starting with 13. The USERID and device
     * asserts show that login with it yields user id 1.
     */
    private static final String MOBILE = "13800000001";

    /** A fresh bus: screens left registered by earlier tests would hear this test's events. */
    @Before
    @After
    public void freshEventBus() throws Exception {
        // EventBus.getDefault() creates its static defaultInstance on first use. Nulling that
        // field by reflection makes the next call build a new bus with no subscribers. Running
        // this both before and after each test also covers a test that fails halfway.
        java.lang.reflect.Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void smsLoginRefusesBadInputThenSavesStateAndUploads() {
        // Adds a local history row (series 64, chapter 79, episode 2, position 3). Login must
        // upload it and then empty the local table, as the records asserts at the end check.
        addHistory(64, 79L, 2, 3);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.floatbtn).performClick();
        LoginStep1Activity step1 = start(LoginStep1Activity.class, started(LoginStep1Activity.class));

        EditText phone = step1.findViewById(R.id.phoneEdit);
        // Five digits fail the phone check, so the field gets an error and no code is stored for
        // that number on the server.
        phone.setText("12345");
        step1.findViewById(R.id.sendsmsbtn).performClick();
        waitFor(() -> phone.getError() != null);
        assertEquals("请输入一个有效的手机号", phone.getError().toString());
        assertNull(server.lastSmsCode("12345"));

        LoginStep2Activity step2 = sendCode(step1, MOBILE);
        assertEquals(MOBILE, step2.getIntent().getStringExtra("mobile"));
        String code = server.lastSmsCode(MOBILE);

        // Three digits fail the four-digit code check locally and only raise a toast.
        enterCode(step2, "123");
        waitFor(() -> "请输入一个有效的验证码".equals(ShadowToast.getTextOfLatestToast()));
        // Builds a well-formed but wrong code: the real one plus one, wrapped to four digits. For
        // example, 0412 becomes 0413 and 9999 becomes 0000, so it always differs from the code
        // that was sent.
        enterCode(step2, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        waitFor(() -> "短信验证码校验不通过".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "正在登录…" is gone
        assertFalse((Boolean) SPUtils.INSTANCE.get(SPUtils.LOGINSTATE, false));

        // after the countdown a new code is sent, and the dialog goes once it is
        View getcode = step2.findViewById(R.id.getcodebtn);
        // Lets 61000 ms pass so the resend button, disabled by the first send, can be pressed
        // again. It turns disabled again once the new request goes out.
        idle(61000);
        getcode.performClick();
        waitFor(() -> !getcode.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The code is read again after the resend, because the one read earlier may no longer be
        // the latest.
        code = server.lastSmsCode(MOBILE);
        enterCode(step2, code);
        // Success opens the personal centre tagged FROM_LOGIN. Step 2 is finishing at once, while
        // step 1 finishes later, hence the waitFor.
        Intent next = started(PersonCenterActivity.class);
        assertEquals(Const.FROM_LOGIN, next.getIntExtra("from", -1));
        assertTrue(step2.isFinishing());
        waitFor(step1::isFinishing);
        assertEquals(MOBILE, SPUtils.INSTANCE.get(SPUtils.MOBILE, ""));
        assertTrue((Boolean) SPUtils.INSTANCE.get(SPUtils.LOGINSTATE, false));
        assertEquals(1L, SPUtils.INSTANCE.get(SPUtils.USERID, 0L));
        // The key stored here must equal the nextStepKey that the server records for the device
        // below.
        String key = (String) SPUtils.INSTANCE.get(SPUtils.NEXTSTEPKEY, "");
        assertFalse(key.isEmpty());

        // The upload runs in the background, so the test waits until the local table is empty and
        // the server lists a device. Then the single record must carry series 64, chapter 79 and
        // readLine 3, the position passed to addHistory.
        waitFor(() -> historyCount() == 0 && !server.state().getJSONArray("devices").isEmpty());
        JSONObject device = server.state().getJSONArray("devices").getJSONObject(0);
        assertEquals(1, device.getIntValue("userId"));
        assertEquals(key, device.getString("nextStepKey"));
        assertEquals("2", device.getString("os"));
        JSONArray records = server.state().getJSONArray("records");
        assertEquals(1, records.size());
        assertEquals(64, records.getJSONObject(0).getIntValue("fkSeriesId"));
        assertEquals(79, records.getJSONObject(0).getIntValue("fkStoryId"));
        assertEquals(3, records.getJSONObject(0).getIntValue("readLine"));
    }

    @Test
    public void oneScreenLoginGuideAndRegisterScreensOpen() {
        // The guide stays open while its buttons are used. Login and register each start a screen,
        // and only the close image finishes the guide itself.
        GuideLoginActivity guide = start(GuideLoginActivity.class, null);
        guide.findViewById(R.id.loginbtn).performClick();
        LoginActivity1 login = start(LoginActivity1.class, started(LoginActivity1.class));
        EditText phone = login.findViewById(R.id.phoneEdit);
        phone.setText("12345");
        // The one-screen login applies the same phone check to its own code button.
        login.findViewById(R.id.getcodebtn).performClick();
        waitFor(() -> phone.getError() != null);
        assertEquals("请输入一个有效的手机号", phone.getError().toString());
        phone.setText("13800000003");
        login.findViewById(R.id.getcodebtn).performClick();
        // A valid number makes the server hold a code for it.
        waitFor(() -> server.lastSmsCode("13800000003") != null);
        assertNotNull(login.findViewById(R.id.smscodeEdit));
        guide.findViewById(R.id.registerbtn).performClick();
        RegisterActivity register = start(RegisterActivity.class, started(RegisterActivity.class));
        assertNotNull(register.findViewById(R.id.phoneEdit));
        guide.findViewById(R.id.closeimg).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void personCentreShowsUserReadingWorksLibraryAndSignsOutOnLostSession() throws Exception {
        // Passing true adds the series 64 history row, which gives the current-reading card its
        // data.
        PersonCenterActivity pc = loginToCentre(true);
        TextView nickname = pc.findViewById(R.id.nickname);
        waitFor(() -> "阿木".equals(nickname.getText().toString()));
        assertEquals(MOBILE, ((TextView) pc.findViewById(R.id.name)).getText().toString());
        assertTrue(((String) SPUtils.INSTANCE.get(SPUtils.USERINFO, "")).contains(MOBILE));
        // my works: user 1's three series come from the server into the local DB, two are shown
        waitFor(() -> pc.findViewById(R.id.story2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, pc.findViewById(R.id.story1).getVisibility());
        assertEquals(View.VISIBLE, pc.findViewById(R.id.border1).getVisibility());
        assertEquals(3, DbHelper.Companion.queryAllStory(1L).size());
        // current reading: the uploaded record arrives and makes the card clickable
        waitFor(() -> pc.findViewById(R.id.curreadlayout).hasOnClickListeners());
        // CURREADLIST keeps the reading list as JSON text, so a substring check finds chapter 79.
        assertTrue(((String) SPUtils.INSTANCE.get(SPUtils.CURREADLIST, "")).contains("\"fkStoryId\":79"));

        // library card: the sample story kept locally opens in the reader
        SPUtils.INSTANCE.put(SPUtils.LOCAL_STORYID, 64);
        SPUtils.INSTANCE.put(SPUtils.LOCAL_CHAPTERID, 78);
        addHistory(64, 78L, 1, 5);
        pc.findViewById(R.id.libimg).performClick();
        Intent read = started(ReadStoryActivity.class);
        assertEquals(Const.FROM_LIBRARY, read.getIntExtra("from", -1));
        Story story = read.getParcelableExtra("story");
        assertEquals(64, story.getId());
        assertEquals("飘在空中的捉迷藏", story.getTitle());
        assertEquals(78, read.getIntExtra("lastchapterid", 0));
        assertEquals(5, read.getIntExtra("lastposition", 0));
        assertEquals(1, read.getIntExtra("curIndex", 0));

        // the server forgets the session: the next visit signs the user out
        server.reset();
        PersonCenterActivity again = start(PersonCenterActivity.class, null);
        waitFor(() -> pc.getString(R.string.loginout).equals(ShadowToast.getTextOfLatestToast()));
        // Sign-out removes these keys rather than writing empty values, hence the contains()
        // checks. LOGINSTATE is read with a default of true, so only a stored false passes.
        assertFalse((Boolean) SPUtils.INSTANCE.get(SPUtils.LOGINSTATE, true));
        assertFalse(SPUtils.INSTANCE.contains(SPUtils.USERID));
        assertFalse(SPUtils.INSTANCE.contains(SPUtils.COOKIE));
        assertFalse(SPUtils.INSTANCE.contains(SPUtils.USERINFO));
        started(LoginStep1Activity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void currentReadListShowsChapterAndOpensIntroduction() {
        PersonCenterActivity pc = loginToCentre(true);
        View card = pc.findViewById(R.id.curreadlayout);
        waitFor(card::hasOnClickListeners);
        card.performClick();
        CurrentReadListActivity list = start(CurrentReadListActivity.class, started(CurrentReadListActivity.class));
        RecyclerView rv = list.findViewById(R.id.readlistview);
        // RecyclerView binds rows only after measure and layout, so the list is laid out by hand
        // before a view holder can be fetched.
        layout(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // The chapter label comes from episode 2 of the row added by loginToCentre.
        assertEquals("第2章", ((TextView) row.findViewById(R.id.chapter)).getText().toString());
        assertEquals("飘在空中的捉迷藏", ((TextView) row.findViewById(R.id.storyname)).getText().toString());
        assertEquals("阿木", ((TextView) row.findViewById(R.id.author)).getText().toString());
        row.performClick();
        Intent intro = started(StoryIntroduceActivity.class);
        Story story = intro.getParcelableExtra("story");
        assertEquals(64, story.getId());
        assertEquals("飘在空中的捉迷藏", story.getTitle());
        // curIndex 2 and curChapterId 79 are the episode and chapter of that same row.
        assertEquals(2, intro.getIntExtra("curIndex", 0));
        assertEquals(79, intro.getIntExtra("curChapterId", 0));
        // the page keeps that chapter over the series' recommended first one
        StoryIntroduceActivity page = start(StoryIntroduceActivity.class, intro);
        TextView parts = page.findViewById(R.id.otherparts);
        // The parts label ends in index/count, so "2/2" shows the page opened on the second of two
        // chapters.
        waitFor(() -> parts.getText().toString().endsWith("2/2"));
        assertEquals("飘在空中的捉迷藏-第2章", ((TextView) page.findViewById(R.id.storyname)).getText().toString());
    }

    @Test
    public void editProfileSavesFieldsRefusesBadEmailAndUploadsAvatar() throws Exception {
        PersonCenterActivity pc = loginToCentre(false);
        waitFor(() -> SPUtils.INSTANCE.contains(SPUtils.USERINFO));
        // Settings is reached through the centre's setmenu item, and its edit entry is found by
        // its visible text.
        shadowOf(pc).clickMenuItem(R.id.setmenu);
        SettingActivity setting = start(SettingActivity.class, started(SettingActivity.class));
        withText(setting.getWindow().getDecorView(), "编辑资料").performClick();
        Intent editIntent = started(EditInfoActivity.class);

        EditInfoActivity edit = start(EditInfoActivity.class, editIntent);
        assertEquals("阿木", text(edit, R.id.nicknameEdit));
        assertEquals(MOBILE, text(edit, R.id.nameEdit));
        assertEquals("写点小故事", text(edit, R.id.signEdit));
        EditText email = edit.findViewById(R.id.emailEdit);
        // An address without an @ and a domain is refused before any upload. The field shows
        // emailerror, and 300 ms later the server's email is still empty.
        email.setText("abc");
        edit.findViewById(R.id.save).performClick();
        assertEquals(edit.getString(R.string.emailerror), String.valueOf(email.getError()));
        idle(300);
        assertEquals("", user(1).getString("email"));

        email.setText("amu@example.com");
        ((EditText) edit.findViewById(R.id.nicknameEdit)).setText("阿木木");
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // The stored fields are URL-decoded before comparing. photo still holds its seeded path
        // because no new avatar was picked.
        assertEquals("amu@example.com", URLDecoder.decode(user(1).getString("email"), "UTF-8"));
        assertEquals("阿木木", URLDecoder.decode(user(1).getString("nickname"), "UTF-8"));
        assertEquals("seed/avatar_amu.png", user(1).getString("photo"));

        // avatar: the picked file goes up as the "photo" part and is then deleted
        EditInfoActivity edit2 = start(EditInfoActivity.class, editIntent);
        edit2.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit2).getNextStartedActivityForResult();
        assertEquals(PhotoSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        File png = image(600, 600, "png");
        // The picker's reply carries the image's file path in the imgurl extra, just as
        // PhotoSelectActivity returns it.
        shadowOf(edit2).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("imgurl", png.getAbsolutePath()));
        edit2.findViewById(R.id.save).performClick();
        waitFor(edit2::isFinishing);
        String photo = user(1).getString("photo");
        // The message argument prints the stored name if the check fails. A new upload gets a .png
        // name outside seed/, and saving also records ICON_MODIFYTIME.
        assertTrue(photo, photo.endsWith(".png") && !photo.startsWith("seed/"));
        assertFalse(png.exists());
        assertFalse(((String) SPUtils.INSTANCE.get(SPUtils.ICON_MODIFYTIME, "")).isEmpty());
    }

    @Test
    public void photoPickRefusesNarrowImageAndReturnsCroppedPath() throws Exception {
        PhotoSelectActivity photo = start(PhotoSelectActivity.class, new Intent(app(), PhotoSelectActivity.class));
        ShadowActivity sa = shadowOf(photo);
        photo.findViewById(R.id.picturebtn).performClick();
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // A 300x800 image gets a size toast, no crop is started and the picker stays open. An
        // 800x800 image then passes, and the crop asks for 500x500 output.
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked(300, 800)));
        assertEquals("图片尺寸不符合要求,请更换图片", ShadowToast.getTextOfLatestToast());
        assertNull(sa.getNextStartedActivityForResult());
        assertFalse(photo.isFinishing());

        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked(800, 800)));
        ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(500, crop.intent.getIntExtra("outputX", 0));
        assertEquals(500, crop.intent.getIntExtra("outputY", 0));
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A null result intent is enough. The returned imgurl is the path of the EXTRA_OUTPUT uri
        // chosen before the crop, and it ends in .jpg.
        sa.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        String imgurl = sa.getResultIntent().getStringExtra("imgurl");
        assertEquals(out.getPath(), imgurl);
        assertTrue(imgurl, imgurl.endsWith(".jpg"));
    }

    @Test
    public void croppedPhotoKeepsItsFileWhenThePickerIsRecreated() throws Exception {
        // setup() takes the picker through create, start and resume. recreate() later swaps in a
        // new instance with the saved state, as on a configuration change.
        ActivityController<PhotoSelectActivity> c = Robolectric.buildActivity(PhotoSelectActivity.class).setup();
        ShadowActivity sa = shadowOf(c.get());
        c.get().findViewById(R.id.picturebtn).performClick();
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked(800, 800)));
        Uri out = sa.getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Thread.sleep(1100); // the file name has one-second resolution
        PhotoSelectActivity again = c.recreate().get(); // while the crop app is in front
        // The new instance must answer with the output path the old one chose, even though a
        // second has passed since.
        shadowOf(again).callOnActivityResult(3, Activity.RESULT_OK, null); // the crop's reply
        assertEquals(out.getPath(), shadowOf(again).getResultIntent().getStringExtra("imgurl"));
    }

    @Test
    public void nameWithABarePercentShowsAsStored() throws Exception {
        login(MOBILE);
        // Sets the name directly through the HTTP API. In the form body %25 encodes a percent
        // sign, so the stored name is 50%, and both screens must show it unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/me").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        // The session cookie saved at login authorizes the PUT.
        c.setRequestProperty("Cookie", (String) SPUtils.INSTANCE.get(SPUtils.COOKIE, ""));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write("name=50%25".getBytes(StandardCharsets.US_ASCII));
        assertEquals(200, c.getResponseCode());
        PersonCenterActivity pc = start(PersonCenterActivity.class, null);
        waitFor(() -> "50%".equals(text(pc, R.id.name)));
        assertEquals("50%", text(start(EditInfoActivity.class, null), R.id.nameEdit));
    }

    @Test
    public void logoutClearsLoginAndRevokesSession() throws Exception {
        PersonCenterActivity pc = loginToCentre(false);
        String cookie = (String) SPUtils.INSTANCE.get(SPUtils.COOKIE, "");
        // retCode 0 shows the cookie is live before logout. Afterwards the same cookie gets 120,
        // so the session ended on the server and was not just dropped locally.
        assertEquals(0, apiMe(cookie).getIntValue("retCode"));
        shadowOf(pc).clickMenuItem(R.id.setmenu);
        SettingActivity setting = start(SettingActivity.class, started(SettingActivity.class));
        ListView list = setting.findViewById(R.id.listview);
        // performItemClick needs a row view, so row 0 is built from the adapter. That first row
        // asks for confirmation in an AlertDialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent home = started(MainActivity.class);
        assertEquals(Const.FROM_LOGINOUT, home.getIntExtra("from", -1));
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing home screen and removes the screens above
        // it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(setting.isFinishing());
        waitFor(() -> !(Boolean) SPUtils.INSTANCE.get(SPUtils.LOGINSTATE, true));
        assertFalse(SPUtils.INSTANCE.contains(SPUtils.COOKIE));
        assertFalse(SPUtils.INSTANCE.contains(SPUtils.USERINFO));
        assertEquals(120, apiMe(cookie).getIntValue("retCode"));
    }

    // ------------------------------------------------------------ helpers

    /** Logs in from the home screen's avatar (optionally with one local reading row of series 64) and opens the centre. */
    private PersonCenterActivity loginToCentre(boolean withHistory) {
        if (withHistory) addHistory(64, 79L, 2, 3);
        start(MainActivity.class, null).findViewById(R.id.floatbtn).performClick();
        LoginStep1Activity step1 = start(LoginStep1Activity.class, started(LoginStep1Activity.class));
        LoginStep2Activity step2 = sendCode(step1, MOBILE);
        enterCode(step2, server.lastSmsCode(MOBILE));
        Intent next = started(PersonCenterActivity.class);
        // Waits for the history upload and device registration so each test starts with nothing
        // pending. The centre is then started from the intent that login produced.
        waitFor(() -> historyCount() == 0 && !server.state().getJSONArray("devices").isEmpty());
        return start(PersonCenterActivity.class, next);
    }

    private static LoginStep2Activity sendCode(LoginStep1Activity step1, String mobile) {
        ((EditText) step1.findViewById(R.id.phoneEdit)).setText(mobile);
        step1.findViewById(R.id.sendsmsbtn).performClick();
        return start(LoginStep2Activity.class, started(LoginStep2Activity.class));
    }

    private static void enterCode(LoginStep2Activity step2, String code) {
        // Puts one character into each box, and boxes past the code's end are cleared, so "123"
        // leaves the fourth box empty. Toasts are reset before the click, so a wait on the latest
        // toast sees only this attempt.
        int[] boxes = {R.id.inputEdit1, R.id.inputEdit2, R.id.inputEdit3, R.id.inputEdit4};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) step2.findViewById(boxes[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
        ShadowToast.reset();
        step2.findViewById(R.id.loginbtn).performClick();
    }

    /**
     * Writes one history row with a fixed title, author and cover. The arguments are the series
     * id, chapter id, episode index and read position, as the later asserts on 第2章 and readLine
     * show.
     */
    private static void addHistory(int seriesId, long chapterId, int episode, int position) {
        DbHelper.Companion.getDao().getStoryHistoryEntityDao().insertOrReplace(
                new StoryHistoryEntity(seriesId, chapterId, "飘在空中的捉迷藏", "阿木", "2017/07/1499160987207.jpg", episode, position));
    }

    private static long historyCount() {
        return DbHelper.Companion.getDao().getStoryHistoryEntityDao().count();
    }

    /**
     * Searches the server's users array by id. A missing id fails the test with an AssertionError
     * instead of returning null.
     */
    private static JSONObject user(int id) {
        JSONArray users = server.state().getJSONArray("users");
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getIntValue("id") == id) return users.getJSONObject(i);
        }
        throw new AssertionError("no user " + id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /**
     * Writes an all-black RGB image of w by h pixels to a temp file. format is an ImageIO writer
     * name such as png or jpg.
     */
    private static File image(int w, int h, String format) throws Exception {
        File f = File.createTempFile("pick", "." + format);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, f);
        return f;
    }

    /** A gallery image of this size (the size also given to the legacy bitmap shadow, which does not decode). */
    private static Uri picked(int w, int h) throws Exception {
        Uri uri = Uri.fromFile(image(w, h, "jpg"));
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, w, h);
        return uri;
    }

    /** GET api/me on the stand-in with the given session cookie. */
    private static JSONObject apiMe(String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/me").openConnection();
        c.setRequestProperty("Cookie", cookie);
        // The \A delimiter makes Scanner return the whole body as one token, which is parsed as a
        // single JSON object. An error status makes getInputStream throw, so the test fails there.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return JSONObject.parseObject(s.useDelimiter("\\A").next());
        }
    }
}
