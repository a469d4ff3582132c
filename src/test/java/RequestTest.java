/*
 * Drives the client through the settings form and a local HTTP server to check how URLs and
 * request headers are rewritten for each proxy type. setProxy fills form items by position and
 * returns to the client view. Each test begins by clearing the record store, so settings saved by
 * one test do not carry into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** ConfigScreen's rewrites of the client's requests (jobs 6 to 8). */
public class RequestTest {

   /** Opens the settings from the client view, sets settings 5 and 11 to 14, and presses Ok. */
   private static void setProxy(int agent, String customAgent, int type, String server, String user) throws Exception {
      // Settings reopens the form from the client view; items are read by index, so their order on
      // the form matters here.
      Emulator.press("Settings");
      Emulator.waitFor(() -> Emulator.current() instanceof Form);
      Form form = (Form) Emulator.current();
      ((ChoiceGroup) form.get(5)).setSelectedIndex(agent, true);
      ((TextField) form.get(6)).setString(customAgent);
      ((ChoiceGroup) form.get(11)).setSelectedIndex(type, true);
      ((TextField) form.get(12)).setString(server);
      ((TextField) form.get(13)).setString(user);
      ((TextField) form.get(14)).setString("secret");
      // Waiting for the client view makes sure Ok has gone through before the caller sends a
      // request.
      Emulator.press("Ok");
      Emulator.waitFor(() -> Emulator.current() instanceof WebClient);
   }

   @Test
   public void decorateUrlRemovesTheStringRewritesToTheProxyAndAddsTheQueries() throws Exception {
      Emulator.clean();
      // Extra JAD lines supply the rewrite settings instead of the form.
      Emulator.start("HandlerQ7: front.", "HandlerQ8: :81", "HandlerQ9: &back", "HandlerQ10: /drop",
            "HandlerQ11: 1", "HandlerQ12: proxy.test");
      Emulator.press("Ok");
      Emulator.waitFor(() -> Emulator.current() instanceof WebClient);
      // Expected: the /drop segment is removed, the host becomes front. plus proxy.test with port
      // 81, and &back is added after the query.
      assertEquals("http://front.proxy.test:81/a/b?q=1&back", ConfigScreen.decorateUrl("http://origin.test/drop/a/b?q=1"));
   }

   @Test
   public void headersAndUserAgentFollowTheProxyType() throws Exception {
      // Port 0 lets the system choose a free port, which is read back to form the proxy address.
      HttpServer server = Emulator.serve();
      String local = "127.0.0.1:" + server.getAddress().getPort();
      Emulator.startClient();

      // Proxy type 1: the request reaches the local server with the original path, while the
      // original host travels in X-Online-Host.
      setProxy(0, "Custom/1.0", 1, local, "user");
      assertTrue(Emulator.go("http://origin.test/page").startsWith("200 http://" + local + "/page\nhello"));
      assertEquals("/page", Emulator.requestPath);
      assertEquals("origin.test", Emulator.requestHeaders.getFirst("X-Online-Host"));
      assertEquals("Basic dXNlcjpzZWNyZXQ=", Emulator.requestHeaders.getFirst("Proxy-Authorization"));
      assertEquals("Custom/1.0", Emulator.requestHeaders.getFirst("User-Agent"));

      // Type 2 with an empty user still sends Proxy-Authorization, and agent choice 2 sends
      // userAgents[1].
      setProxy(2, "", 2, "gateway.test", "");
      Emulator.go("http://" + local + "/host");
      assertEquals("gateway.test", Emulator.requestHeaders.getFirst("X-Online-Host"));
      assertEquals("Basic OnNlY3JldA==", Emulator.requestHeaders.getFirst("Proxy-Authorization"));
      assertEquals(ConfigScreen.userAgents[1], Emulator.requestHeaders.getFirst("User-Agent"));

      // Type 0 sends no proxy headers, even with a server and user filled in.
      setProxy(0, "", 0, "gateway.test", "user");
      Emulator.go("http://" + local + "/direct");
      assertNull(Emulator.requestHeaders.getFirst("X-Online-Host"));
      assertNull(Emulator.requestHeaders.getFirst("Proxy-Authorization"));
      server.stop(0);
   }
}
