import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * 按键名称与机型规则 / Key names and handset rules
 */
public final class KeyNames {

   /** microedition.platform 的前缀，按 platform 的值排列 / microedition.platform prefixes, in platform order */
   private static final String[] platformPrefixes = {"nokia", "sonyericsson", "sie", "samsung", "mot"};

   /**
    * 机型系列：0 诺基亚，1 索爱，2 西门子，3 三星，4 摩托罗拉，-1 其他 / Handset family: 0 Nokia,
    * 1 Sony Ericsson, 2 Siemens, 3 Samsung, 4 Motorola, -1 any other
    */
   public static int platform = readPlatform();

   private static int readPlatform() {
      String name = System.getProperty("microedition.platform");
      if(name != null) {
         name = name.toLowerCase();
         for(int i = 0; i < platformPrefixes.length; ++i) {
            if(name.startsWith(platformPrefixes[i])) {
               return i;
            }
         }
      }

      return -1;
   }

   /** 空名称或纯数字名称不说明按键 / An empty or purely numeric name tells nothing of the key */
   public static boolean isIgnoredKeyName(String keyName) {
      if(keyName.length() == 0) {
         return true;
      }

      try {
         Integer.parseInt(keyName);
         return true;
      } catch (NumberFormatException notNumber) {
         return false;
      }
   }

   /** 显示提示，结束后回到之前的屏幕 / Shows an alert that returns to the screen behind it */
   public static void showAlert(Display display, String message, Image image) {
      display.setCurrent(new Alert(null, message, image, null));
   }
}
