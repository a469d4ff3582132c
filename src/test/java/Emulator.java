import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the suite in the headless emulator, as the window does, and drives its display. The record
 * store is kept in files under user.home (target/home), so a second start finds what the first saved.
 * The canvas area is taller than it is wide, so that a turned frame has other dimensions than the
 * plain one.
 */
final class Emulator {

   static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

   /** Headers and path of the last request that the local server received. */
   static volatile Headers requestHeaders;
   static volatile String requestPath;

   /** Forgets the record stores and file roots of earlier starts. */
   static void clean() throws IOException {
      if(HOME.exists()) {
         Files.walk(HOME.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
   }

   /** Starts HandlerUI under the suite's JAD with these attribute lines added. */
   static void start(String... attributes) throws Exception {
      File jad = File.createTempFile("HandlerUI", ".jad");
      jad.deleteOnExit();
      try(FileWriter out = new FileWriter(jad)) {
         out.write(new String(Files.readAllBytes(Paths.get("src/main/resources/HandlerUI.jad")), "UTF-8"));
         for(String attribute : attributes) {
            out.write(attribute + "\n");
         }
      }
      WebClient.midlet = null;
      Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "HandlerUI"});
      ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 22, 176, 198));
      waitFor(() -> WebClient.midlet != null && current() != null);
   }

   /** Starts with an empty store and presses Ok on the settings form. */
   static WebClient startClient() throws Exception {
      clean();
      start();
      press("Ok");
      waitFor(() -> current() instanceof WebClient);
      return WebClient.client;
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(WebClient.midlet).getDisplayAccess();
   }

   static Displayable current() {
      return display().getCurrent();
   }

   /** Runs the current screen's command with this label, as its soft key does. */
   static void press(String label) {
      Displayable current = current();
      for(Object ui : display().getCurrentUI().getCommandsUI()) {
         Command command = ((CommandUI) ui).getCommand();
         if(command.getLabel().equals(label)) {
            display().commandAction(command, current);
            return;
         }
      }
      throw new AssertionError("no command " + label + " on " + current);
   }

   /** Loads an address through the client view's Go command and waits for the page. */
   static String go(String address) throws Exception {
      WebClient client = WebClient.client;
      client.pageText = "";
      press("Go");
      waitFor(() -> current() instanceof TextBox);
      ((TextBox) current()).setString(address);
      press("Ok");
      waitFor(() -> client.pageText.length() > 0);
      return client.pageText;
   }

   /**
    * Paints the client view into an image the size of the screen's canvas area on the display's
    * event thread, as a repaint does.
    */
   static Image paint(WebClient client) throws Exception {
      DeviceDisplay screen = DeviceFactory.getDevice().getDeviceDisplay();
      Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
      boolean[] done = {false};
      display().getDisplay().callSerially(() -> {
         client.paint(frame.getGraphics());
         done[0] = true;
      });
      waitFor(() -> done[0]);
      return frame;
   }

   /** A server on this machine that records each request and answers 200 "hello". */
   static HttpServer serve() throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         requestHeaders = exchange.getRequestHeaders();
         requestPath = exchange.getRequestURI().toString();
         exchange.sendResponseHeaders(200, 6);
         try(OutputStream body = exchange.getResponseBody()) {
            body.write("hello\n".getBytes());
         }
      });
      server.start();
      return server;
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   /** Waits up to five seconds for the condition, then fails. */
   static void waitFor(Condition condition) throws Exception {
      for(long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(20)) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
      }
   }
}
