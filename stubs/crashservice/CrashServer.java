/*
 * Stand-in for the crash service that HockeySDK 3.6.2 uploads to. That service is retired and these
 * machines have no network, so this small server takes its place on 127.0.0.1. The library reaches it
 * as its HTTPS proxy (https.proxyHost=127.0.0.1, https.proxyPort=PORT) and trusts its self-signed key
 * for the service's host name through javax.net.ssl.trustStore=stubs/crashservice/service-key.p12
 * (password changeit). Each report is kept as a file in FOLDER and answered with 201.
 *
 * Run from the project root: java stubs/crashservice/CrashServer.java PORT FOLDER
 */
package crashservice;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class CrashServer implements Closeable {

  private static final Path KEY = Path.of("stubs", "crashservice", "service-key.p12");
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final Pattern CRASHES = Pattern.compile("POST /api/2/apps/([^/ ]+)/crashes/ HTTP/1\\.[01]");

  private final ServerSocket server;
  private final SSLSocketFactory tls;
  private final Path folder;

  /** Listens on 127.0.0.1 at the port (0 for a free one) until closed. */
  public CrashServer(int port, Path folder) throws Exception {
    KeyStore key = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(KEY)) {
      key.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(key, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    tls = context.getSocketFactory();
    this.folder = Files.createDirectories(folder);
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(this::serve, "crash-service").start();
  }

  public static void main(String[] args) throws Exception {
    new CrashServer(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("crash service stand-in on 127.0.0.1:" + args[0] + ", reports in " + args[1]);
  }

  public int port() {
    return server.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  private void serve() {
    try {
      while (true) {
        Socket socket = server.accept();
        new Thread(() -> handle(socket)).start();
      }
    } catch (IOException closed) {
      // close() ends the loop
    }
  }

  // Answers the proxy's CONNECT, then reads one request over TLS on the same connection
  private void handle(Socket plain) {
    try (plain) {
      plain.setSoTimeout(30000);
      boolean connect = readLine(plain.getInputStream()).startsWith("CONNECT ");
      while (!readLine(plain.getInputStream()).isEmpty()) {
        // the proxy request's headers say nothing that matters here
      }
      if (!connect) {
        reply(plain.getOutputStream(), "405 Method Not Allowed");
        return;
      }
      plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
      try (SSLSocket socket = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), false)) {
        socket.setUseClientMode(false);
        InputStream in = socket.getInputStream();
        Matcher request = CRASHES.matcher(readLine(in));
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
          if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) {
            length = Integer.parseInt(header.substring(15).trim());
          }
        }
        String body = new String(in.readNBytes(length), ISO_8859_1);
        if (request.matches()) {
          store(request.group(1), body);
        }
        reply(socket.getOutputStream(), request.matches() ? "201 Created" : "404 Not Found");
      }
    } catch (IOException e) {
      System.err.println("crash service stand-in: " + e);
    }
  }

  // Keeps the report and prints its app id, user id and the trace's first line
  private void store(String appId, String body) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String field : body.split("&")) {
      String[] pair = field.split("=", 2);
      form.put(URLDecoder.decode(pair[0], UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
    }
    String userId = form.getOrDefault("userID", "").strip(); // the library sends it with a line break
    String raw = form.getOrDefault("raw", "");
    Path report = Files.createTempFile(folder, "report-", ".txt");
    Files.writeString(report, "app: " + appId + "\nuserID: " + userId + "\n\n" + raw);
    int header = raw.indexOf("\n\n"); // the library puts a block of device facts before the trace
    String trace = header < 0 ? raw : raw.substring(header + 2);
    System.out.println(appId + " " + userId + " " + trace.lines().findFirst().orElse(""));
  }

  private static void reply(OutputStream out, String status) throws IOException {
    out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
    out.flush();
  }

  // One line of a request, without its line break; "" at the end of the stream
  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

}
