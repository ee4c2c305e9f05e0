/*
 * Stand-in for the Adlib ad host (com.rentanix.adlib's external ad requests): an in-memory HTTP
 * server on 127.0.0.1. POST /ad with the form field "key" answers JSON {result, data: {interval,
 * count, ad: {adm}}}: count 1 with the ad registered for that media key, else count 0 ("no ad").
 * Any other path answers a plain-text status page.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AdlibServer {
    private final HttpServer server;
    /** Ad markup per media key. */
    public final Map<String, String> ads = new ConcurrentHashMap<String, String>();
    /** Seconds the SDK is told to wait before asking again. */
    public volatile int interval = 60;

    private AdlibServer(HttpServer server) {
        this.server = server;
    }

    public static AdlibServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final AdlibServer s = new AdlibServer(http);
        http.createContext("/ad", ex -> s.answer(ex, "application/json", s.adResponse(readForm(ex))));
        http.createContext("/", ex -> s.answer(ex, "text/plain", "Adlib ad host stand-in"));
        http.start();
        return s;
    }

    /** The ad request URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
    }

    public void stop() {
        server.stop(0);
    }

    private String adResponse(Map<String, String> form) {
        JSONObject json = new JSONObject();
        try {
            String key = form.get("key");
            if (key == null) {
                return json.put("result", "-1").toString();
            }
            JSONObject data = new JSONObject().put("interval", interval);
            String adm = ads.get(key);
            data.put("count", adm != null ? 1 : 0);
            if (adm != null) {
                data.put("ad", new JSONObject().put("adm", adm));
            }
            return json.put("result", "0").put("data", data).toString();
        } catch (Exception e) {
            return "{\"result\":\"-1\"}";
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            body.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private void answer(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
