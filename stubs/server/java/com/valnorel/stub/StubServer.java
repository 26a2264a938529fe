// Stands in for the app's server (there is none to be had): a small in-memory JSON server that
// answers the app's 26 calls with {"retCode","msg","result"}, loaded from stubs/server/seed.json.
package com.valnorel.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server. Start it with {@code StubServer.start(port)} (0 = a free port) or from the
 * command line: {@code java -cp <classes>:fastjson.jar com.valnorel.stub.StubServer [port]}.
 * Seed file: system property {@code valnorel.stub.seed}, default {@code stubs/server/seed.json}
 * (looked up from the working directory and its parents); images, guides and the apk are served
 * from the seed file's folder ({@code img/}, {@code guide/}, {@code apk/}); uploads stay in memory.
 * SMS codes are not sent anywhere: each one is printed as "sms code for MOBILE: CODE".
 */
public final class StubServer {

    // Statuses as the app numbers them (Const.WRITING .. Const.REMOVED).
    static final int WRITING = 0, CHECKING = 1, SUBMITED = 2, UNPASS = 3, REMOVED = 4;
    static final int NOT_LOGGED_IN = 120;

    private final HttpServer http;
    private final ExecutorService pool;
    private final File seedFile;
    private final File root;
    private final SecureRandom random = new SecureRandom();

    // In-memory state. db holds the seed tables plus records and devices; see reset().
    private JSONObject db;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> uploaded = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>(); // ids are never reused after a delete

