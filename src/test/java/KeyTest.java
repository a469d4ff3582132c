import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key mapping, the held-key event and alerts through the client view (jobs 9, 10 and 14). */
public class KeyTest {

   private static WebClient client;

   @BeforeClass
   public static void startClient() throws Exception {
      client = Emulator.startClient();
   }

   /** Presses and releases a key on the display and returns the code that reached the client. */
   private static int mapped(int keyCode) throws Exception {
      client.lastKey = Integer.MIN_VALUE;
      Emulator.display().keyPressed(keyCode);
      Emulator.display().keyReleased(keyCode);
      Emulator.waitFor(() -> client.lastKey != Integer.MIN_VALUE);
      return client.lastKey;
   }

   @Test
   public void keyNamesAndRawCodesMapToCommonCodes() throws Exception {
      // By the emulator's key names: SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT.
      int[][] byName = {{-6, -6}, {-7, -7}, {-5, 8}, {-1, 1}, {-2, 6}, {-3, 2}, {-4, 5}};
      // By raw code, where the name tells nothing of the key; letters and dial keys pass through.
      int[][] byCode = {{57345, -6}, {-21, -6}, {57346, -7}, {-20, 8}, {-8, -8}, {-16, -10000}, {97, 97}, {55, 55}};
      for(int[][] cases : new int[][][]{byName, byCode}) {
         for(int[] pair : cases) {
            assertEquals("key " + pair[0], pair[1], mapped(pair[0]));
         }
      }
   }

   @Test
   public void minusElevenIsZeroOnNokiaAndBackElsewhere() throws Exception {
      assertEquals(-10000, mapped(-11));
      KeyNames.platform = 0;
      try {
         assertEquals(0, mapped(-11));
      } finally {
         KeyNames.platform = -1;
      }
   }

   @Test
   public void aKeyHeldPast800MsSendsOneHoldAndAnEarlyReleaseNone() throws Exception {
      client.heldKey = 0;
      Emulator.display().keyPressed(-3);
      Emulator.waitFor(() -> client.heldKey != 0);
      assertEquals(2, client.heldKey);
      client.heldKey = 0;
      Thread.sleep(1000);
      Emulator.display().keyReleased(-3);
      assertEquals(0, client.heldKey);

      Emulator.display().keyPressed(-4);
      Thread.sleep(300);
      Emulator.display().keyReleased(-4);
      Thread.sleep(800);
      assertEquals(0, client.heldKey);
   }

   @Test
   public void showAlertJoinsItsStrings() throws Exception {
      client.showAlert("ScreenShot saved: ", "file:///c/1.png");
      Emulator.waitFor(() -> Emulator.current() instanceof Alert);
      assertEquals("ScreenShot saved: file:///c/1.png", ((Alert) Emulator.current()).getString());
      // Dismissed, it returns to the screen behind it.
      Emulator.press("OK");
      Emulator.waitFor(() -> Emulator.current() == client);
   }
}
