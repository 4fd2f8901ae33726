/*
 * Stand-in for the clinic's server at https://system.clinic.example, which is not here. It serves
 * only what NotifyJob asks for: GET /api/notifications, answered with the items file as it is at
 * that request when the Cookie carries hv_sid=SESSION, and 401 otherwise. TLS comes from the JVM's
 * default key store (javax.net.ssl.keyStore).
 * By hand: java -Djavax.net.ssl.keyStore=… -Djavax.net.ssl.keyStorePassword=… stubs/clinic/ClinicServer.java ITEMS_FILE SESSION
 */
package clinic;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.net.ssl.SSLContext;

public class ClinicServer {
  public static HttpsServer start(Path items, String session) throws Exception {
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    s.createContext("/api/notifications", x -> {
      String c = x.getRequestHeaders().getFirst("Cookie");
      boolean ok = c != null && Arrays.asList(c.split(";\\s*")).contains("hv_sid=" + session);
      byte[] body = ok ? Files.readAllBytes(items) : new byte[0];
      x.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
      x.getResponseBody().write(body);
      x.close();
    });
    s.start();
    return s;
  }

  public static void main(String[] a) throws Exception { start(Path.of(a[0]), a[1]); }
}
