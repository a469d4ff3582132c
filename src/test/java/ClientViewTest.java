import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Buffered, rotated painting and the refresh timer of the client view (jobs 12 and 13). */
public class ClientViewTest {

   private static WebClient client;

   @BeforeClass
   public static void startClient() throws Exception {
      client = Emulator.startClient();
   }

   /** Paints the client view as the display does and returns its pixels. */
   private static int[] paint() throws Exception {
      Image frame = Emulator.paint(client);
      int[] pixels = new int[frame.getWidth() * frame.getHeight()];
      frame.getRGB(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
      return pixels;
   }

   private static String touch(int x, int y) throws Exception {
      client.touch = "";
      Emulator.display().pointerPressed(x, y);
      Emulator.waitFor(() -> client.touch.length() > 0);
      return client.touch;
   }

   /** Presses Rotate and waits for the mode it steps to. */
   private static void rotate(boolean buffered, int orientation) throws Exception {
      Emulator.press("Rotate");
      Emulator.waitFor(() -> KeyCanvas.useBuffer == buffered && DeviceInfo.orientation == orientation);
   }

   @Test
   public void rotateDrawsTheFrameTurnedAndMapsTouchPointsBack() throws Exception {
      int[] plain = paint();
      rotate(true, 0);
      int[] turned90 = paint();
      rotate(true, 1);
      int[] turned270 = paint();
      assertFalse(Arrays.equals(plain, turned90));
      // 90 and 270 degrees of the same buffer are half a turn apart.
      for(int i = 0; i < plain.length; ++i) {
         assertEquals(turned90[i], turned270[plain.length - 1 - i]);
      }

      rotate(false, 1);
      assertArrayEquals(plain, paint());

      // The transform follows the orientation at the next paint.
      assertEquals("10,20", touch(10, 20));
      rotate(true, 0);
      paint();
      assertEquals("20," + (client.getHeight() - 10), touch(10, 20));
      rotate(true, 1);
      paint();
      assertEquals((client.getWidth() - 20) + ",10", touch(10, 20));
   }

   @Test
   public void theRefreshTimerRepaintsADirtyView() throws Exception {
      client.repaintFlags = 1;
      Emulator.waitFor(() -> client.repaintFlags == 0);
   }
}
