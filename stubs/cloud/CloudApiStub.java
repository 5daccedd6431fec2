// Stand-in for the Solrovan cloud API, which can't be reached from here. JDK only; serves on
// 127.0.0.1 the three calls that MainActivity makes and keeps what they send in memory:
//   GET /health, POST /api/daily/sync {"date","steps","water_ml"}, POST /api/confess {"date","confession"}.
// Start it with: java stubs/cloud/CloudApiStub.java PORT
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class CloudApiStub {
  /** One day's totals, as the latest sync for that date sent them. */
  public record Daily(int steps, int waterMl) {}

  /** One confession as it was typed, with its date. */
  public record Confession(String date, String text) {}

  private final HttpServer server;
  private final Map<String, Daily> daily = new HashMap<>();
  private final List<Confession> confessions = new ArrayList<>();

  /** Starts serving on 127.0.0.1 at the given port, or at a free one for 0. */
  public CloudApiStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/health", exchange ->
        reply(exchange, "GET".equals(exchange.getRequestMethod()) ? 200 : 405));
    server.createContext("/api/daily/sync", exchange -> receive(exchange, fields -> {
      String date = field(fields, "date", String.class);
      Daily totals = new Daily(field(fields, "steps", Integer.class), field(fields, "water_ml", Integer.class));
      synchronized (this) {
        daily.put(date, totals);
      }
      System.out.println("daily " + date + ": steps=" + totals.steps() + " water_ml=" + totals.waterMl());
    }));
    server.createContext("/api/confess", exchange -> receive(exchange, fields -> {
      Confession confession = new Confession(field(fields, "date", String.class), field(fields, "confession", String.class));
      synchronized (this) {
        confessions.add(confession);
      }
      System.out.println("confession " + confession.date() + ": " + confession.text().replaceAll("[\r\n]", " "));
    }));
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The totals stored for a date, or null. */
  public synchronized Daily daily(String date) {
    return daily.get(date);
  }

  /** The confessions stored so far, in the order they came. */
  public synchronized List<Confession> confessions() {
    return new ArrayList<>(confessions);
  }

  /** Answers 200 after storing a POST's JSON body, 400 for a body it can't read. */
  private static void receive(HttpExchange exchange, Consumer<Map<String, Object>> store) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      reply(exchange, 405);
      return;
    }
    try {
      store.accept(new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).object());
    } catch (RuntimeException e) {
      reply(exchange, 400);
      return;
    }
    reply(exchange, 200);
  }

  private static void reply(HttpExchange exchange, int status) throws IOException {
    byte[] body = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static <T> T field(Map<String, Object> fields, String name, Class<T> type) {
    Object value = fields.get(name);
    if (!type.isInstance(value)) {
      throw new IllegalArgumentException("missing or wrong field: " + name);
    }
    return type.cast(value);
  }

  /** Reads one flat JSON object whose values are strings or integers. */
  private static final class Json {
    private final String text;
    private int at;

    Json(String text) {
      this.text = text;
    }

    Map<String, Object> object() {
      Map<String, Object> fields = new HashMap<>();
      expect('{');
      if (peek() == '}') {
        at++;
      } else {
        char next;
        do {
          String key = string();
          expect(':');
          fields.put(key, peek() == '"' ? string() : number());
        } while ((next = take()) == ',');
        if (next != '}') {
          throw bad();
        }
      }
      if (peek() != 0) {
        throw bad();
      }
      return fields;
    }

    private String string() {
      expect('"');
      StringBuilder out = new StringBuilder();
      while (true) {
        char c = text.charAt(at++);
        if (c == '"') {
          return out.toString();
        }
        if (c < 0x20) {
          throw bad();
        }
        if (c != '\\') {
          out.append(c);
          continue;
        }
        char escaped = text.charAt(at++);
        switch (escaped) {
          case '"', '\\', '/' -> out.append(escaped);
          case 'b' -> out.append('\b');
          case 'f' -> out.append('\f');
          case 'n' -> out.append('\n');
          case 'r' -> out.append('\r');
          case 't' -> out.append('\t');
          case 'u' -> {
            out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
            at += 4;
          }
          default -> throw bad();
        }
      }
    }

    private Integer number() {
      int start = at;
      if (at < text.length() && text.charAt(at) == '-') {
        at++;
      }
      while (at < text.length() && Character.isDigit(text.charAt(at))) {
        at++;
      }
      return Integer.valueOf(text.substring(start, at));
    }

    /** The next character after white space, or 0 at the end. */
    private char peek() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
        at++;
      }
      return at < text.length() ? text.charAt(at) : 0;
    }

    private char take() {
      char c = peek();
      if (c == 0) {
        throw bad();
      }
      at++;
      return c;
    }

    private void expect(char c) {
      if (take() != c) {
        throw bad();
      }
    }

    private static IllegalArgumentException bad() {
      return new IllegalArgumentException("unreadable JSON");
    }
  }

  public static void main(String[] args) throws IOException {
    CloudApiStub stub = new CloudApiStub(Integer.parseInt(args[0]));
    System.out.println("Cloud API stand-in on http://127.0.0.1:" + stub.port());
  }
}
