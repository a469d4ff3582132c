/*
 * Stand-in: a plain replacement for the browser that loads this suite, a host program that is not
 * rebuilt here. It gives ConfigScreen and KeyCanvas a client view to work through: an address, one
 * HTTP request through ConfigScreen's rewrites, and the key, hold and touch events that it receives.
 */
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 客户端视图（替身） / The client view (stand-in)
 */
public class WebClient extends KeyCanvas implements Refreshable, Updatable, CommandListener {

   public static MIDlet midlet;

   public static WebClient client;

   private final Command goCommand = new Command("Go", Command.SCREEN, 1);
   private final Command settingsCommand = new Command("Settings", Command.SCREEN, 2);
   private final Command rotateCommand = new Command("Rotate", Command.SCREEN, 3);
   private final Command exitCommand = new Command("Exit", Command.EXIT, 4);
   private final Command okCommand = new Command("Ok", Command.OK, 1);
   private final Command backCommand = new Command("Back", Command.BACK, 2);

   private final TextBox addressBox = new TextBox("Go", "http://", 300, TextField.URL);

   private final Timer timer = new Timer();

   private String address = "";
   String pageText = "";
   int lastKey;
   int heldKey;
   String touch = "";

   public WebClient() {
      this.addCommand(this.goCommand);
      this.addCommand(this.settingsCommand);
      this.addCommand(this.rotateCommand);
      this.addCommand(this.exitCommand);
      this.setCommandListener(this);
      this.addressBox.addCommand(this.okCommand);
      this.addressBox.addCommand(this.backCommand);
      this.addressBox.setCommandListener(this);
      this.timer.schedule(new TypedTimerTask(0, this), 500L, 500L);
   }

   /** 地址框是否打开 / Whether the address box is open */
   public boolean isEditing() {
      return this.addressBox.isShown();
   }

   public void commandAction(Command command, Displayable displayable) {
      Display display = Display.getDisplay(midlet);
      if(command == this.goCommand) {
         display.setCurrent(this.addressBox);
      } else if(command == this.okCommand) {
         this.address = this.addressBox.getString();
         display.setCurrent(this);
         this.load();
      } else if(command == this.backCommand) {
         display.setCurrent(this);
      } else if(command == this.settingsCommand) {
         ConfigScreen.showForm();
      } else if(command == this.rotateCommand) {
         // Off, then buffered at orientation 0, then orientation 1, then off again.
         if(!KeyCanvas.useBuffer) {
            KeyCanvas.useBuffer = true;
            DeviceInfo.orientation = 0;
         } else if(DeviceInfo.orientation == 0) {
            DeviceInfo.orientation = 1;
         } else {
            KeyCanvas.useBuffer = false;
         }
         KeyCanvas.clearCachedImage();
         this.markDirty();
      } else if(command == this.exitCommand) {
         this.timer.cancel();
         midlet.notifyDestroyed();
      }
   }

   /** 在计时器线程中载入地址 / Loads the address on the timer thread */
   private void load() {
      this.timer.schedule(new TypedTimerTask(1, this), 0L);
   }

   public void update() {
      HttpConnection connection = null;
      String text = "";
      try {
         String url = ConfigScreen.decorateUrl(this.address);
         connection = (HttpConnection) Connector.open(url);
         int agent = 0;
         try {
            agent = Integer.parseInt(ConfigScreen.settings[5]);
         } catch (NumberFormatException notSet) {
            ;
         }
         String userAgent = agent == 0 ? ConfigScreen.settings[6] : ConfigScreen.userAgents[agent - 1];
         if(userAgent.length() > 0) {
            connection.setRequestProperty("User-Agent", userAgent);
         }
         ConfigScreen.addRequestHeaders(connection);
         text = connection.getResponseCode() + " " + url + "\n";
         InputStream in = connection.openInputStream();
         byte[] body = new byte[512];
         int length = 0;
         for(int n; length < body.length && (n = in.read(body, length, body.length - length)) > 0; length += n) {
            ;
         }
         in.close();
         text += new String(body, 0, length);
      } catch (Exception e) {
         text += e.toString();
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Exception ignored) {
            ;
         }
      }
      this.pageText = text;
      this.markDirty();
   }

   public void refresh() {
      this.repaintIfDirty();
   }

   protected void onKeyPress(int keyCode) {
      this.lastKey = keyCode;
      if(keyCode == Canvas.FIRE) {
         this.load();
      }
      this.markDirty();
   }

   public void onKeyHeld(int keyCode) {
      this.heldKey = keyCode;
      this.markDirty();
   }

   protected void onPointerPress(int x, int y) {
      this.touch = x + "," + y;
      this.markDirty();
   }

   protected void onPaintLayer(OverlayPainter painter) {
      Graphics g = painter.getGraphics();
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0x000000);
      String text = this.address + "\nKey " + this.lastKey + " Held " + this.heldKey + " Touch " + this.touch
            + "\n" + this.pageText;
      int y = 0;
      for(int start = 0; start <= text.length(); y += g.getFont().getHeight()) {
         int end = text.indexOf('\n', start);
         end = end == -1 ? text.length() : end;
         g.drawString(text.substring(start, end), 0, y, Graphics.TOP | Graphics.LEFT);
         start = end + 1;
      }
      this.repaintFlags = 0;
   }
}
