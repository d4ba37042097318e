/*
 * Stand-in for the platform server: the SaaS platform API (sign-in, sessions, slide puzzles, SMS
 * codes, passwords, menus, user details), the upgrade check, the device manager, the voice, file,
 * log and track services, file downloads and the OSS object store, all on one port. It keeps its
 * state in memory, seeded from seed.json beside it, and answers every call from that state.
 */
package com.milevia.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class PlatformServer {

    private static final String SEED = "seed.json";
    private static final String SEED_FILE = "stubs/server/com/milevia/stubs/server/" + SEED;
    private static final String PRIVACY_PACKAGE = "com.milevia.comm.agreement.maintenance";
    private static final String OSS_HOST = "oss.example";
    private static final int PUZZLE_WIDTH = 300, PUZZLE_HEIGHT = 150, PIECE = 50;

    private final Map<String, Function<Request, Reply>> routes = new LinkedHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;
    private final Random random = new SecureRandom();

    // Seeded settings
    private final long sessionMillis;
    private final long smsMillis;
    private final int tolerance;
    private final JSONArray defaultMenus;
    private final Set<String> ossKeys = new HashSet<>();

    // State
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> slideRequired = new HashSet<>();
    private final Map<String, Integer> puzzles = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, List<JSONObject>> appVersions = new HashMap<>();
    private final Map<String, JSONObject> gateTypes = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private final List<JSONObject> tracks = new ArrayList<>();
    private final List<JSONObject> savedPaths = new ArrayList<>();
    private long clockSkew;
    private volatile boolean offline;
    private String lastPuzzle;

    public PlatformServer() {
        JSONObject seed = JSON.parseObject(readSeed());
        sessionMillis = seed.getLongValue("sessionMinutes") * 60_000L;
        smsMillis = seed.getLongValue("smsCodeMinutes") * 60_000L;
        tolerance = seed.getIntValue("slideTolerance");
        defaultMenus = seed.getJSONArray("menus");
        ossKeys.addAll(seed.getJSONArray("ossKeys").toJavaList(String.class));
        for (Object o : seed.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            users.put(user.getString("account"), user);
        }
        JSONObject privacy = seed.getJSONObject("privacy");
        addAppVersion(PRIVACY_PACKAGE, privacy.getIntValue("version"), "", privacy.getString("text"));
        JSONObject apps = seed.getJSONObject("apps");
        for (String pkg : apps.keySet()) {
            for (Object o : apps.getJSONArray(pkg)) {
                JSONObject v = (JSONObject) o;
                addAppVersion(pkg, v.getIntValue("code"), v.getString("name"), v.getString("description"));
            }
        }
        JSONObject gates = seed.getJSONObject("gateFirmware");
        for (String type : gates.keySet()) {
            JSONObject gate = gates.getJSONObject(type);
            gateTypes.put(type, new JSONObject().fluentPut("device", gate.getString("device"))
                    .fluentPut("versions", new JSONArray()));
            for (Object o : gate.getJSONArray("versions")) {
                JSONObject v = (JSONObject) o;
                String version = v.getString("version");
                addGateFirmware(type, version, filler(type + " " + version, v.getIntValue("size")), null);
            }
        }
        for (Object o : seed.getJSONArray("sensorFirmware")) {
            JSONObject f = (JSONObject) o;
            byte[] data = filler(f.getString("name"), f.getIntValue("size"));
            // UpgradeFileInfo looks for the version tag past the first byte of the file.
            String tag = f.getString("tag");
            if (tag != null) {
                byte[] t = ("{{{RFGEO " + tag + "}}}").getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(t, 0, data, 256, t.length);
            }
            files.put("/files/frank/" + f.getString("name"), data);
        }

        routes.put("/SaaSAPPUpgrade/manager/upgrade.do", this::upgrade);
        routes.put("/SaaS-Platform/system/v1/loginController/userLogin.do", this::login);
        routes.put("/SaaS-Platform/queryUserControls", this::userControls);
        routes.put("/SaaS-Platform/system/v1/framework/queryMenuName.do", this::menus);
        routes.put("/SaaS-Platform/checkAuthority.do", this::authority);
        routes.put("/SaaS-Platform/system/v1/sms/getVerifyCode.do", this::puzzle);
        routes.put("/SaaS-Platform/system/v1/userController/generateVerifyCode.do", this::puzzle);
        routes.put("/SaaS-Platform/system/v1/userController/obtainUserPhoneInfo.do", this::phoneInfo);
        routes.put("/SaaS-Platform/system/v1/userController/sendMessage.do", this::sendMessage);
        routes.put("/SaaS-Platform/system/v1/userController/modifyPwd.do", this::modifyPwd);
        routes.put("/SaaS-Platform/system/v1/userController/delUser.do", this::delUser);
        routes.put("/Thor/UserRegisterController/updatePassword.do", this::updatePassword);
        routes.put("/Thor/thorCarPark/getDateTime.do", this::dateTime);
        routes.put("/DeviceManager/offline/queryDevice.do", this::queryDevice);
        routes.put("/DeviceManager/offline/getUpgradeUrl.do", this::upgradeUrl);
        routes.put("/FrankManager/Conversion/voiceToText.do", this::voiceToText);
        routes.put("/FrankManager/frankgeom/savePath.do", this::savePath);
        routes.put("/GeomagnetismSystem/frankLog/logSave.do", this::logSave);
        routes.put("/PositioningTracking/manager/saveTrackInfo.do", this::saveTrack);
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
        String base = "http://127.0.0.1:" + server.port();
        System.out.println("Platform server stand-in on " + base + " (loopback only)");
        System.out.println("Endpoints (POST):");
        server.routes.keySet().forEach(p -> System.out.println("  " + p));
        System.out.println("Downloads (GET):");
        server.files.keySet().forEach(p -> System.out.println("  " + base + p));
        System.out.println("OSS object store: PUT/GET/HEAD http://<bucket>." + OSS_HOST + ":" + server.port()
                + "/<key> (or " + base + "/<bucket>/<key>)");
        System.out.println("Users (account / password / phone):");
        server.users.values().forEach(u -> System.out.println("  " + u.getString("account") + " / "
                + u.getString("password") + " / " + u.getString("phone")));
    }

    // ---------------------------------------------------------------- lifecycle

    private static PlatformServer shared;

    /**
     * The one in-process server of a test or start JVM: a free port for the base URL (the setting
     * aisc.domain points the app at it) and 9090 for the literal service hosts of the hosts file.
     */
    public static synchronized PlatformServer shared() throws IOException {
        if (shared == null) {
            shared = new PlatformServer().start(0);
            // The literal hosts go where the hosts file sends them (127.0.0.1, or another loopback
            // address when several test runs share the machine).
            InetAddress literal = InetAddress.getByName("services.example");
            try {
                shared.listen(literal, 9090);
            } catch (java.net.BindException e) {
                System.out.println("[platform] " + literal.getHostAddress() + ":9090 is taken: the literal service hosts reach whatever listens there");
            }
            System.setProperty("aisc.domain", "http://localhost:" + shared.port());
        }
        return shared;
    }

    /** Listens on each port (0 = a free port) on loopback, all with the same handlers and state. */
    public synchronized PlatformServer start(int... ports) throws IOException {
        System.setProperty("java.awt.headless", "true");
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        for (int port : ports) {
            listen(InetAddress.getLoopbackAddress(), port);
        }
        return this;
    }

    /** Listens on one more address and port with the same handlers and state. */
    public synchronized void listen(InetAddress address, int port) throws IOException {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    /** The port of the first listener. */
    public synchronized int port() {
        return servers.get(0).getAddress().getPort();
    }

    public synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // ---------------------------------------------------------------- test hooks

    public synchronized String lastSmsCode(String phone) {
        String[] code = smsCodes.get(phone);
        return code == null ? null : code[0];
    }

    /** The token of the last puzzle handed out, null before the first. */
    public synchronized String lastPuzzle() {
        return lastPuzzle;
    }

    /** Sets a user's password (ending the user's sessions), e.g. to put back one a test changed. */
    public synchronized void setPassword(String account, String password) {
        setPassword(users.get(account), password);
    }

    /** The x position the puzzle of this token expects, or -1 when there is none. */
    public synchronized int puzzleX(String token) {
        Integer x = puzzles.get(token);
        return x == null ? -1 : x;
    }

    public synchronized void expireSession(String uid) {
        Session session = sessions.get(uid);
        if (session != null) {
            session.expires = 0;
        }
    }

    /** Moves the clock that getDateTime.do reports by this many milliseconds. */
    /** The server goes offline (every request fails with no answer) or comes back. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized void setClockSkew(long millis) {
        clockSkew = millis;
    }

    public synchronized void addAppVersion(String packageName, int versionCode, String versionName, String description) {
        JSONObject v = new JSONObject().fluentPut("code", versionCode).fluentPut("name", versionName)
                .fluentPut("description", description);
        if (!PRIVACY_PACKAGE.equals(packageName)) {
            String path = "/files/apk/" + packageName + "_" + versionCode + ".apk";
            files.put(path, apk(packageName, versionCode, versionName));
            v.put("path", path);
        }
        appVersions.computeIfAbsent(packageName, k -> new ArrayList<>()).add(v);
    }

    public synchronized void removeAppVersion(String packageName, int versionCode) {
        appVersions.getOrDefault(packageName, new ArrayList<>()).removeIf(v -> v.getIntValue("code") == versionCode);
    }

    /** Adds a firmware version for a gate type of the seed ("STM", "BLE"); md5 null = its real MD5. */
    public synchronized void addGateFirmware(String type, String version, byte[] content, String md5) {
        String path = "/files/firmware/" + type + "_" + version + ".bin";
        files.put(path, content);
        gateTypes.get(type).getJSONArray("versions").add(new JSONObject().fluentPut("version", version)
                .fluentPut("path", path).fluentPut("md5", md5 != null ? md5 : hex(digest("MD5", content))));
    }

    public synchronized boolean hasUser(String account) {
        return users.containsKey(account);
    }

    /** A file it serves for download (path such as "/files/frank/frank_cpu1.bin"). */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    public synchronized byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Stored objects by "bucket/key". */
    public synchronized Map<String, byte[]> objects() {
        return new LinkedHashMap<>(objects);
    }

    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<JSONObject> tracks() {
        return new ArrayList<>(tracks);
    }

    public synchronized List<JSONObject> savedPaths() {
        return new ArrayList<>(savedPaths);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        if (offline) {
            // Offline: the connection closes with no answer, as an unreachable server's would fail.
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> offline");
            ex.close();
            return;
        }
        Reply reply;
        try {
            Request r = new Request(ex);
            synchronized (this) {
                reply = dispatch(r);
            }
            log(r.method + " " + r.host + ex.getRequestURI() + " -> " + reply.status);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        boolean noBody = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
        }
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply dispatch(Request r) {
        String hostName = r.host.replaceFirst(":\\d+$", "");
        if (hostName.endsWith("." + OSS_HOST)) {
            return oss(r, hostName.substring(0, hostName.length() - OSS_HOST.length() - 1), r.path.substring(1));
        }
        Function<Request, Reply> route = routes.get(r.path);
        if (route != null && !hostName.equals(OSS_HOST)) {
            return route.apply(r);
        }
        if (r.method.equals("GET") && files.containsKey(r.path)) {
            return new Reply(200, "application/octet-stream", files.get(r.path));
        }
        // Path style: the host is an IP or the plain OSS host, the bucket is the first segment.
        int slash = r.path.indexOf('/', 1);
        if (slash > 1 && !r.method.equals("POST")) {
            return oss(r, r.path.substring(1, slash), r.path.substring(slash + 1));
        }
        return new Reply(404, "text/plain", ("no such endpoint: " + r.path).getBytes(StandardCharsets.UTF_8));
    }

    private void log(String line) {
        System.out.println("[platform] " + line);
    }

    // ---------------------------------------------------------------- SaaS platform: sign-in, session

    private Reply login(Request r) {
        JSONObject b = r.json();
        String account = b.getString("userId");
        JSONObject user = account == null ? null : users.get(account);
        if (user != null && slideRequired.contains(account)) {
            if (b.getString("randomMilevia") == null) {
                return message(250, "请完成滑动验证");
            }
            if (!slideHit(b.getString("randomMilevia"), b.getString("randomValue"))) {
                return message(360, "滑动验证失败,请重试");
            }
        }
        if (user == null || !user.getString("password").equals(b.getString("password"))) {
            if (user != null) {
                slideRequired.add(account);
            }
            return message(201, "用户名或密码错误");
        }
        slideRequired.remove(account);
        String uid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(uid, new Session(account, System.currentTimeMillis() + sessionMillis));
        Reply reply = new Reply(200, "text/plain;charset=UTF-8", "true".getBytes(StandardCharsets.UTF_8));
        reply.headers.put("Set-Cookie", "uid=" + uid + "; Path=/; HttpOnly");
        return reply;
    }

    /** The user of a live session, whose expiry moves on with each call; null when unknown or expired. */
    private JSONObject sessionUser(String uid) {
        Session session = uid == null ? null : sessions.get(uid);
        long now = System.currentTimeMillis();
        if (session == null || session.expires <= now || !users.containsKey(session.account)) {
            return null;
        }
        session.expires = now + sessionMillis;
        return users.get(session.account);
    }

    private Reply userControls(Request r) {
        JSONObject user = sessionUser(r.json().getString("UID"));
        if (user == null) {
            return text("false");
        }
        return json(new JSONObject().fluentPut("UID", r.json().getString("UID"))
                .fluentPut("userId", user.getString("id")).fluentPut("userName", user.getString("account"))
                .fluentPut("userNickname", user.getString("nick")).fluentPut("cellphoneNo", user.getString("phone"))
                .fluentPut("frameworkName", user.getString("organisation")));
    }

    private Reply authority(Request r) {
        JSONObject user = sessionUser(r.json().getString("UID"));
        if (user == null) {
            return text("false");
        }
        return json(new JSONObject().fluentPut("resultObj", new JSONObject().fluentPut("id", user.getString("id"))
                .fluentPut("userName", user.getString("account")).fluentPut("userNickname", user.getString("nick"))
                .fluentPut("cellphoneNo", user.getString("phone"))
                .fluentPut("frameworkName", user.getString("organisation"))));
    }

    private Reply menus(Request r) {
        JSONObject user = sessionUser(r.json().getString("UID"));
        if (user == null) {
            return message(401, "登录已失效,请重新登录");
        }
        JSONArray menus = user.containsKey("menus") ? user.getJSONArray("menus") : defaultMenus;
        return json(msg(200, "查询成功").fluentPut("data", menus));
    }

    private Reply dateTime(Request r) {
        return json(msg(200, "查询成功").fluentPut("data", System.currentTimeMillis() + clockSkew));
    }

    // ---------------------------------------------------------------- slide puzzle, SMS, passwords

    private Reply puzzle(Request r) {
        int x = PIECE + 10 + random.nextInt(PUZZLE_WIDTH - 2 * PIECE - 20);
        int y = 10 + random.nextInt(PUZZLE_HEIGHT - PIECE - 20);
        BufferedImage back = new BufferedImage(PUZZLE_WIDTH, PUZZLE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = back.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(random.nextFloat(), 0.5f, 0.9f),
                PUZZLE_WIDTH, PUZZLE_HEIGHT, Color.getHSBColor(random.nextFloat(), 0.6f, 0.6f)));
        g.fillRect(0, 0, PUZZLE_WIDTH, PUZZLE_HEIGHT);
        for (int i = 0; i < 12; i++) {
            g.setColor(Color.getHSBColor(random.nextFloat(), 0.7f, 0.8f));
            int d = 15 + random.nextInt(40);
            g.fillOval(random.nextInt(PUZZLE_WIDTH), random.nextInt(PUZZLE_HEIGHT), d, d);
        }
        g.dispose();
        BufferedImage piece = new BufferedImage(PIECE, PIECE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D p = piece.createGraphics();
        p.drawImage(back.getSubimage(x, y, PIECE, PIECE), 0, 0, null);
        p.setColor(Color.WHITE);
        p.setStroke(new BasicStroke(3));
        p.drawRect(1, 1, PIECE - 3, PIECE - 3);
        p.dispose();
        Graphics2D h = back.createGraphics();
        h.setColor(new Color(0, 0, 0, 150));
        h.fillRect(x, y, PIECE, PIECE);
        h.setColor(Color.WHITE);
        h.drawRect(x, y, PIECE - 1, PIECE - 1);
        h.dispose();
        String token = UUID.randomUUID().toString();
        puzzles.put(token, x);
        lastPuzzle = token;
        return json(msg(200, "获取成功").fluentPut("data", new JSONObject()
                .fluentPut("backImage", png(back)).fluentPut("slidingImage", png(piece))
                .fluentPut("yHeight", y).fluentPut("randomMilevia", token)));
    }

    /** Uses up the puzzle of the token; true when the position is within the tolerance of its x. */
    private boolean slideHit(String token, String position) {
        Integer x = token == null ? null : puzzles.remove(token);
        try {
            return x != null && Math.abs(Double.parseDouble(position) - x) <= tolerance;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private JSONObject userByPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (user.getString("phone").equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private Reply phoneInfo(Request r) {
        JSONObject user = users.get(String.valueOf(r.json().getString("userName")));
        if (user == null) {
            return message(201, "账号不存在");
        }
        return json(msg(200, "查询成功").fluentPut("data", new JSONObject()
                .fluentPut("userName", user.getString("account")).fluentPut("phoneNumber", user.getString("phone"))));
    }

    private Reply sendMessage(Request r) {
        JSONObject b = r.json();
        if (!slideHit(b.getString("randomMilevia"), b.getString("randomValue"))) {
            return message(60000, "滑动验证失败,请重新验证");
        }
        String phone = b.getString("phoneNumber");
        if (phone == null || userByPhone(phone) == null) {
            return message(201, "该手机号未绑定账号");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + smsMillis)});
        log("SMS to " + phone + ": 验证码 " + code);
        return message(200, "验证码已发送");
    }

    private Reply modifyPwd(Request r) {
        JSONObject b = r.json();
        String phone = b.getString("phoneNumber");
        JSONObject user = users.get(String.valueOf(b.getString("userName")));
        if (user == null || !user.getString("phone").equals(phone)) {
            return message(201, "账号与手机号不匹配");
        }
        String[] code = smsCodes.get(phone);
        if (code == null || Long.parseLong(code[1]) < System.currentTimeMillis()
                || !code[0].equals(b.getString("verificationCode"))) {
            return message(201, "验证码错误或已过期");
        }
        String password = b.getString("originalPassword");
        if (password == null || password.isEmpty() || !password.equals(b.getString("confirmPassword"))) {
            return message(201, "两次输入的密码不一致");
        }
        smsCodes.remove(phone);
        setPassword(user, password);
        return message(200, "密码重置成功");
    }

    private Reply updatePassword(Request r) {
        JSONObject b = r.json();
        JSONObject user = sessionUser(b.getString("UID"));
        if (user == null) {
            return message(401, "登录已失效,请重新登录");
        }
        if (!user.getString("password").equals(b.getString("old_password"))) {
            return message(201, "原密码错误");
        }
        String password = b.getString("password");
        if (password == null || password.isEmpty()) {
            return message(201, "新密码不能为空");
        }
        user.put("password", password);
        return message(200, "密码修改成功");
    }

    /** Sets the password and ends the user's sessions. */
    private void setPassword(JSONObject user, String password) {
        user.put("password", password);
        slideRequired.remove(user.getString("account"));
        sessions.values().removeIf(s -> s.account.equals(user.getString("account")));
    }

    private Reply delUser(Request r) {
        JSONObject b = r.json();
        JSONObject user = sessionUser(b.getString("UID"));
        JSONObject reply = new JSONObject();
        if (user == null) {
            reply.put("errorCode", 401);
            reply.put("message", "登录已失效,请重新登录");
        } else if (!user.getString("id").equals(b.getString("userIds"))) {
            reply.put("errorCode", 403);
            reply.put("message", "只能注销本人账号");
        } else {
            users.remove(user.getString("account"));
            sessions.values().removeIf(s -> s.account.equals(user.getString("account")));
            reply.put("errorCode", 200);
            reply.put("message", "账号已注销");
        }
        return json(new JSONObject().fluentPut("message", reply));
    }

    // ---------------------------------------------------------------- upgrades and downloads

    private Reply upgrade(Request r) {
        JSONObject b = r.json();
        List<JSONObject> versions = appVersions.get(String.valueOf(b.getString("package_name")));
        if (versions == null || versions.isEmpty()) {
            return message(404, "没有该应用的版本信息");
        }
        JSONObject latest = versions.get(0);
        for (JSONObject v : versions) {
            if (v.getIntValue("code") > latest.getIntValue("code")) {
                latest = v;
            }
        }
        JSONObject data = new JSONObject()
                .fluentPut("is_update", String.valueOf(b.getIntValue("version_code") < latest.getIntValue("code")))
                .fluentPut("version_code", latest.getIntValue("code"))
                .fluentPut("version_name", latest.getString("name"))
                .fluentPut("version_description", latest.getString("description"));
        if (latest.containsKey("path")) {
            data.put("download_url", r.baseUrl() + latest.getString("path"));
        }
        return json(msg(200, "查询成功").fluentPut("data", data));
    }

    private Reply queryDevice(Request r) {
        if (sessionUser(r.query.get("token")) == null) {
            return json(new JSONObject().fluentPut("code", 401).fluentPut("msg", "token无效"));
        }
        // The first four bytes of the hex "data" name the device (for example "DZZK").
        String hex = String.valueOf(r.json().getString("data"));
        StringBuilder device = new StringBuilder();
        for (int i = 0; i + 1 < hex.length() && i < 8; i += 2) {
            device.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        JSONArray versions = new JSONArray();
        gateTypes.forEach((type, gate) -> {
            if (gate.getString("device").contentEquals(device)) {
                for (Object o : gate.getJSONArray("versions")) {
                    versions.add(new JSONObject().fluentPut("type", type)
                            .fluentPut("version", ((JSONObject) o).getString("version")));
                }
            }
        });
        return json(new JSONObject().fluentPut("code", 200).fluentPut("msg", "success")
                .fluentPut("data", new JSONObject().fluentPut("device", device.toString())
                        .fluentPut("up_versions", versions)));
    }

    private Reply upgradeUrl(Request r) {
        if (sessionUser(r.query.get("token")) == null) {
            return json(new JSONObject().fluentPut("code", 401).fluentPut("msg", "token无效"));
        }
        JSONObject b = r.json();
        JSONObject gate = gateTypes.get(String.valueOf(b.getString("type")));
        if (gate != null) {
            for (Object o : gate.getJSONArray("versions")) {
                JSONObject v = (JSONObject) o;
                if (v.getString("version").equals(b.getString("version"))) {
                    return json(new JSONObject().fluentPut("code", 200).fluentPut("msg", "success")
                            .fluentPut("data", new JSONObject().fluentPut("version", v.getString("version"))
                                    .fluentPut("md5", v.getString("md5"))
                                    .fluentPut("upgrade_url", r.baseUrl() + v.getString("path"))));
                }
            }
        }
        return json(new JSONObject().fluentPut("code", 404).fluentPut("msg", "版本不存在"));
    }

    /** A small zip that stands for the APK of a version. */
    private static byte[] apk(String packageName, int code, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write((packageName + " " + code + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Firmware-like content of a given size: a name line, then bytes fixed by the name. */
    private static byte[] filler(String name, int size) {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        byte[] head = (name + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, data, 0, Math.min(head.length, size));
        return data;
    }

    // ---------------------------------------------------------------- voice, files, logs, tracks

    private Reply voiceToText(Request r) {
        byte[][] part = r.multipartFile("file");
        if (part == null) {
            return json(new JSONObject().fluentPut("errno", 400).fluentPut("errtext", "未收到语音文件"));
        }
        String name = new String(part[0], StandardCharsets.UTF_8);
        if (part[1].length == 0) {
            return json(new JSONObject().fluentPut("errno", 201).fluentPut("errtext", "语音文件 " + name + " 为空，不能识别"));
        }
        return json(new JSONObject().fluentPut("errno", 200).fluentPut("errtext", "")
                .fluentPut("data", "收到语音 " + name + "，" + part[1].length + " 字节"));
    }

    private Reply savePath(Request r) {
        JSONObject data = r.json().getJSONObject("data");
        if (data == null || data.getString("serial") == null) {
            return json(new JSONObject().fluentPut("code", 400).fluentPut("msg", "缺少设备编号"));
        }
        savedPaths.add(data);
        JSONArray missing = new JSONArray();
        for (String field : new String[]{"photourl", "voiceurl"}) {
            JSONArray keys = data.getJSONArray(field);
            for (int i = 0; keys != null && i < keys.size(); i++) {
                String key = keys.getString(i);
                if (objects.keySet().stream().noneMatch(k -> k.endsWith("/" + key))) {
                    missing.add(key);
                }
            }
        }
        return json(new JSONObject().fluentPut("code", 200).fluentPut("msg", "保存成功")
                .fluentPut("data", new JSONObject().fluentPut("serial", data.getString("serial"))
                        .fluentPut("missing", missing)));
    }

    private Reply logSave(Request r) {
        JSONObject b = r.json();
        if (b.isEmpty()) {
            return json(new JSONObject().fluentPut("code", 400).fluentPut("msg", "日志为空"));
        }
        logs.add(b);
        String content = String.valueOf(b.getString("content"));
        log("log " + b.getString("log_num") + ": " + content.substring(0, Math.min(content.length(), 60)));
        return json(new JSONObject().fluentPut("code", 200).fluentPut("msg", "保存成功")
                .fluentPut("data", new JSONObject().fluentPut("count", logs.size())));
    }

    private Reply saveTrack(Request r) {
        JSONObject b = r.json();
        if (b.get("latitude") == null || b.get("longitude") == null) {
            return json(new JSONObject().fluentPut("code", 400).fluentPut("msg", "缺少经纬度"));
        }
        tracks.add(b);
        return json(new JSONObject().fluentPut("code", 200).fluentPut("msg", "保存成功"));
    }

    // ---------------------------------------------------------------- OSS object store

    private Reply oss(Request r, String bucket, String key) {
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String name = bucket + "/" + key;
        Reply reply;
        // The SDK signs with "OSS <access key id>:<signature>"; only the key id is checked.
        if (r.method.equals("PUT") && ossKeys.contains(r.authorization.replaceFirst("^OSS ([^:]*):.*$", "$1"))) {
            // Content-MD5 is not compared with the body here, whereas the object store refuses an
            // upload whose body does not match it.
            objects.put(name, r.body);
            reply = new Reply(200, null, new byte[0]);
            reply.headers.put("ETag", "\"" + hex(digest("MD5", r.body)).toUpperCase() + "\"");
            reply.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(r.body)));
        } else if ((r.method.equals("GET") || r.method.equals("HEAD")) && objects.containsKey(name)) {
            byte[] data = objects.get(name);
            // Range and conditional headers are not read, so the whole object always comes back
            // with 200 as application/octet-stream. The object store would answer a Range request
            // with 206 and that part, and would return the Content-Type given at upload.
            reply = new Reply(200, "application/octet-stream", data);
            reply.headers.put("ETag", "\"" + hex(digest("MD5", data)).toUpperCase() + "\"");
            reply.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data)));
        } else {
            // A failed PUT is always InvalidAccessKeyId and a missing GET or HEAD is always
            // NoSuchKey, even for an unknown bucket. DELETE gets 405 here, although the object
            // store deletes objects.
            String code = r.method.equals("PUT") ? "InvalidAccessKeyId"
                    : r.method.equals("GET") || r.method.equals("HEAD") ? "NoSuchKey" : "MethodNotAllowed";
            reply = new Reply(code.equals("NoSuchKey") ? 404 : code.equals("MethodNotAllowed") ? 405 : 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<Error><Code>" + code + "</Code><Message>" + r.method + " " + name + "</Message><RequestId>"
                    + id + "</RequestId><HostId>" + r.host + "</HostId></Error>").getBytes(StandardCharsets.UTF_8));
        }
        reply.headers.put("x-oss-request-id", id);
        return reply;
    }

    /** CRC-64/ECMA-182 as the object store reports it (reflected, all bits set at start and end). */
    private static long crc64(byte[] data) {
        long crc = -1;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }

    // ---------------------------------------------------------------- helpers

    private static String readSeed() {
        try (InputStream in = PlatformServer.class.getResourceAsStream(SEED)) {
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("seed data not found: " + SEED_FILE, e);
        }
    }

    private static String png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The platform's reply shape: {"message": {"code", "message"}}. */
    private static JSONObject msg(int code, String text) {
        return new JSONObject().fluentPut("message", new JSONObject().fluentPut("code", code).fluentPut("message", text));
    }

    private static Reply message(int code, String text) {
        return json(msg(code, text));
    }

    private static Reply json(JSONObject body) {
        return new Reply(200, "application/json;charset=UTF-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static class Session {
        final String account;
        long expires;

        Session(String account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final String contentType;
        final String authorization;
        private JSONObject json;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
            path = ex.getRequestURI().getPath();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            authorization = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            body = ex.getRequestBody().readAllBytes();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        String baseUrl() {
            return "http://" + host;
        }

        JSONObject json() {
            if (json == null) {
                try {
                    json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    json = null;
                }
                if (json == null) {
                    json = new JSONObject();
                }
            }
            return json;
        }

        /** The file name and content of the named part of a multipart body, or null. */
        byte[][] multipartFile(String name) {
            int b = contentType.indexOf("boundary=");
            if (b < 0) {
                return null;
            }
            byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, start + delimiter.length);
                if (headEnd < 0 || next < 0) {
                    return null;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                if (head.contains("name=\"" + name + "\"")) {
                    int f = head.indexOf("filename=\"");
                    String fileName = f < 0 ? "" : head.substring(f + 10, head.indexOf('"', f + 10));
                    byte[] data = new byte[Math.max(0, next - 2 - (headEnd + 4))];
                    System.arraycopy(body, headEnd + 4, data, 0, data.length);
                    return new byte[][]{fileName.getBytes(StandardCharsets.UTF_8), data};
                }
                start = next;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
