// Stand-in for the AdCast ad server that kr.dorvidex.adcast talks to (module.Net.BASE_URL).
// In memory, on 127.0.0.1: answers the SDK's form posts "list", "status", "join", "complete" and
// "completeTest" from a small catalogue of ads, keeping each ad's status per user
// (pre -> do -> done, or invalid), and serves a plain page for the join and apply-ad links.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdCastServer {
    private static final String NO_AD = "광고를 찾을 수 없습니다.";

    /** One ad of the catalogue. */
    private static class Ad {
        final String adId, type, packageName, title, subTitle, content;
        final int point;
        final boolean external;

        Ad(String adId, String type, String packageName, String title, String subTitle, int point, boolean external) {
            this.adId = adId;
            this.type = type;
            this.packageName = packageName;
            this.title = title;
            this.subTitle = subTitle;
            this.content = "<b>" + title + "</b><br>" + subTitle;
            this.point = point;
            this.external = external;
        }
    }

    private final HttpServer server;
    private final Map<String, Ad> ads = new LinkedHashMap<>();
    /** userId -> (adId -> status); an ad a user has not touched is "pre". */
    private final Map<String, Map<String, String>> statuses = new HashMap<>();
    private final List<String> actions = new ArrayList<>();

    private AdCastServer() throws IOException {
        add(new Ad("101", "install", "com.adcast.sample.game", "게임 설치", "설치 후 적립", 300, false));
        add(new Ad("102", "run", "com.adcast.sample.news", "뉴스 실행", "실행 후 적립", 100, true));
        add(new Ad("103", "mission", "", "회원 가입", "가입 후 적립", 500, false));
        add(new Ad("104", "keyword", "com.adcast.sample.shop", "쇼핑 검색", "검색 후 설치", 200, false));
        add(new Ad("105", "instant-run", "com.adcast.sample.music", "음악 실행", "바로 실행", 150, false));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdCastServer start() {
        try {
            return new AdCastServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The actions received so far, in order. */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    public synchronized String status(String userId, String adId) {
        Map<String, String> user = statuses.get(userId);
        return user != null && user.containsKey(adId) ? user.get(adId) : "pre";
    }

    /** Sets a user's status of an ad, as the ad's own tracking would. */
    public synchronized void setStatus(String userId, String adId, String status) {
        statuses.computeIfAbsent(userId, k -> new HashMap<>()).put(adId, status);
    }

    private void add(Ad ad) {
        ads.put(ad.adId, ad);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type;
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = answer(parse(form)).toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            body = "<html><body><h3>AdCast</h3><button onclick=\"android.finish('')\">OK</button></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized JSONObject answer(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        actions.add(action);
        String userId = p.get("userId");
        try {
            if (userId == null || userId.isEmpty()) return result(-1, "사용자 정보가 올바르지 않습니다.");
            if (action.equals("list")) {
                if (p.get("appId") == null) return result(-1, "앱 정보가 올바르지 않습니다.");
                JSONArray items = new JSONArray();
                for (Ad ad : ads.values()) items.put(item(ad, status(userId, ad.adId)));
                return result(0, "").put("platform", "adcast").put("pointName", "P").put("items", items);
            }
            Ad ad = ads.get(p.get("adId"));
            if (!action.equals("status") && !action.equals("join") && !action.startsWith("complete")) {
                return result(-1, "알 수 없는 요청입니다.");
            }
            if (ad == null) return result(-3001, NO_AD);
            String status = status(userId, ad.adId);
            switch (action) {
                case "status":
                    return result(0, "").put("status", status);
                case "join":
                    if (status.equals("done")) return result(-2001, "완료된 광고입니다.");
                    setStatus(userId, ad.adId, "true".equals(p.get("isInvalid")) ? "invalid"
                            : status.equals("invalid") ? "invalid" : "do");
                    return result(0, "").put("joinURI", ad.packageName.isEmpty()
                            ? url() + "/ad/" + ad.adId : "market://details?id=" + ad.packageName);
                default: // complete, completeTest
                    if (status.equals("done")) return result(-2001, "참여 완료된 광고입니다.");
                    if (!status.equals("do")) return result(-3001, NO_AD);
                    if (action.equals("complete")) setStatus(userId, ad.adId, "done");
                    return result(0, "");
            }
        } catch (Exception e) {
            return new JSONObject(Map.of("result", -1, "msg", String.valueOf(e)));
        }
    }

    private static JSONObject result(int result, String msg) throws Exception {
        return new JSONObject().put("result", result).put("msg", msg);
    }

    private static JSONObject item(Ad ad, String status) throws Exception {
        return new JSONObject().put("adId", ad.adId).put("platform", "adcast")
                .put("packageName", ad.packageName).put("chargedAppYN", "N")
                .put("title", ad.title).put("subTitle", ad.subTitle).put("content", ad.content)
                .put("extra", "").put("photoYN", "N").put("photo", "").put("type", ad.type)
                .put("point", ad.point).put("status", status).put("isExternalAd", ad.external);
    }
}
