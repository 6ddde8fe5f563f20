// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HTTP side: one encrypted action endpoint, /API/app/RequestController.ashx, plus the files and
 * pages whose URLs the actions hand out (/upload/name and /page/name). Listens on 127.0.0.1 only.
 */
public final class Backend {
  private static final byte[] KEY = "fxfish2018AppKey".getBytes(StandardCharsets.UTF_8);
  private static final byte[] IV = "fxfish2018InitIV".getBytes(StandardCharsets.UTF_8);
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private final HttpServer server;
  private final State state;

  private Backend(HttpServer server) {
    this.server = server;
    this.state = new State("http://127.0.0.1:" + server.getAddress().getPort());
    server.createContext("/API/app/RequestController.ashx", ex -> {
      try {
        api(ex);
      } catch (IOException | RuntimeException e) {
        e.printStackTrace(); // the HTTP server would drop it silently
        throw e;
      }
    });
    server.createContext("/upload/", ex -> {
      byte[] file;
      synchronized (state) { file = state.files.get(name(ex, "/upload/")); }
      String n = ex.getRequestURI().getPath();
      send(ex, file == null ? 404 : 200, n.endsWith(".png") ? "image/png" : "image/jpeg", file == null ? new byte[0] : file);
    });
    server.createContext("/page/", ex -> {
      String html;
      synchronized (state) { html = state.pages.get(name(ex, "/page/")); }
      send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
          (html == null ? "not found" : html).getBytes(StandardCharsets.UTF_8));
    });
  }

  /** Starts a server on 127.0.0.1; port 0 picks any free port. */
  public static Backend start(int port) {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      Backend backend = new Backend(server);
      server.start();
      return backend;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The app's Retrofit base URL for this server, e.g. http://127.0.0.1:8090/API/app/. */
  public String baseUrl() {
    return state.origin + "/API/app/";
  }

  public void stop() {
    server.stop(0);
  }

  /** The last SMS code "sent" to this mobile, or null. */
  public String lastSmsCode(String mobile) {
    synchronized (state) { return state.smsCodes.get(mobile); }
  }

  public static void main(String[] args) {
    Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    System.out.println(backend.baseUrl());
  }

  // ---- the action endpoint ---------------------------------------------------------------

  private void api(HttpExchange ex) throws IOException {
    Map<String, Object> reply;
    try {
      String data = field(ex.getRequestURI().getRawQuery(), "data");
      if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
        String posted = field(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), "data");
        if (posted != null) data = posted;
      }
      if (data == null || data.isEmpty()) throw new Fail("缺少请求参数");
      String plain;
      try {
        plain = new String(aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(data.replace(' ', '+'))),
            StandardCharsets.UTF_8);
      } catch (RuntimeException e) {
        throw new Fail("请求数据无法解密");
      }
      Req req = new Req(state, params(plain));
      synchronized (state) { reply = Actions.dispatch(req); }
    } catch (Fail f) {
      reply = reply("fail", f.getMessage(), Actions.list(new ArrayList<>()));
    } catch (RuntimeException e) {
      e.printStackTrace();
      reply = reply("fail", "服务器内部错误", Actions.list(new ArrayList<>()));
    }
    byte[] cipher = aes(Cipher.ENCRYPT_MODE, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    send(ex, 200, "text/plain; charset=utf-8", Base64.getEncoder().encode(cipher));
  }

  static Map<String, Object> reply(String stateName, String message, Object content) {
    return State.obj("state", stateName, "message", message, "content", content);
  }

  /** Plain text is k=v&k=v, URL-decoded as a server reads a query string. */
  static Map<String, String> params(String plain) {
    Map<String, String> p = new LinkedHashMap<>();
    for (String part : plain.split("&")) {
      int eq = part.indexOf('=');
      String key = eq < 0 ? part : part.substring(0, eq);
      if (!key.isEmpty()) p.put(decode(key), eq < 0 ? "" : decode(part.substring(eq + 1)));
    }
    return p;
  }

  /** One field of a query string or urlencoded form body, URL-decoded once. */
  private static String field(String form, String name) {
    if (form == null) return null;
    for (String part : form.split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0 && decode(part.substring(0, eq)).equals(name)) return decode(part.substring(eq + 1));
    }
    return null;
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (Exception e) {
      return s;
    }
  }

  /** AES/CBC/PKCS5Padding with the app's fixed key and IV (AESUtils.kt). */
  private static byte[] aes(int mode, byte[] in) {
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
      return c.doFinal(in);
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalArgumentException(e);
    }
  }

  // ---- plumbing ------------------------------------------------------------------------

  private static String name(HttpExchange ex, String prefix) {
    return ex.getRequestURI().getPath().substring(prefix.length());
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** A refused request: becomes state "fail" with this message. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;

    Fail(String message) { super(message, null, false, false); }
  }

  /** One decrypted request: its parameters and, for token actions, the signed-in user. */
  static final class Req {
    final State s;
    private final Map<String, String> p;

    Req(State s, Map<String, String> p) { this.s = s; this.p = p; }

    /** The value of a key; the exact spelling first, then any other casing (the app mixes them). */
    String get(String key) {
      String v = p.get(key);
      if (v != null) return v;
      for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
      return null;
    }

    boolean has(String key) { return get(key) != null; }

    String opt(String key) { String v = get(key); return v == null ? "" : v; }

    String need(String key, String message) {
      String v = get(key);
      if (v == null || v.trim().isEmpty()) throw new Fail(message);
      return v;
    }

    int num(String key, int fallback) {
      String v = get(key);
      if (v == null || v.trim().isEmpty()) return fallback;
      try {
        return (int) Double.parseDouble(v.trim());
      } catch (NumberFormatException e) {
        throw new Fail("参数格式错误: " + key);
      }
    }

    int id(String key, String message) {
      try {
        return Integer.parseInt(need(key, message).trim());
      } catch (NumberFormatException e) {
        throw new Fail(message);
      }
    }

    State.User me() {
      State.User u = s.token(opt("tokenID"));
      if (u == null) throw new Fail("请先登录");
      return u;
    }

    List<Integer> ids(String key) {
      List<Integer> out = new java.util.ArrayList<>();
      for (String part : opt(key).split(",")) {
        if (part.trim().isEmpty()) continue;
        try {
          out.add(Integer.parseInt(part.trim()));
        } catch (NumberFormatException e) {
          throw new Fail("参数格式错误: " + key);
        }
      }
      return out;
    }
  }
}
