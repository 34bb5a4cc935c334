// Part of the stand-in for the app's server: the invokeService services of the other version's native screens, over data/superkfc/*.json.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Users, SMS codes (printed here, as an SMS gateway would send them, and kept in received/sms.log), captchas,
 * cities, stores, coupons, messages, the home data and orders. The data files are read at start; what users
 * do (registrations, codes, read messages, orders, kgold) lives as long as the server.
 * Errors: -1 wrong input or code, -101 captcha, -102 phone not / already registered, -401 unknown user,
 * -405 too many wrong codes.
 */
final class SuperkfcServices {
    private static final int MAX_WRONG = 5;
    private static final int CODES_WITHOUT_CAPTCHA = 2;
    private static final int MESSAGE_PAGE = 2;
    private static final int STORE_PAGE = 10;

    private final StubServer server;
    private final Random random = new Random();
    private List<Object> users;
    private List<Object> orders;
    private List<Object> messages;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> wrong = new HashMap<>();
    private final Map<String, Integer> sent = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    /** token -> "purpose:phone" (login, reset, regist). */
    private final Map<String, String> tokens = new HashMap<>();

    private SuperkfcServices(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        SuperkfcServices s = new SuperkfcServices(server);
        server.service("sendLoginCode", (in, r, x) -> s.sendLoginCode(in));
        server.service("sendSmsCode", (in, r, x) -> s.sendSmsCode(in));
        server.service("login", (in, r, x) -> s.login(in));
        server.service("loginBySms", (in, r, x) -> s.loginBySms(in));
        server.service("checkResetCode", (in, r, x) -> s.checkCode(in, "reset", true));
        server.service("checkRegistCode", (in, r, x) -> s.checkCode(in, "regist", false));
        server.service("checkResetToken", (in, r, x) -> Json.obj("phone", s.phoneOf(in.get("token"), "reset")));
        server.service("resetPassword", (in, r, x) -> s.resetPassword(in));
        server.service("register", (in, r, x) -> s.register(in));
        server.service("getUserDetail", (in, r, x) -> s.publicUser(s.user(in)));
        server.service("getKgold", (in, r, x) -> Json.obj("kgold", s.user(in).get("kgold")));
        server.service("getPromotion", (in, r, x) -> Json.obj("couponCount", s.user(in).get("couponCount"),
                "voucherCount", s.user(in).get("voucherCount")));
        server.service("getCities", (in, r, x) -> s.cities(in));
        server.service("reportLocation", (in, r, x) -> s.reportLocation(in));
        server.service("getStores", (in, r, x) -> s.stores(in, Json.str(in, "citycode"), null, Double.MAX_VALUE, 0,
                Integer.MAX_VALUE));
        server.service("searchStores", (in, r, x) -> s.stores(in, null, Json.str(in, "keyword"),
                num(in, "radius", Double.MAX_VALUE), (int) num(in, "offset", 0), STORE_PAGE));
        server.service("getCoupons", (in, r, x) -> s.coupons(in));
        server.service("getCouponCategories", (in, r, x) -> Json.path(s.read("coupons.json"), "categories"));
        server.service("getShops", (in, r, x) -> s.shop(in));
        server.service("getRecommend", (in, r, x) -> s.links(Json.path(s.read("home.json"), "feed")));
        server.service("getHomeData", (in, r, x) -> s.homeData(in));
        server.service("getOrders", (in, r, x) -> s.ordersOf(s.user(in)));
        server.service("submitOrder", (in, r, x) -> s.submitOrder(in));
        server.service("queryOrder", (in, r, x) -> s.queryOrder(in));
        server.service("getMessages", (in, r, x) -> s.messages(in));
        server.service("readMessage", (in, r, x) -> s.readMessage(in));
    }

    private static StubServer.ServiceError error(int code, String message) {
        return new StubServer.ServiceError(String.valueOf(code), message);
    }

    private static double num(Map<String, Object> in, String key, double absent) {
        Object v = in.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : absent;
    }

    private long now() {
        return System.currentTimeMillis() + server.clockOffset();
    }

