import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 套件入口：先显示设置，再显示客户端视图 / The suite's MIDlet: the settings first, then the client view
 */
public final class HandlerUI extends MIDlet implements HandlerUIIFace {

   private ConfigScreen configScreen;

   protected void startApp() {
      // Resuming from pause keeps the screen that was shown.
      if(this.configScreen == null) {
         WebClient.midlet = this;
         this.configScreen = new ConfigScreen(this);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      KeyCanvas.cancelRepeatTimer();
   }

   public void continueStartup() {
      WebClient.client = new WebClient();
      Display.getDisplay(this).setCurrent(WebClient.client);
   }
}
