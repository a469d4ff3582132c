import javax.microedition.lcdui.Image;

/**
 * 在新线程中保存截图 / Saves a screenshot on a thread of its own
 */
public final class ScreenShotThread extends Thread {

   private final ScreenShotTask task;

   public ScreenShotThread(KeyCanvas owner, String path, Image image, int format, boolean notify) {
      this.task = new ScreenShotTask(owner, path, image, format, notify);
   }

   public void run() {
      this.task.execute();
   }
}