    Object read(String name) throws StubServer.ServiceError {
        try {
            return Json.parse(Files.readString(server.dataDir().resolve("superkfc").resolve(name), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new StubServer.ServiceError("serverError", e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object v) {
        return (Map<String, Object>) v;
    }

    private synchronized List<Object> users() throws StubServer.ServiceError {
        if (users == null) users = list(read("users.json"));
        return users;
    }

    private Map<String, Object> userByPhone(Object phone) throws StubServer.ServiceError {
        for (Object u : users()) if (phone != null && phone.equals(map(u).get("phone"))) return map(u);
        return null;
    }

    Map<String, Object> user(Map<String, Object> in) throws StubServer.ServiceError {
        for (Object u : users()) if (map(u).get("userId").equals(in.get("userId"))) return map(u);
        throw error(-401, "登录已过期，请重新登录");
    }

    Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>(user);
        out.remove("password");
        return out;
    }

    private static String phone(Map<String, Object> in) throws StubServer.ServiceError {
        String phone = Json.str(in, "phone");
        if (phone == null || !phone.matches("1\\d{10}")) throw error(-1, "请输入正确的手机号");
        return phone;
    }

    /** Sends a new code to the phone: printed and logged. */
    private synchronized void sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        wrong.remove(phone);
        System.out.println("SMS to " + phone + ": code " + code);
        try {
            server.store("sms", phone + " " + code);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the last code sent to the phone; it is used up when right. */
    private synchronized void useCode(String phone, Object code) throws StubServer.ServiceError {
        int n = wrong.getOrDefault(phone, 0);
        if (n >= MAX_WRONG) throw error(-405, "验证码错误次数过多，请重新获取验证码");
        if (code == null || !code.equals(codes.get(phone))) {
            wrong.put(phone, n + 1);
            throw error(-1, "验证码错误");
        }
        codes.remove(phone);
    }

    private synchronized String token(String purpose, String phone) {
        String token = Long.toHexString(random.nextLong());
        tokens.put(token, purpose + ":" + phone);
        return token;
    }

    synchronized String phoneOf(Object token, String purpose) throws StubServer.ServiceError {
        String v = token == null ? null : tokens.get(token);
        if (v == null || !v.startsWith(purpose + ":")) throw error(-1, "验证已失效，请重新获取验证码");
        return v.substring(purpose.length() + 1);
    }

    private Object sendLoginCode(Map<String, Object> in) throws StubServer.ServiceError {
        String phone = phone(in);
        if (userByPhone(phone) == null) throw error(-102, "该手机号尚未注册");
        sendCode(phone);
        return Json.obj("nextStep", "reset", "token", token("login", phone));
    }

    /** From the third code for a phone on, a captcha must come with the request. */
    private synchronized Object sendSmsCode(Map<String, Object> in) throws StubServer.ServiceError {
        String phone = phone(in);
        int n = sent.getOrDefault(phone, 0);
        if (n >= CODES_WITHOUT_CAPTCHA) {
            String expected = captchas.remove(Json.str(in, "formId"));
            if (expected == null || !expected.equals(Json.str(in, "captcha"))) {
                String formId = Long.toHexString(random.nextLong());
                String text = String.format("%04d", random.nextInt(10000));
                captchas.put(formId, text);
                System.out.println("captcha " + formId + " for " + phone + ": " + text);
                try {
                    server.store("sms", "captcha " + formId + " " + text);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return Json.obj("formId", formId, "captchaImage", captchaImage(text));
            }
        }
        sent.put(phone, n + 1);
        sendCode(phone);
        return Json.obj("nextStep", "verify1");
    }

    /** The captcha's digits as seven-segment figures in a PNG (base64). */
    private static String captchaImage(String text) {
        // segments a b c d e f g as x, y, w, h in a 20 x 36 cell
        int[][] seg = {{4, 2, 12, 3}, {15, 4, 3, 13}, {15, 19, 3, 13}, {4, 31, 12, 3}, {2, 19, 3, 13}, {2, 4, 3, 13},
                {4, 17, 12, 3}};
        String[] on = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        BufferedImage img = new BufferedImage(24 * text.length() + 8, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x20, 0x30, 0x80));
        for (int i = 0; i < text.length(); i++) {
            for (char s : on[text.charAt(i) - '0'].toCharArray()) {
                int[] r = seg[s - 'a'];
                g.fillRect(6 + 24 * i + r[0], 4 + r[1], r[2], r[3]);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** With the token of sendLoginCode and the code sent then (or the password). */
    private Object login(Map<String, Object> in) throws StubServer.ServiceError {
        String phone = phone(in);
        if (!phone.equals(phoneOf(in.get("token"), "login"))) throw error(-1, "验证已失效，请重新获取验证码");
        Map<String, Object> user = userByPhone(phone);
        if (user == null) throw error(-102, "该手机号尚未注册");
        if (in.get("code") != null || !user.get("password").equals(in.get("password"))) useCode(phone, in.get("code"));
        return publicUser(user);
    }

    private Object loginBySms(Map<String, Object> in) throws StubServer.ServiceError {
        String phone = phone(in);
        Map<String, Object> user = userByPhone(phone);
        if (user == null) throw error(-102, "该手机号尚未注册");
        useCode(phone, in.get("code"));
        return publicUser(user);
    }

    /** A right code gives the token of the reset (a registered phone) or the registration (a new one). */
    private Object checkCode(Map<String, Object> in, String purpose, boolean registered) throws StubServer.ServiceError {
        String phone = phone(in);
        if ((userByPhone(phone) != null) != registered) {
            throw error(-102, registered ? "该手机号尚未注册" : "该手机号已经注册");
        }
        useCode(phone, in.get("code"));
        return Json.obj("token", token(purpose, phone));
    }

    private static String password(Map<String, Object> in) throws StubServer.ServiceError {
        String password = Json.str(in, "password");
        if (password == null || password.length() < 6) throw error(-1, "密码至少6位");
        if (!password.equals(Json.str(in, "confirmPassword"))) throw error(-1, "两次输入的密码不一致");
        return password;
    }

    private synchronized Object resetPassword(Map<String, Object> in) throws StubServer.ServiceError {
        String phone = phone(in);
        if (!phone.equals(phoneOf(in.get("token"), "reset"))) throw error(-1, "验证已失效，请重新获取验证码");
        userByPhone(phone).put("password", password(in));
        tokens.remove(in.get("token"));
        return Json.obj("phone", phone);
    }

    private synchronized Object register(Map<String, Object> in) throws StubServer.ServiceError {
        String phone = phone(in);
        if (!phone.equals(phoneOf(in.get("token"), "regist"))) throw error(-1, "验证已失效，请重新获取验证码");
        if (userByPhone(phone) != null) throw error(-102, "该手机号已经注册");
        String nickName = Json.str(in, "nickName");
        if (nickName == null || nickName.isEmpty()) throw error(-1, "请输入昵称");
        Map<String, Object> user = Json.obj("userId", "u" + (1001 + users().size()), "phone", phone, "password",
                password(in), "nickName", nickName, "email", in.get("email"), "headImageUrl", in.get("portrait"),
                "citycode", in.get("citycode"), "code", String.format("2001%012d", Long.parseLong(phone)), "kgold", 0L,
                "couponCount", 0L, "voucherCount", 0L);
        users().add(user);
        tokens.remove(in.get("token"));
        return publicUser(user);
    }

    /** The options of the city list: {hotCity, items, citycode, orderType: 1 (a city), title}. */
    private Object cities(Map<String, Object> in) throws StubServer.ServiceError {
        List<Object> hot = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        for (Object c : list(read("cities.json"))) {
            Map<String, Object> city = map(c);
            Map<String, Object> item = Json.obj("text", city.get("name"), "citycode", city.get("citycode"), "keywords",
                    city.get("keywords"));
            items.add(item);
            if (Boolean.TRUE.equals(city.get("hot"))) hot.add(item);
        }
        String current = Json.str(in, "citycode");
        return Json.obj("hotCity", hot, "items", items, "citycode", current == null ? "" : current, "orderType", 1,
                "title", "选择城市");
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The city whose centre is nearest the reported place; the report is logged (received/location.log). */
    private Object reportLocation(Map<String, Object> in) throws StubServer.ServiceError {
        double lat = num(in, "latitude", Double.NaN), lng = num(in, "longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw error(-1, "未能取得您的位置");
        try {
            server.store("location", Json.write(in));
        } catch (IOException e) {
            throw new StubServer.ServiceError("serverError", e.toString());
        }
        Map<String, Object> best = null;
        for (Object c : list(read("cities.json"))) {
            Map<String, Object> city = map(c);
            if (best == null || metres(lat, lng, num(city, "latitude", 0), num(city, "longitude", 0))
                    < metres(lat, lng, num(best, "latitude", 0), num(best, "longitude", 0))) best = city;
        }
        return Json.obj("citycode", best.get("citycode"), "cityName", best.get("name"));
    }

    /**
     * The stores of the city (any when null) with the text in name or address (any when null), within radius
     * metres of the place, nearest first with their distance; from offset, at most page of them.
     */
    private Object stores(Map<String, Object> in, String city, String text, double radius, int offset, int page)
            throws StubServer.ServiceError {
        double lat = num(in, "latitude", Double.NaN), lng = num(in, "longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw error(-1, "未能取得您的位置");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : list(read("stores.json"))) {
            Map<String, Object> store = new LinkedHashMap<>(map(o));
            double d = metres(lat, lng, num(store, "latitude", 0), num(store, "longitude", 0));
            store.put("distance", Math.round(d));
            boolean inCity = city == null || city.isEmpty() || city.equals(store.get("citycode"));
            boolean hasText = text == null || text.isEmpty() || ((String) store.get("name")).contains(text)
                    || ((String) store.get("address")).contains(text);
            if (inCity && hasText && d <= radius) found.add(store);
        }
        found.sort(Comparator.comparingDouble(s -> ((Number) s.get("distance")).doubleValue()));
        int end = (int) Math.min(found.size(), (long) offset + page);
        return new ArrayList<>(found.subList(Math.min(offset, end), end));
    }

    /** The coupons of the type, not expired, grouped by category: [{categoryId, coupons}]. */
    private Object coupons(Map<String, Object> in) throws StubServer.ServiceError {
        Object type = in.get("type");
        Map<Object, List<Object>> byCategory = new LinkedHashMap<>();
        for (Object o : list(Json.path(read("coupons.json"), "coupons"))) {
            Map<String, Object> c = map(o);
            if (list(c.get("tppids")).contains(type) && num(c, "endTime", 0) > now()) {
                c = new LinkedHashMap<>(c);
                c.put("url", onServer((String) c.get("url")));
                byCategory.computeIfAbsent(c.get("categoryId"), k -> new ArrayList<>()).add(c);
            }
        }
        List<Object> groups = new ArrayList<>();
        for (Map.Entry<Object, List<Object>> e : byCategory.entrySet()) {
            groups.add(Json.obj("categoryId", e.getKey(), "coupons", e.getValue()));
        }
        return groups;
    }

    /** A path of the web folder (a picture, a page, or the url of a page option) as a URL on this server. */
    private String onServer(String value) {
        String base = "http://127.0.0.1:" + server.port() + server.virtualDir() + "/superkfc/";
        return value == null ? null : value.startsWith("superkfc/") ? base + value.substring(9)
                : value.replace("\"url\":\"superkfc/", "\"url\":\"" + base);
    }

    /** Relative page URLs in the entries' links made absolute on this server. */
    private List<Object> links(Object entries) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(entries)) {
            Map<String, Object> e = new LinkedHashMap<>(map(o));
            String link = (String) e.get("link");
            if (link != null) e.put("link", link.replace("\"url\":\"superkfc/",
                    "\"url\":\"http://127.0.0.1:" + server.port() + server.virtualDir() + "/superkfc/"));
            out.add(e);
        }
        return out;
    }

    private Object shop(Map<String, Object> in) throws StubServer.ServiceError {
        Object shop = Json.path(read("home.json"), "shops", String.valueOf(in.get("citycode")));
        if (shop == null) throw error(-1, "本城市暂无网上订餐");
        return links(List.of(shop)).get(0);
    }

    private synchronized List<Object> orders() throws StubServer.ServiceError {
        if (orders == null) orders = list(read("orders.json"));
        return orders;
    }

    private List<Object> ordersOf(Map<String, Object> user) throws StubServer.ServiceError {
        List<Object> out = new ArrayList<>();
        for (Object o : orders()) if (user.get("userId").equals(map(o).get("userId"))) out.add(o);
        return out;
    }

    private List<Map<String, Object>> pending(Map<String, Object> user) throws StubServer.ServiceError {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : ordersOf(user)) if ("pending".equals(map(o).get("status"))) out.add(map(o));
        return out;
    }

    /** count {orderCount (pending), badgeCount (unread messages), coupon}, flow (the newest pending order). */
    private Object homeData(Map<String, Object> in) throws StubServer.ServiceError {
        if (in.get("userId") == null) return Json.obj("count", Json.obj("orderCount", 0, "badgeCount", 0));
        Map<String, Object> user = user(in);
        List<Map<String, Object>> pending = pending(user);
        Map<String, Object> result = Json.obj("count", Json.obj("orderCount", pending.size(), "badgeCount",
                unread(user), "coupon", user.get("coupon")));
        if (!pending.isEmpty()) {
            Map<String, Object> o = pending.get(pending.size() - 1);
            result.put("flow", Json.obj("badgeCount", pending.size(), "shopName", o.get("shopName"), "flowTime",
                    Json.obj("time", o.get("time"), "title", o.get("title"), "value", o.get("value"))));
        }
        return result;
    }

    /** An order with a total price becomes a pending order of the user; {orderId, orderCount (pending)}. */
    private synchronized Object submitOrder(Map<String, Object> in) throws StubServer.ServiceError {
        Map<String, Object> user = user(in);
        String orderId = null;
        if (in.get("totalPrice") != null) {
            orderId = "o" + (orders().size() + 1);
            orders().add(Json.obj("orderId", orderId, "userId", user.get("userId"), "code",
                    Long.toHexString(random.nextLong()).toUpperCase(), "title", in.get("orderInfo"), "value",
                    in.get("totalPrice"), "paymentType", in.get("paymentType"), "orderType", in.get("orderType"),
                    "time", now(), "status", "pending", "kgold", 0L));
        }
        return Json.obj("orderId", orderId, "orderCount", pending(user).size());
    }

    /** The kgold of the order of a receipt code goes to the user once: {kgold, total}. */
    private synchronized Object queryOrder(Map<String, Object> in) throws StubServer.ServiceError {
        Map<String, Object> user = user(in);
        for (Object o : orders()) {
            Map<String, Object> order = map(o);
            if (order.get("code").equals(in.get("orderNum"))) {
                if (order.get("claimedBy") != null) throw error(-1, "该小票的K金已经领取");
                order.put("claimedBy", user.get("userId"));
                long total = ((Number) user.get("kgold")).longValue() + ((Number) order.get("kgold")).longValue();
                user.put("kgold", total);
                return Json.obj("kgold", order.get("kgold"), "total", total);
            }
        }
        throw error(-1, "没有找到该小票的订单");
    }

    private synchronized List<Map<String, Object>> messagesOf(Map<String, Object> user) throws StubServer.ServiceError {
        if (messages == null) messages = list(read("messages.json"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object m : messages) if (user.get("userId").equals(map(m).get("userId"))) out.add(map(m));
        out.sort(Comparator.comparingDouble(m -> -num(m, "time", 0)));
        return out;
    }

    private int unread(Map<String, Object> user) throws StubServer.ServiceError {
        int n = 0;
        for (Map<String, Object> m : messagesOf(user)) if (!Boolean.TRUE.equals(m.get("read"))) n++;
        return n;
    }

    /** The messages after msgId (from the newest when null), a page: {items, messages (how many are left)}. */
    private Object messages(Map<String, Object> in) throws StubServer.ServiceError {
        List<Map<String, Object>> all = messagesOf(user(in));
        int from = 0;
        for (int i = 0; i < all.size(); i++) if (all.get(i).get("id").equals(in.get("msgId"))) from = i + 1;
        int end = Math.min(all.size(), from + MESSAGE_PAGE);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> m : all.subList(from, end)) {
            Map<String, Object> item = new LinkedHashMap<>(m);
            item.put("option", onServer((String) m.get("option")));
            items.add(item);
        }
        return Json.obj("items", items, "messages", all.size() - end);
    }

    private synchronized Object readMessage(Map<String, Object> in) throws StubServer.ServiceError {
        Map<String, Object> user = user(in);
        for (Map<String, Object> m : messagesOf(user)) if (m.get("id").equals(in.get("msgId"))) m.put("read", true);
        return Json.obj("unread", unread(user));
    }
}
