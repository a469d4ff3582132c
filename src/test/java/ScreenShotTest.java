import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Key '9' and -10 save the next frame through ScreenShotTask and ScreenShotThread (job 11). */
public class ScreenShotTest {

   private static final File ROOT_C = new File(Emulator.HOME, "filesystem/c");

   /**
    * Sets settings 1 to 3 on the first form, turns buffered (rotated) painting on or off as the
    * host does, and presses a key in the client view; the emulator's repaint saves the frame.
    * Returns the client view painted again, as the frame was.
    */
   private static Image capture(int format, String path, boolean newThread, int keyCode, boolean rotated) throws Exception {
      Emulator.clean();
      Emulator.start();
      Form form = (Form) Emulator.current();
      ((ChoiceGroup) form.get(1)).setSelectedIndex(format, true);
      ((TextField) form.get(2)).setString(path);
      ((ChoiceGroup) form.get(3)).setSelectedIndex(0, newThread);
      Emulator.press("Ok");
      Emulator.waitFor(() -> Emulator.current() instanceof WebClient);
      KeyCanvas.useBuffer = rotated;
      Emulator.display().keyPressed(keyCode);
      Emulator.waitFor(() -> Emulator.current() instanceof Alert);
      return Emulator.paint(WebClient.client);
   }

   /**
    * Reads back the one file in root c, which the alert names, and compares it with the frame, each
    * colour channel within the tolerance.
    */
   private static void assertSaved(Image frame, String extension, int tolerance) throws Exception {
      File[] files = ROOT_C.listFiles();
      assertEquals(1, files.length);
      assertTrue(files[0].getName().endsWith(extension));
      assertEquals("ScreenShot saved: file:///c/" + files[0].getName(), ((Alert) Emulator.current()).getString());
      BufferedImage saved = ImageIO.read(files[0]);
      int width = frame.getWidth();
      assertEquals(width, saved.getWidth());
      assertEquals(frame.getHeight(), saved.getHeight());
      int[] drawn = new int[width * frame.getHeight()];
      frame.getRGB(drawn, 0, width, 0, 0, width, frame.getHeight());
      for(int i = 0; i < drawn.length; ++i) {
         int rgb = saved.getRGB(i % width, i / width);
         for(int shift = 0; shift < 24; shift += 8) {
            assertEquals(drawn[i] >> shift & 0xFF, rgb >> shift & 0xFF, tolerance);
         }
      }
   }

   @Test
   public void nineWithPngSavesTheFrameInline() throws Exception {
      assertSaved(capture(1, "file:///c/", false, '9', false), ".png", 0);
   }

   @Test
   public void minusTenWithJpegSavesTheFrameOnANewThread() throws Exception {
      assertSaved(capture(2, "file:///c/", true, -10, false), ".jpg", 16);
   }

   @Test
   public void nineWhileRotatedSavesTheWholeScreen() throws Exception {
      assertSaved(capture(1, "file:///c/", false, '9', true), ".png", 0);
   }

   @Test
   public void aPathThatCannotBeWrittenAlertsAndWritesNothing() throws Exception {
      for(String path : new String[]{"", "file:///nosuch/"}) {
         capture(1, path, false, '9', false);
         assertTrue(((Alert) Emulator.current()).getString().startsWith("ScreenShot failed: "));
         File roots = new File(Emulator.HOME, "filesystem");
         assertTrue(!roots.exists() || Files.walk(roots.toPath()).noneMatch(Files::isRegularFile));
      }
   }
}
