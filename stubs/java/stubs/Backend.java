// Stand-in for the game's own backend (settings, conversion, advid, purchase validation, bonus, magic
// treat, batch, ad bids, videos, impressions) and the update server: a local HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1, on a free port, answering from the data a test or run puts in.
// Point the code at it only through its own settings (AdsSettings.BASE_URL_V8 / BASE_URL_V8_DIRECT before
// GSServices.SetApiVersion, GSServices.SetServer / SetServerFallback, URL overrides), using url(...).
//
//   Backend b = Backend.start();                 b.url("v8/")  -> "http://127.0.0.1:<port>/v8/"
//   b.answer("config", json);      answers with GSUtils.Encode(json): for code that decodes (MakeRequest(true, ..))
//   b.answerPlain("update.bin", bytes);  answers the bytes (or text) as is: for code that reads the body plain
//   b.fail("v8/config", 500);      answers that HTTP status with an empty body
//                                  (an endpoint keeps its answer for every request until it is given another)
//   b.requests("config")           the requests that endpoint got so far: method, path, query, body,
//                                  param(name) (form value from query or body), decoded(name) (GSUtils.Decode of it)
//   b.stop();
// An endpoint is a path suffix ("config", "v8/config", "/update.bin"), optionally with "?text" that the query
// must contain ("external?provider=admob"); a request takes the longest endpoint that matches, else gets 404
// (and is recorded under its path). A "batch?q=" request with no answer of its own is recorded under "batch" and
// answered the way the batch server does: each of its requests ({"func","params"}) is answered (and recorded)
// as its own endpoint, in {"reponses":[{"func","params","result":{"statusCode","body"}}]}.
package stubs;

import com.jalnolix.gsservices.utils.GSUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    public static final class Request {
        public final String method, path, query, body;
        private final Map<String, String> raw = new LinkedHashMap<>();

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            for (String form : new String[] {query, body}) {
                if (form == null) continue;
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) raw.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }

        public String param(String name) {
            String value = raw.get(name);
            try {
                return (value != null) ? URLDecoder.decode(value, "UTF-8") : null;
            } catch (Exception e) {
                return value;
            }
        }

        public String decoded(String name) {
            String value = raw.get(name);
            return (value != null) ? GSUtils.Decode(value) : null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new HashMap<>();
    private final Map<String, List<Request>> requests = new HashMap<>();

    private Backend(HttpServer server) {
        this.server = server;
    }

    public static Backend start() {
        try {
            Backend backend = new Backend(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
            backend.server.createContext("/", backend::handle);
            backend.server.start();
            return backend;
        } catch (Exception e) {
            throw new RuntimeException("Backend stand-in failed to start", e);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public synchronized void answer(String endpoint, String decodedBody) {
        answers.put(endpoint, new Answer(200, GSUtils.Encode(decodedBody).getBytes(StandardCharsets.UTF_8)));
    }

    public synchronized void answerPlain(String endpoint, String body) {
        answerPlain(endpoint, body.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void answerPlain(String endpoint, byte[] body) {
        answers.put(endpoint, new Answer(200, body));
    }

    public synchronized void fail(String endpoint, int status) {
        answers.put(endpoint, new Answer(status, new byte[0]));
    }

    public synchronized List<Request> requests(String endpoint) {
        List<Request> list = requests.get(endpoint);
        return (list != null) ? new ArrayList<>(list) : new ArrayList<>();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), in.toString(StandardCharsets.UTF_8));
            Answer answer = respond(request);
            exchange.sendResponseHeaders(answer.status, answer.body.length > 0 ? answer.body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private synchronized Answer respond(Request request) throws Exception {
        String endpoint = match(request);
        if (endpoint == null && request.path.endsWith("/batch") && request.param("q") != null) {
            requests.computeIfAbsent("batch", k -> new ArrayList<>()).add(request);
            return batch(request);
        }
        if (endpoint == null) {
            requests.computeIfAbsent(request.path, k -> new ArrayList<>()).add(request);
            return new Answer(404, new byte[0]);
        }
        requests.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(request);
        return answers.get(endpoint);
    }

    private String match(Request request) {
        String best = null;
        for (String endpoint : answers.keySet()) {
            int q = endpoint.indexOf('?');
            String path = (q < 0) ? endpoint : endpoint.substring(0, q);
            boolean matches = request.path.endsWith(path.startsWith("/") ? path : "/" + path)
                    && (q < 0 || (request.query != null && request.query.contains(endpoint.substring(q + 1))));
            if (matches && (best == null || endpoint.length() > best.length())) best = endpoint;
        }
        return best;
    }

    private Answer batch(Request request) throws Exception {
        String dir = request.path.substring(0, request.path.length() - "batch".length());
        JSONArray reqs = new JSONObject(request.param("q")).getJSONArray("requests");
        JSONArray responses = new JSONArray();
        for (int i = 0; i < reqs.length(); i++) {
            JSONObject r = reqs.getJSONObject(i);
            String params = r.getString("params");
            Answer a = respond(new Request("GET", dir + r.getString("func"), params.isEmpty() ? null : params, ""));
            JSONObject result = new JSONObject().put("statusCode", a.status).put("body", new String(a.body, StandardCharsets.UTF_8));
            responses.put(new JSONObject().put("func", r.getString("func")).put("params", params).put("result", result));
        }
        return new Answer(200, new JSONObject().put("reponses", responses).toString().getBytes(StandardCharsets.UTF_8));
    }
}