    private StubServer(int port, File seedFile) throws IOException {
        this.seedFile = seedFile;
        this.root = seedFile.getAbsoluteFile().getParentFile();
        // Every table is rebuilt in memory from the seed file, and no change is ever written back
        // to it, so users, series, records and sessions last only until reset() or until the
        // process stops.
        reset();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- test-facing API

    public static StubServer start(int port) throws IOException {
        return start(port, findSeed());
    }

    public static StubServer start(int port, File seedFile) throws IOException {
        return new StubServer(port, seedFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://localhost:PORT/", the value for Const.BASE_URL. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last code made for this mobile and not used yet, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Back to the seed: tables reloaded, sessions, codes and uploads dropped. */
    public synchronized void reset() throws IOException {
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        db = JSON.parseObject(text, Feature.OrderedField);
        db.remove("_comment");
        JSONArray elements = new JSONArray();
        for (JSONObject ch : table("chapters")) {
            JSONArray lines = (JSONArray) ch.remove("elements");
            defaults(ch, "introduction", "", "cover", "", "attribute04", "", "charge", 0, "recommend", 0,
                    "readCount", 0, "likeCount", 0);
            for (int i = 0; lines != null && i < lines.size(); i++) {
                JSONObject e = lines.getJSONObject(i);
                e.put("id", elements.size() + 1);
                e.put("fkStoryId", ch.getIntValue("id"));
                e.put("lineNum", i + 1);
                defaults(e, "actor", "", "content", "", "attribute05", "", "charge", 0);
                elements.add(e);
            }
        }
        for (JSONObject s : table("series")) defaults(s, "charge", 0, "attribute04", "", "cover", "");
        db.put("elements", elements);
        for (String t : new String[]{"records", "devices", "users"}) if (!db.containsKey(t)) db.put(t, new JSONArray());
        sessions.clear();
        smsCodes.clear();
        uploaded.clear();
        lastIds.clear();
    }

    /** A deep copy of the tables (users, series, chapters, elements, records, devices, ...). */
    public synchronized JSONObject state() {
        return JSON.parseObject(db.toJSONString());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("valnorel.stub.port", 8080);
        StubServer s = start(port);
        System.out.println("stub server (stands in for the app's server) on " + s.baseUrl() + ", seed " + s.seedFile);
    }

    static File findSeed() {
        String name = System.getProperty("valnorel.stub.seed", "stubs/server/seed.json");
        File f = new File(name);
        for (File dir = new File("").getAbsoluteFile(); !f.isFile() && !f.isAbsolute() && dir != null; dir = dir.getParentFile()) {
            File c = new File(dir, name);
            if (c.isFile()) f = c;
        }
        return f;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            StubRequest q = new StubRequest(ex);
            if (q.path.startsWith("/api/")) {
                List<String> cookies = new ArrayList<>();
                String json;
                synchronized (this) {
                    json = api(q, cookies);
                }
                for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c);
                int status = json == null ? 404 : 200;
                if (json == null) json = envelope(1, "no such call: " + q.method + " " + q.path, new JSONObject());
                send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                staticFile(ex, q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String envelope(int code, String msg, Object result) {
        JSONObject o = new JSONObject(true);
        o.put("retCode", code);
        o.put("msg", msg);
        o.put("result", result);
        return o.toJSONString();
    }

    private static String ok(Object result) {
        return envelope(0, "成功", result);
    }

    private static String err(int code, String msg) {
        return envelope(code, msg, new JSONObject());
    }

    // ---------------------------------------------------------------- routes

    private String api(StubRequest q, List<String> cookies) {
        // public
        if (q.is("GET", "/api/categories")) return categories();
        if (q.is("GET", "/api/app/version")) return version(q);
        if (q.is("GET", "/api/app/intro")) return intro();
        if (q.is("GET", "/api/series/home")) return homeSeries(q);
        if (q.is("GET", "/api/series")) return categorySeries(q);
        if (q.is("GET", "/api/chapters/hot")) return hotChapters();
        if (q.is("GET", "/api/series/*/chapters")) return publishedChapters(q.args.get(0));
        if (q.is("GET", "/api/chapters/*/content")) return content(q);
        if (q.is("POST", "/api/auth/sms")) return smsCode(q);
        if (q.is("POST", "/api/auth/login")) return login(q, cookies);
        if (q.is("POST", "/api/auth/logout")) return logout(q, cookies);
        if (q.is("POST", "/api/auth/device")) return device(q);
        // signed in
        JSONObject user = currentUser(q);
        boolean mine = q.path.equals("/api/me") || q.path.startsWith("/api/me/");
        if (mine && user == null) return err(NOT_LOGGED_IN, "未登录");
        if (q.is("GET", "/api/me")) return userInfo(user);
        if (q.is("PUT", "/api/me")) return updateUser(q, user);
        if (q.is("GET", "/api/me/records")) return readingList(q, user);
        if (q.is("GET", "/api/me/records/*")) return record(q, user);
        if (q.is("POST", "/api/me/records")) return saveRecords(q, user);
        if (q.is("GET", "/api/me/series")) return mySeries(user);
        if (q.is("DELETE", "/api/me/series")) return delete(q, user);
        if (q.is("POST", "/api/me/stories")) return uploadStory(q, user);
        if (q.is("GET", "/api/me/series/*/chapters")) return myChapters(q, user);
        if (q.is("GET", "/api/me/chapters/*/elements")) return myElements(q, user);
        if (q.is("PUT", "/api/me/series")) return updateSeries(q, user);
        if (q.is("PUT", "/api/me/chapters")) return updateChapter(q, user);
        if (q.is("PUT", "/api/me/chapters/*/elements")) return updateElements(q, user);
        return null;
    }

    // ---- 1-8: public reading side

    private String categories() {
        JSONArray out = new JSONArray();
        for (JSONObject c : table("categories")) {
            if (out.size() == 8) break; // the app has 8 colour slots
            out.add(pick(c, "id", "name", "createTime"));
        }
        return ok(obj("category", out));
    }

    private String version(StubRequest q) {
        JSONObject latest = null;
        for (JSONObject v : table("appVersions")) if (latest == null || v.getIntValue("id") > latest.getIntValue("id")) latest = v;
        if (latest == null) return ok(new JSONObject());
        String ds = latest.getString("datasource");
        String md5 = latest.getString("md5");
        if (ds != null && !ds.isEmpty() && !ds.startsWith("http")) {
            File f = new File(root, ds);
            if ((md5 == null || md5.isEmpty()) && f.isFile()) md5 = md5(f);
            ds = "http://" + q.host + "/" + ds;
        }
        JSONObject r = pick(latest, "minVersion", "newVersion", "feature");
        r.put("datasource", ds == null ? "" : ds);
        r.put("md5", md5 == null ? "" : md5);
        return ok(r);
    }

    private String intro() {
        JSONObject cfg = db.getJSONObject("config");
        JSONObject ch = byId("chapters", cfg.getIntValue("introChapterId"));
        boolean published = ch != null && ch.getIntValue("status") == SUBMITED;
        JSONObject r = new JSONObject(true);
        r.put("changed", published);
        r.put("elementSize", published ? elementsOf(ch.getIntValue("id")).size() : 0);
        r.put("story", published ? chapterOut(ch) : new JSONObject());
        r.put("androidGuide1", cfg.getString("androidGuide1"));
        r.put("androidGuide2", cfg.getString("androidGuide2"));
        return ok(r);
    }

    private String homeSeries(StubRequest q) {
        return ok(obj("homeStory", page(publishedSeries(0), q)));
    }

    private String categorySeries(StubRequest q) {
        int cat = q.intParam("categoryId", 0);
        List<JSONObject> cats = table("categories");
        boolean home = !cats.isEmpty() && cats.get(0).getIntValue("id") == cat;
        return ok(obj("series", page(publishedSeries(home ? 0 : cat), q)));
    }

    private List<JSONObject> publishedSeries(int categoryId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : table("series")) {
            if (s.getIntValue("status") != SUBMITED) continue;
            if (categoryId != 0 && s.getIntValue("fkCategoryId") != categoryId) continue;
            list.add(seriesOut(s));
        }
        list.sort(Comparator.comparing((JSONObject s) -> s.getString("updateTime")).thenComparing(s -> s.getIntValue("id")).reversed());
        return list;
    }

    private String hotChapters() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : table("chapters")) if (isPublished(c)) list.add(chapterOut(c));
        list.sort(Comparator.comparing((JSONObject c) -> c.getIntValue("readCount")).reversed().thenComparing(c -> c.getIntValue("id")));
        return ok(obj("hotStory", new JSONArray(new ArrayList<Object>(list.subList(0, Math.min(10, list.size()))))));
    }

    private String publishedChapters(String seriesId) {
        JSONArray out = new JSONArray();
        for (JSONObject c : chaptersOf(toInt(seriesId))) if (c.getIntValue("status") == SUBMITED) out.add(chapterOut(c));
        JSONObject s = byId("series", toInt(seriesId));
        if (out.isEmpty() || s == null || s.getIntValue("status") != SUBMITED) return err(3, "没有已发布的章节");
        return ok(obj("stories", out));
    }

    private String content(StubRequest q) {
        JSONObject ch = byId("chapters", toInt(q.args.get(0)));
        if (ch == null || !isPublished(ch)) return err(21, "章节不存在");
        int page = Math.max(1, q.intParam("page", 1));
        int size = Math.max(1, q.intParam("size", 100)); // a readLine of 0 still gets one line
        if (page == 1) ch.put("readCount", ch.getIntValue("readCount") + 1);
        List<JSONObject> lines = elementsOf(ch.getIntValue("id"));
        JSONArray out = new JSONArray();
        long from = (long) (page - 1) * size;
        for (long i = from; i < lines.size() && i < from + size; i++) out.add(elementOut(lines.get((int) i)));
        return ok(obj("storyContent", out));
    }

    // ---- 9-12: login by SMS code, device, logout

    private String smsCode(StubRequest q) {
        String mobile = q.p("mobile");
        if (mobile == null || mobile.isEmpty()) return err(2, "缺少手机号");
        if (!mobile.matches("1\\d{10}")) return err(100, "手机号不正确");
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        // The printed line is the only way the code leaves the server; a real SMS login delivers
        // it to the phone instead. A test reads it with lastSmsCode, and it stays in smsCodes
        // until a login with the right code removes it or a new request replaces it.
        System.out.println("sms code for " + mobile + ": " + code);
        return ok(new JSONObject());
    }

    private String login(StubRequest q, List<String> cookies) {
        String mobile = q.p("mobile"), code = q.p("smscode");
        if (mobile == null || code == null) return err(2, "缺少参数");
        if (!mobile.matches("1\\d{10}")) return err(100, "手机号不正确");
        String sent = smsCodes.get(mobile);
        if (sent == null) return err(105, "请先获取验证码");
        if (!sent.equals(code.trim())) return err(104, "验证码错误");
        smsCodes.remove(mobile);
        JSONObject user = first("users", "mobile", mobile);
        if (user == null) {
            user = new JSONObject(true);
            user.put("id", nextId("users"));
            user.put("mobile", mobile);
            defaults(user, "name", "", "nickname", "", "email", "", "sign", "", "photo", "", "createTime", now(), "updateTime", now());
            table("users").add(user);
        }
        String sid = token(), key = token();
        JSONObject session = new JSONObject(true);
        session.put("userId", user.getIntValue("id"));
        session.put("nextStepKey", key);
        session.put("createTime", now());
        sessions.put(sid, session);
        cookies.add("sid=" + sid + "; Path=/; HttpOnly");
        JSONObject r = new JSONObject(true);
        r.put("nextStepKey", key);
        r.put("user", userOut(user));
        return ok(r);
    }

    private String logout(StubRequest q, List<String> cookies) {
        if (q.sid != null) sessions.remove(q.sid);
        cookies.add("sid=; Path=/; Max-Age=0");
        return ok(new JSONObject());
    }

    private String device(StubRequest q) {
        JSONObject user = currentUser(q);
        String key = q.p("nextStepKey");
        if (user == null && key != null) {
            for (JSONObject s : sessions.values()) if (key.equals(s.getString("nextStepKey"))) user = byId("users", s.getIntValue("userId"));
        }
        if (user == null) return err(NOT_LOGGED_IN, "未登录");
        JSONObject d = new JSONObject(true);
        d.put("id", nextId("devices"));
        d.put("userId", user.getIntValue("id"));
        for (String k : new String[]{"nextStepKey", "appVersion", "identifier", "os", "osVersion", "operator", "networkType", "phoneType"}) {
            d.put(k, q.p(k) == null ? "" : q.p(k));
        }
        d.put("createTime", now());
        table("devices").add(d);
        return ok(new JSONObject());
    }

    private JSONObject currentUser(StubRequest q) {
        JSONObject s = q.sid == null ? null : sessions.get(q.sid);
        return s == null ? null : byId("users", s.getIntValue("userId"));
    }

    // ---- 13-18: profile and reading records

    private String userInfo(JSONObject user) {
        return ok(userOut(user));
    }

    private String updateUser(StubRequest q, JSONObject user) {
        // Text values arrive percent-encoded by the app (URLEncoder) and are stored that way.
        String email = q.p("email"), nickname = q.p("nickname");
        String plainEmail = email == null ? "" : StubRequest.decode(email);
        if (!plainEmail.isEmpty() && !plainEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(109, "邮箱格式不正确");
        for (JSONObject other : table("users")) {
            if (other == user) continue;
            String n = StubRequest.decode(other.getString("nickname"));
            if (nickname != null && !StubRequest.decode(nickname).isEmpty() && n.equals(StubRequest.decode(nickname))) return err(107, "昵称已被使用");
            if (!plainEmail.isEmpty() && plainEmail.equalsIgnoreCase(StubRequest.decode(other.getString("email")))) return err(110, "邮箱已存在");
        }
        StubRequest.Upload photo = q.upload("photo");
        if (photo != null) {
            if (photo.data.length == 0) return err(115, "图片大小不正确");
            if (imageType(photo.data) == null) return err(116, "图片格式不正确");
            user.put("photo", save(photo));
        }
        for (String k : new String[]{"name", "nickname", "sign", "email"}) if (q.p(k) != null) user.put(k, q.p(k));
        user.put("updateTime", now());
        return ok(userOut(user));
    }

    private String readingList(StubRequest q, JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : table("records")) {
            if (r.getIntValue("fkUserId") != user.getIntValue("id")) continue;
            JSONObject s = byId("series", r.getIntValue("fkSeriesId"));
            JSONObject c = byId("chapters", r.getIntValue("fkStoryId"));
            JSONObject o = pick(r, "id", "fkSeriesId", "fkUserId", "fkStoryId", "readLine", "chargeTime", "createTime", "updateTime");
            o.put("title", s == null ? "" : s.getString("title"));
            o.put("author", s == null ? "" : s.getString("author"));
            o.put("cover", s == null ? "" : s.getString("cover"));
            o.put("episode", c == null ? 1 : c.getIntValue("episode"));
            list.add(o);
        }
        list.sort(Comparator.comparing((JSONObject r) -> r.getString("updateTime")).thenComparing(r -> r.getIntValue("id")).reversed());
        return ok(obj("records", page(list, q)));
    }

    private String record(StubRequest q, JSONObject user) {
        int chapterId = toInt(q.args.get(0));
        for (JSONObject r : table("records")) {
            if (r.getIntValue("fkUserId") == user.getIntValue("id") && r.getIntValue("fkStoryId") == chapterId) {
                return ok(obj("record", pick(r, "id", "fkUserId", "fkSeriesId", "fkStoryId", "readLine", "chargeTime", "createTime", "updateTime")));
            }
        }
        return err(22, "没有这一章的阅读记录");
    }

    private String saveRecords(StubRequest q, JSONObject user) {
        JSONArray in;
        try {
            in = JSON.parseArray(q.p("records"));
        } catch (RuntimeException e) {
            return err(21, "records 不是 JSON 数组");
        }
        if (in == null) return err(2, "缺少 records");
        int saved = 0;
        for (int i = 0; i < in.size(); i++) {
            JSONObject h = in.getJSONObject(i);
            int seriesId = h.getIntValue("fkSeriesId");
            if (byId("series", seriesId) == null) continue; // unknown series: nothing to show it with
            JSONObject r = null;
            for (JSONObject x : table("records")) {
                if (x.getIntValue("fkUserId") == user.getIntValue("id") && x.getIntValue("fkSeriesId") == seriesId) r = x;
            }
            if (r == null) {
                r = new JSONObject(true);
                r.put("id", nextId("records"));
                r.put("fkUserId", user.getIntValue("id"));
                r.put("fkSeriesId", seriesId);
                r.put("createTime", now());
                table("records").add(r);
            }
            r.put("fkStoryId", h.getIntValue("fkStoryId"));
            r.put("readLine", h.getIntValue("readLine"));
            r.put("chargeTime", h.getLongValue("chargeTime"));
            String t = h.getString("updateTime");
            r.put("updateTime", t == null || t.isEmpty() ? now() : t);
            saved++;
        }
        return ok(obj("saved", saved));
    }

    // ---- 19-26: the writer's series, chapters and lines

    private String mySeries(JSONObject user) {
        JSONArray out = new JSONArray();
        for (JSONObject s : table("series")) if (s.getIntValue("userId") == user.getIntValue("id")) out.add(seriesOut(s));
        return ok(obj("seriesList", out));
    }

    private String delete(StubRequest q, JSONObject user) {
        String seriesParam = q.p("seriesId"), storyParam = q.p("storyId");
        if (seriesParam == null || seriesParam.isEmpty()) return err(2, "缺少 seriesId");
        if (storyParam != null && !storyParam.isEmpty()) {
            JSONObject ch = byId("chapters", toInt(storyParam));
            if (ch == null || ownSeries(ch.getIntValue("fkSeriesId"), user) == null) return err(21, "章节不存在");
            removeChapter(ch.getIntValue("id"));
            return ok(new JSONObject());
        }
        List<Integer> ids = new ArrayList<>();
        if (seriesParam.trim().startsWith("[")) {
            for (Object o : JSON.parseArray(seriesParam)) ids.add(toInt(String.valueOf(o)));
        } else {
            ids.add(toInt(seriesParam));
        }
        for (int id : ids) if (ownSeries(id, user) == null) return err(21, "系列不存在: " + id);
        for (int id : ids) {
            for (JSONObject c : chaptersOf(id)) removeChapter(c.getIntValue("id"));
            table("series").removeIf(s -> s.getIntValue("id") == id);
            table("records").removeIf(r -> r.getIntValue("fkSeriesId") == id);
        }
        return ok(new JSONObject());
    }

    private String uploadStory(StubRequest q, JSONObject user) {
        JSONObject body;
        try {
            body = JSON.parseObject(q.p("content"));
        } catch (RuntimeException e) {
            return err(21, "content 不是 JSON");
        }
        if (body == null || body.getJSONObject("story") == null) return err(2, "缺少 story");
        JSONObject seriesIn = body.getJSONObject("series"), storyIn = body.getJSONObject("story");
        JSONArray lines = body.getJSONArray("element");
        if (lines == null || lines.isEmpty()) return err(25, "章节内容为空");
        JSONObject series;
        if (seriesIn != null) {
            if (first("series", "title", seriesIn.getString("title")) != null) return err(23, "系列名已存在");
            series = new JSONObject(true);
            series.put("id", nextId("series"));
            series.put("userId", user.getIntValue("id"));
            for (String k : new String[]{"title", "author", "introduction"}) series.put(k, str(seriesIn, k));
            series.put("fkCategoryId", seriesIn.getIntValue("fkCategoryId"));
            series.put("status", CHECKING);
            defaults(series, "charge", 0, "attribute04", "", "cover", "", "createTime", now(), "updateTime", now());
        } else {
            series = ownSeries(storyIn.getIntValue("fkSeriesId"), user);
            if (series == null) return err(21, "系列不存在");
        }
        int episode = storyIn.getIntValue("episode");
        if (episode <= 0) episode = chaptersOf(series.getIntValue("id")).size() + 1;
        for (JSONObject c : chaptersOf(series.getIntValue("id"))) if (c.getIntValue("episode") == episode) return err(24, "章节已存在");
        // Valid: keep the files. Covers by file name, the rest are role images named after the role.
        Map<String, String> rolePhotos = new HashMap<>();
        for (StubRequest.Upload u : q.uploads) {
            String path = save(u);
            if (u.filename.equals("seriesCover")) series.put("cover", path);
            else if (u.filename.startsWith("storyCover")) storyIn.put("cover", path);
            else rolePhotos.put(u.filename.replaceFirst("(?i)\\.jpg$", ""), path);
        }
        if (seriesIn != null) table("series").add(series);
        JSONObject ch = new JSONObject(true);
        ch.put("id", nextId("chapters"));
        ch.put("fkSeriesId", series.getIntValue("id"));
        ch.put("episode", episode);
        for (String k : new String[]{"title", "author", "introduction", "cover"}) ch.put(k, str(storyIn, k));
        ch.put("status", CHECKING);
        defaults(ch, "attribute04", "", "charge", 0, "recommend", 0, "readCount", 0, "likeCount", 0, "createTime", now(), "updateTime", now());
        table("chapters").add(ch);
        storeLines(ch, lines, rolePhotos);
        JSONObject r = new JSONObject(true);
        r.put("storyId", ch.getIntValue("id"));
        r.put("seriesId", series.getIntValue("id"));
        return ok(r);
    }

    private String myChapters(StubRequest q, JSONObject user) {
        JSONObject s = ownSeries(toInt(q.args.get(0)), user);
        if (s == null) return err(21, "系列不存在");
        JSONArray out = new JSONArray();
        for (JSONObject c : chaptersOf(s.getIntValue("id"))) {
            JSONObject o = chapterOut(c);
            o.put("attribute04", str(c, "attribute04"));
            out.add(o);
        }
        return ok(obj("storyList", out));
    }

    private String myElements(StubRequest q, JSONObject user) {
        JSONObject ch = ownChapter(toInt(q.args.get(0)), user);
        if (ch == null) return err(21, "章节不存在");
        JSONArray out = new JSONArray();
        for (JSONObject e : elementsOf(ch.getIntValue("id"))) out.add(elementOut(e));
        return ok(obj("element", out));
    }

    private String updateSeries(StubRequest q, JSONObject user) {
        JSONObject in = parseObject(q.p("series"));
        if (in == null) return err(2, "缺少 series");
        JSONObject s = ownSeries(in.getIntValue("id"), user);
        if (s == null) return err(21, "系列不存在");
        JSONObject same = first("series", "title", in.getString("title"));
        if (same != null && same != s) return err(23, "系列名已存在");
        if (in.getString("title") != null) s.put("title", in.getString("title"));
        if (in.getString("author") != null) s.put("author", in.getString("author"));
        if (in.getString("instruction") != null) s.put("introduction", in.getString("instruction"));
        if (in.getIntValue("fkCategoryId") > 0) s.put("fkCategoryId", in.getIntValue("fkCategoryId"));
        StubRequest.Upload cover = q.upload("cover");
        if (cover != null) s.put("cover", save(cover));
        if (in.getBooleanValue("synAuthor")) for (JSONObject c : chaptersOf(s.getIntValue("id"))) c.put("author", s.getString("author"));
        s.put("status", CHECKING);
        s.put("updateTime", now());
        return ok(seriesOut(s));
    }

    private String updateChapter(StubRequest q, JSONObject user) {
        JSONObject in = parseObject(q.p("story"));
        if (in == null) return err(2, "缺少 story");
        JSONObject ch = ownChapter(in.getIntValue("id"), user);
        if (ch == null) return err(21, "章节不存在");
        if (in.getString("title") != null) ch.put("title", in.getString("title"));
        if (in.getString("author") != null) ch.put("author", in.getString("author"));
        if (in.getString("instruction") != null) ch.put("introduction", in.getString("instruction"));
        StubRequest.Upload cover = q.upload("cover");
        if (cover != null) ch.put("cover", save(cover));
        ch.put("status", CHECKING);
        ch.put("updateTime", now());
        return ok(chapterOut(ch));
    }

    private String updateElements(StubRequest q, JSONObject user) {
        JSONObject ch = ownChapter(toInt(q.args.get(0)), user);
        if (ch == null) return err(21, "章节不存在");
        JSONArray lines;
        try {
            lines = JSON.parseArray(q.p("element"));
        } catch (RuntimeException e) {
            return err(21, "element 不是 JSON 数组");
        }
        if (lines == null || lines.isEmpty()) return err(25, "章节内容为空");
        Map<String, String> rolePhotos = new HashMap<>();
        for (StubRequest.Upload u : q.uploads) rolePhotos.put(u.filename.replaceFirst("(?i)\\.jpg$", ""), save(u));
        storeLines(ch, lines, rolePhotos);
        ch.put("status", CHECKING);
        ch.put("updateTime", now());
        return ok(obj("elementSize", lines.size()));
    }

    /** Replaces a chapter's lines, in the order sent, numbering them 1..n and giving roles their images. */
    private void storeLines(JSONObject ch, JSONArray lines, Map<String, String> rolePhotos) {
        int chapterId = ch.getIntValue("id");
        Map<String, String> known = new HashMap<>(); // role images already used in this series
        for (JSONObject c : chaptersOf(ch.getIntValue("fkSeriesId"))) {
            for (JSONObject e : elementsOf(c.getIntValue("id"))) {
                if (!str(e, "attribute05").isEmpty() && e.getIntValue("elementCategory") == 3) known.put(str(e, "actor"), str(e, "attribute05"));
            }
        }
        table("elements").removeIf(e -> e.getIntValue("fkStoryId") == chapterId);
        for (int i = 0; i < lines.size(); i++) {
            JSONObject in = lines.getJSONObject(i);
            String actor = str(in, "actor");
            String image = rolePhotos.get(actor);
            if (image == null && !str(in, "attribute05").isEmpty()) image = str(in, "attribute05");
            if (image == null) image = known.getOrDefault(actor, "");
            JSONObject e = new JSONObject(true);
            e.put("id", nextId("elements"));
            e.put("fkStoryId", chapterId);
            e.put("lineNum", i + 1);
            e.put("elementCategory", in.getIntValue("elementCategory"));
            e.put("actor", actor);
            e.put("content", str(in, "content"));
            e.put("attribute05", image);
            e.put("charge", in.getIntValue("charge"));
            table("elements").add(e);
        }
    }

    private void removeChapter(int chapterId) {
        table("elements").removeIf(e -> e.getIntValue("fkStoryId") == chapterId);
        table("chapters").removeIf(c -> c.getIntValue("id") == chapterId);
    }

    private JSONObject ownSeries(int id, JSONObject user) {
        JSONObject s = byId("series", id);
        return s != null && s.getIntValue("userId") == user.getIntValue("id") ? s : null;
    }

    private JSONObject ownChapter(int id, JSONObject user) {
        JSONObject c = byId("chapters", id);
        return c != null && ownSeries(c.getIntValue("fkSeriesId"), user) != null ? c : null;
    }

    // ---------------------------------------------------------------- files and pages

    private void staticFile(HttpExchange ex, StubRequest q) throws IOException {
        String p = q.path;
        if (!q.method.equals("GET")) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        if (p.equals("/help") || p.equals("/help/")) {
            htmlPage(ex, "帮助", "<p>写作：新建系列，写下第一章，点“提交”。审核通过后读者就能在首页看到。</p>"
                    + "<p>阅读：点开故事，轻点屏幕看下一句，长按自动播放。</p>");
            return;
        }
        if (p.startsWith("/share/")) {
            JSONObject ch;
            synchronized (this) {
                ch = byId("chapters", toInt(p.substring("/share/".length())));
            }
            if (ch == null) {
                send(ex, 404, "text/plain; charset=utf-8", "没有这一章".getBytes(StandardCharsets.UTF_8));
                return;
            }
            htmlPage(ex, esc(ch.getString("title")), "<p>" + esc(ch.getString("author")) + "</p><p>" + esc(ch.getString("introduction")) + "</p>");
            return;
        }
        byte[] data = null;
        String rel = StubRequest.decode(p.replaceFirst("^/+", ""));
        if (rel.contains("..")) rel = "";
        if (rel.startsWith("img/")) {
            synchronized (this) {
                data = uploaded.get(rel.substring(4));
            }
        }
        File f = new File(root, rel);
        if (data == null && (rel.startsWith("img/") || rel.startsWith("guide/") || rel.startsWith("apk/")) && f.isFile()) {
            data = Files.readAllBytes(f.toPath());
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = imageType(data);
        if (type == null) type = rel.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private static void htmlPage(HttpExchange ex, String title, String body) throws IOException {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Keeps an upload in memory under yyyy/MM/millis.ext and returns that path (relative to /img/). */
    private String save(StubRequest.Upload u) {
        String type = imageType(u.data);
        String ext = "image/png".equals(type) ? "png" : "image/gif".equals(type) ? "gif" : "jpg";
        String dir = new SimpleDateFormat("yyyy/MM").format(new Date());
        long n = System.currentTimeMillis();
        while (uploaded.containsKey(dir + "/" + n + "." + ext)) n++;
        String path = dir + "/" + n + "." + ext;
        uploaded.put(path, u.data);
        return path;
    }

    static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 11 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E') return "image/webp";
        return null;
    }

    // ---------------------------------------------------------------- table helpers

    @SuppressWarnings("unchecked")
    private List<JSONObject> table(String name) {
        return (List<JSONObject>) (List<?>) db.getJSONArray(name);
    }

    private JSONObject byId(String t, int id) {
        for (JSONObject r : table(t)) if (r.getIntValue("id") == id) return r;
        return null;
    }

    private JSONObject first(String t, String key, String value) {
        for (JSONObject r : table(t)) if (value != null && value.equals(r.getString(key))) return r;
        return null;
    }

    private int nextId(String t) {
        int max = lastIds.containsKey(t) ? lastIds.get(t) : 0;
        for (JSONObject r : table(t)) max = Math.max(max, r.getIntValue("id"));
        lastIds.put(t, max + 1);
        return max + 1;
    }

    private List<JSONObject> chaptersOf(int seriesId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : table("chapters")) if (c.getIntValue("fkSeriesId") == seriesId) list.add(c);
        list.sort(Comparator.comparing((JSONObject c) -> c.getIntValue("episode")));
        return list;
    }

    private List<JSONObject> elementsOf(int chapterId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : table("elements")) if (e.getIntValue("fkStoryId") == chapterId) list.add(e);
        list.sort(Comparator.comparing((JSONObject e) -> e.getIntValue("lineNum")));
        return list;
    }

    private boolean isPublished(JSONObject chapter) {
        JSONObject s = byId("series", chapter.getIntValue("fkSeriesId"));
        return chapter.getIntValue("status") == SUBMITED && s != null && s.getIntValue("status") == SUBMITED;
    }

    // ---- the shapes the app parses (beans Story, Chapter/ChapterBean, StoryContent, UserInfo)

    private JSONObject seriesOut(JSONObject s) {
        return pick(s, "id", "title", "author", "introduction", "cover", "fkCategoryId", "status", "charge", "createTime", "updateTime");
    }

    private JSONObject chapterOut(JSONObject c) {
        JSONObject o = pick(c, "id", "fkSeriesId", "episode", "title", "author", "introduction", "cover", "status", "charge",
                "recommend", "readCount", "likeCount", "createTime", "updateTime");
        JSONObject s = byId("series", c.getIntValue("fkSeriesId"));
        if (o.getString("cover").isEmpty() && s != null) o.put("cover", str(s, "cover"));
        if (o.getString("author").isEmpty() && s != null) o.put("author", str(s, "author"));
        return o;
    }

    private static JSONObject elementOut(JSONObject e) {
        return pick(e, "id", "fkStoryId", "lineNum", "elementCategory", "actor", "content", "attribute05", "charge");
    }

    private JSONObject userOut(JSONObject u) {
        JSONObject o = pick(u, "id", "mobile", "name", "nickname", "email", "sign", "photo", "createTime", "updateTime");
        o.put("uid", String.valueOf(u.getIntValue("id")));
        o.put("recordCover", "");
        o.put("preStoryCover", str(db.getJSONObject("config"), "preStoryCover"));
        return o;
    }

    /** Copies the keys; a missing text becomes "" (the app's beans hold non-null Strings), a number stays. */
    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) {
            Object v = from.get(k);
            o.put(k, v == null ? "" : v);
        }
        return o;
    }

    private static void defaults(JSONObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (o.get((String) kv[i]) == null) o.put((String) kv[i], kv[i + 1]);
    }

    private static JSONObject obj(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    private static JSONArray page(List<JSONObject> list, StubRequest q) {
        int page = Math.max(1, q.intParam("page", 1));
        int size = Math.max(1, q.intParam("size", 12));
        JSONArray out = new JSONArray();
        for (long i = (long) (page - 1) * size; i < list.size() && i < (long) page * size; i++) out.add(list.get((int) i));
        return out;
    }

    private static String str(JSONObject o, String key) {
        String v = o == null ? null : o.getString(key);
        return v == null ? "" : v;
    }

    private static JSONObject parseObject(String text) {
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int toInt(String s) {
        try {
            return (int) Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(File f) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
