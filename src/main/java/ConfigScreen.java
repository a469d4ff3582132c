/*
 * Keeps fifteen string settings for a MIDlet, shows them on one LCDUI form, stores them in a
 * record store and applies them to outgoing HTTP requests. The constructor fills `settings` from
 * the record store or, when nothing is saved, from "HandlerQ<n>" application properties. It then
 * builds the form from `layoutCodes` and either shows it or goes straight on to the MIDlet's
 * startup. Ok copies the widgets back into `settings`, saves them and hands control back.
 * decorateUrl sets the shared `host` that addRequestHeaders reads, so the headers always follow
 * the URL decorated last. All state is static, so the last constructed instance supplies the
 * MIDlet and form that the static methods use.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ConfigScreen implements CommandListener {

   /**
    * Indexed like `labels` and `layoutCodes`: checkboxes hold "1" or "0", popups hold their
    * selected index as digits, and text fields hold their text.
    */
   public static String[] settings;

   /**
    * Value for the X-Online-Host header, set by decorateUrl; while it is empty, addRequestHeaders
    * adds no headers.
    */
   private static String host = "";

   private static MIDlet midlet;

   /**
    * Used unless the "RMSHandler" application property names another store.
    */
   private static String recordStoreName = "Handler123save";

   /**
    * Set by showForm, so that Ok and Back return to the earlier screen instead of continuing
    * startup.
    */
   private static boolean fromHost;

   /**
    * Stays null when opening fails; loadRecords and saveRecords then return false without touching
    * anything.
    */
   private static RecordStore recordStore;

   private static Form form;

   private static Command exitCommand;

   private static Command okCommand;

   private static TextField[] textFields;

   private static ChoiceGroup[] choiceGroups;

   /**
    * Screen that was current when showForm ran; Back and Ok restore it.
    */
   private static Displayable previousDisplayable;

   private static int settingCount;

   private static int textFieldCount;

   private static int choiceCount;

   /**
    * Index 12, the "Proxy Server" text; the proxy type popup is at 11, and user name and password
    * are at 13 and 14.
    */
   private static int proxyServerIndex;

   /**
    * Selected proxy type popup index: 0 No Proxy, 1 HTTP, 2 Host.
    */
   private static int proxyType;

   public static String[] userAgents = {
        "Opera/9.80 (Series 60; Opera Mini/5.1.22784/23.334; U; en) Presto/2.5.25 Version/10.54",
        "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)", 
        "BlackBerry9700/5.0.0.862 Profile/MIDP-2.1 Configuration/CLDC-1.1 VendorID/331",
        "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; BOLT/2.340) AppleWebKit/530+ (KHTML, like Gecko) Version/4.0 Safari/530.17 UNTRUSTED/1.0 3gpp-gba"
    };

   /**
    * Index of "FrontQuery:"; the middle query, back query and remove-string settings follow at 8,
    * 9 and 10.
    */
   private static int queryIndexBase = 7;

   private String[] labels;

   // One code per setting: 0 = checkbox, 1 = exclusive choice, 2 = text field
   private static String layoutCodes = "012021222221222";

   /**
    * Options of all popups in one list, taken in order in slices of `choiceOptionCounts`: 3 for
    * ScreenShot, 5 for UserAgent, 3 for Proxy type.
    */
   private static String[] choiceOptions = new String[]{
            "Disable", 
            "Png", 
            "Jpeg", 
            "Custom UA", 
            "Opera Mini 5", 
            "Google Bot 2.1", 
            "BlackBerry", 
            "Bolt 2.340", 
            "No Proxy", 
            "HTTP", 
            "Host"
        };

   private static int[] choiceOptionCounts = new int[]{3, 5, 3};

   public ConfigScreen(MIDlet midlet) {
      this.labels = new String[]{
            "Show On Start", 
            "ScreenShot", 
            "ScreenShot Path", 
            "New Thread on ScreenShot(Not recommended for low memory Cellphone)", 
            "Download Block", 
            "UserAgent", 
            "Custom UA", 
            "FrontQuery:", 
            "MiddleQuery:", 
            "BackQuery:", 
            "Remove String from URL:", 
            "Proxy type:", 
            "Proxy Server", 
            "UserName:", 
            "Password"
        };

      ConfigScreen.midlet = midlet;
      settingCount = this.labels.length;
      settings = new String[settingCount];
      // 7 + 5 = 12, which ties the proxy indexes to the query indexes.
      proxyServerIndex = queryIndexBase + 5;
      // For "012021222221222" this gives 10 text fields and 2 + 3 = 5 choice groups, which size
      // the widget arrays below.
      textFieldCount = countChar('2', layoutCodes);
      choiceCount = countChar('0', layoutCodes) + countChar('1', layoutCodes);

      // Every setting starts as an empty string, so settings that neither the store nor the
      // properties supply are never null for the length() and equals() calls elsewhere.
      for(int i = 0; i < settingCount; ++i) {
         settings[i] = "";
      }

      fromHost = false;
      String property = midlet.getAppProperty("RMSHandler");
      if(property != null) {
         recordStoreName = property;
      }

      textFields = new TextField[textFieldCount];
      choiceGroups = new ChoiceGroup[choiceCount];
      openRecordStore();
      // True only when the store already holds records; otherwise the application properties are
      // read once the form exists.
      boolean savedEntries = loadRecords();
      int textFieldIndex = 0;
      int choiceGroupIndex = 0;
      int choiceSettingIndex = 0;
      form = new Form("HandlerUI123");

      // Separate counters for text fields and choice groups fill each widget array in form order;
      // commandAction and fillForm walk `layoutCodes` the same way to pair widgets with settings.
      for(int step = 0; step < settingCount; ++step) {
         switch(ConfigScreen.layoutCodes.charAt(step)) {
         case '0':
            // A checkbox is a MULTIPLE group with one untitled entry that carries the label, so
            // its state is entry 0.
            choiceGroups[choiceGroupIndex] = new ChoiceGroup("", Choice.MULTIPLE);
            choiceGroups[choiceGroupIndex].append(this.labels[step], null);
            form.append(choiceGroups[choiceGroupIndex++]);
            continue;
         case '1':
            choiceGroups[choiceGroupIndex] = new ChoiceGroup(this.labels[step], Choice.POPUP);
            // A popup's first option is the sum of the earlier popups' counts; for example, the
            // third popup (Proxy type) starts at 3 + 5 = 8 and gets "No Proxy", "HTTP" and "Host".
            int offset = 0;

            for(int i = 0; i < choiceSettingIndex; ++i) {
               offset += ConfigScreen.choiceOptionCounts[i];
            }

            for(int i = 0; i < ConfigScreen.choiceOptionCounts[choiceSettingIndex]; ++i) {
               choiceGroups[choiceGroupIndex].append(ConfigScreen.choiceOptions[offset + i], null);
            }

            form.append(choiceGroups[choiceGroupIndex++]);
            ++choiceSettingIndex;
            continue;
         case '2':
            textFields[textFieldIndex] = new TextField(this.labels[step], "", 300, TextField.ANY);
            form.append(textFields[textFieldIndex++]);
            continue;
         default:
            continue;
         }
      }

      okCommand = new Command("Ok", Command.OK, 1);
      exitCommand = new Command("Exit", Command.EXIT, 2);
      form.addCommand(okCommand);
      form.addCommand(exitCommand);
      form.setCommandListener(this);
      // Application properties apply only on a first run, when the store had nothing.
      if(!savedEntries) {
         loadAppProperties();
      }

      // fillForm also sets `proxyType` from the loaded value, so the proxy works before Ok is ever
      // pressed.
      fillForm();
      // When Show On Start is unchecked ("0"), the form is built but not displayed, and showForm
      // can still open it later.
      if(settings[0] != null && settings[0].equals("0")) {
         ((HandlerUIIFace) midlet).continueStartup();
         return;
      }
      Display.getDisplay(midlet).setCurrent(form);
   }
   /**
    * Returns 0 for an empty string.
    */
   private static int countChar(char ch, String str) {
      int count = 0;
      for(int i = 0; i < str.length(); ++i) {
         if(str.charAt(i) == ch) {
            ++count;
         }
      }

      return count;
   }

   public final void commandAction(Command command, Displayable displayable) {
      String commandLabel = command.getLabel();
      if(commandLabel == "Ok") {
         int textFieldIterator = 0;
         int choiceGroupIterator = 0;

         // Same walk as in the constructor, so each counter reaches the widget built for setting
         // i.
         for(int i = 0; i < settingCount; ++i) {
            switch(ConfigScreen.layoutCodes.charAt(i)) {
            case '0':
               settings[i] = choiceGroups[choiceGroupIterator++].isSelected(0)?"1":"0";
               break;
            case '1':
               settings[i] = "" + choiceGroups[choiceGroupIterator++].getSelectedIndex();
               break;
            case '2':
               settings[i] = textFields[textFieldIterator++].getString();
            }
         }

         // Always digits here, because case '1' just wrote the popup index for setting 11.
         proxyType = Integer.parseInt(ConfigScreen.settings[proxyServerIndex - 1]);
         saveRecords();
         // `fromHost` tells the startup form from one opened by showForm.
         if(!ConfigScreen.fromHost) {
            ((HandlerUIIFace) midlet).continueStartup();
         } else {
            restoreDisplay();
         }

      } else if(commandLabel == "Back") {
         restoreDisplay();
      } else if(commandLabel == "Exit") {
         // Exit exists only until showForm replaces it with Back.
         midlet.notifyDestroyed();
      }
   }
    /**
     * Standard Base64 of the first `length` bytes of `input`, returned as ASCII bytes and padded
     * with '='. Each loop pass reads three input bytes and writes four output bytes; the last pass
     * checks how many bytes remain. The masks after each shift keep just the wanted bits, because
     * Java bytes are signed. Example: "ab" (0x61 0x62) gives "YWI=". A length of zero gives an
     * empty array.
     */
    private static byte[] base64Encode(byte[] input, int length) {
        final char[] encodingTable = new char[64];
        
        // Initialize the encoding table
        int idx = 0;
        
        // A-Z (0-25)
        for(int i = 0; i <= 25; i++) {
            encodingTable[idx++] = (char)('A' + i);
        }
        
        // a-z (26-51)
        for(int i = 0; i <= 25; i++) {
            encodingTable[idx++] = (char)('a' + i);
        }
        
        // 0-9 (52-61)
        for(int i = 0; i <= 9; i++) {
            encodingTable[idx++] = (char)('0' + i);
        }
        
        // + and / (62-63)
        encodingTable[idx++] = '+';
        encodingTable[idx] = '/';
        
        // Rounds up to whole 4-byte groups: for 5 bytes, (5 + 2) / 3 = 2 groups, so 8 bytes.
        final int outputLength = ((length + 2) / 3) << 2;
        final byte[] output = new byte[outputLength];
        
        int inputIndex = 0;
        int outputIndex = 0;
        
        for(; outputIndex < output.length; outputIndex += 4) {
            // Get the first byte
            final int byte1 = input[inputIndex];
            // First 6 bits
            output[outputIndex] = (byte)encodingTable[(byte1 >>> 2) & 0x3F];
            
            if (length - inputIndex > 2) {
                // We have 3 bytes to process
                final int byte2 = input[inputIndex + 1];
                final int byte3 = input[inputIndex + 2];
                
                // Joins the low 2 bits of byte1 with the high 4 of byte2, and the low 4 of byte2
                // with the high 2 of byte3; the last index is the low 6 bits of byte3.
                output[outputIndex + 1] = (byte)encodingTable[((byte1 << 4) & 0x30) + ((byte2 >>> 4) & 0x0F)];
                output[outputIndex + 2] = (byte)encodingTable[((byte2 << 2) & 0x3C) + ((byte3 >>> 6) & 0x03)];
                output[outputIndex + 3] = (byte)encodingTable[byte3 & 0x3F];
            } 
            else if (length - inputIndex > 1) {
                // We have 2 bytes to process
                final int byte2 = input[inputIndex + 1];
                
                output[outputIndex + 1] = (byte)encodingTable[((byte1 << 4) & 0x30) + ((byte2 >>> 4) & 0x0F)];
                output[outputIndex + 2] = (byte)encodingTable[((byte2 << 2) & 0x3C)];
                output[outputIndex + 3] = 61; // '='
            } 
            else {
                // We have only one byte
                output[outputIndex + 1] = (byte)encodingTable[((byte1 << 4) & 0x30)];
                output[outputIndex + 2] = 61; // '='
                output[outputIndex + 3] = 61; // '='
            }
            
            inputIndex += 3;
        }
        
        return output;
    }

    /**
     * Selects by mode: 0 points the URL at the HTTP proxy and sets `host`; 1 returns only the host
     * part; 2 ignores `url`, which may be null, and builds the Proxy-Authorization value; 3
     * removes the filter text. Any other mode gives "".
     */
    private static String transformUrl(String url, int mode) {
        switch (mode) {
            case 0:
                // Handle proxy configuration
                boolean useProxy = settings[proxyServerIndex].length() > 0 && proxyType == 1;
                if (useProxy) {
                    // `host` keeps the real site's host name before the URL is pointed at the
                    // proxy.
                    host = transformUrl(url, 1);
                    final String proxyHost = settings[proxyServerIndex];
                    
                    String protocol = "";
                    // indexOf returns -1 when there is no "://", which makes hostStart 2; the host
                    // part then starts at 0 and no scheme is kept.
                    int hostStart = url.indexOf("://") + 3;
                    if (hostStart == 2) {
                        hostStart = 0;
                    } else {
                        protocol = url.substring(0, hostStart);
                    }
                    
                    int pathStart = url.indexOf("/", hostStart);
                    if (pathStart == -1) {
                        pathStart = url.length();
                    }
                    
                    String path = url.substring(pathStart, url.length());
                    // Only the text between "://" and the next "/" is replaced by the proxy server
                    // text; the scheme and path stay the same.
                    url = protocol + proxyHost + path;
                } else {
                    host = proxyType > 0 ? settings[proxyServerIndex] : "";
                }
                break;
                
            case 1:
                // Extract hostname
                int start = url.indexOf("://") + 3;
                // Same -1 + 3 = 2 test as in mode 0.
                if (start == 2) {
                    start = 0;
                }
                int end = url.indexOf("/", start);
                if (end == -1) {
                    end = url.length();
                }
                url = url.substring(start, end);
                break;
                
            case 2:
                // Handle authentication
                final String credentialString = settings[proxyServerIndex + 1] + ":" + settings[proxyServerIndex + 2];
                final byte[] credentialBytes = credentialString.getBytes();
                // A length above 1 means the user name or the password is non-empty, because ":"
                // alone has length 1.
                url = credentialString.length() > 1
                    ? "Basic " + new String(base64Encode(credentialBytes, credentialBytes.length))
                    : "";
                break;
                
            case 3:
                // Handle URL filtering
                final String filterString = settings[queryIndexBase + 3];
                if (!filterString.equals("")) {
                    // Only the first match is removed.
                    final int pos = url.indexOf(filterString);
                    if (pos != -1) {
                        url = url.substring(0, pos) + 
                              url.substring(pos + filterString.length());
                    }
                }
                break;
                
            default:
                url = "";
        }
        
        return url;
    }

   private static void restoreDisplay() {
      Display.getDisplay(midlet).setCurrent(previousDisplayable);
   }

   public static String decorateUrl(String url) {
      String processedUrl = url;
      if(url != null) {
         processedUrl = transformUrl(processedUrl, 3);
         if(settings[proxyServerIndex].length() > 0 && proxyType == 1) {
            processedUrl = transformUrl(processedUrl, 0);
         } else {
            // With the Host type this is the server text; with No Proxy it is "", so no header is
            // sent.
            host = proxyType > 0 ? settings[proxyServerIndex] : "";
         }
         int protocolEnd = processedUrl.indexOf("://") + 3;
         // The queries are inserted only when something follows the protocol marker.
         if(processedUrl.length() > protocolEnd) {
            int lastSlash = processedUrl.indexOf("/", protocolEnd + 1);
            if(lastSlash == -1) {
               lastSlash = processedUrl.length();
            }

            processedUrl = processedUrl.substring(0, protocolEnd) + settings[queryIndexBase] + processedUrl.substring(protocolEnd, lastSlash) + settings[queryIndexBase + 1] + processedUrl.substring(lastSlash) + settings[queryIndexBase + 2];
         }
      }

      return processedUrl;
   }

   private static void loadAppProperties() {
      for(int i = 0; i < settingCount; ++i) {
         // Properties are named "HandlerQ0" to "HandlerQ14". Missing ones default to "1" for Show
         // On Start and "" for the rest, so the form is shown on a first run.
         String property = ConfigScreen.midlet.getAppProperty("HandlerQ" + i);
         settings[i] = property == null?(i == 0?"1":""):property;
      }

   }

   private static boolean loadRecords() {
      try {
         // Without a store nothing is loaded, and the JAD attributes fill the form.
         if(recordStore == null) {
            return false;
         }
         int recordCount = recordStore.getNumRecords();

         // Record ids start at 1, so record n fills settings[n - 1].
         for(int i = 1; i <= recordCount; ++i) {
            byte[] data = recordStore.getRecord(i);
            String recordString = "";
            if(data != null) {
               recordString = new String(data);
            }

            settings[i - 1] = recordString;
         }

         return recordCount > 0;
      } catch (RecordStoreException recordStoreException) {
         recordStoreException.printStackTrace();
         return false;
      }
   }

   private static void fillForm() {
      int textIndex = 0;
      int choiceIndex = 0;

      for(int i = 0; i < settingCount; ++i) {
         switch(layoutCodes.charAt(i)) {
         case '0':
            // The checkbox is checked only when the setting starts with '1'.
            choiceGroups[choiceIndex].setSelectedIndex(0, settings[i].length() > 0 && settings[i].charAt(0) == '1');
            ++choiceIndex;
            break;
         case '1':
            int value = 0;

            try {
               // Empty or non-numeric text leaves the first option selected.
               value = Integer.parseInt(settings[i]);
            } catch (Exception ignore) {
               ;
            }

            // An index past the popup's options also falls back to the first option.
            if(value >= choiceGroups[choiceIndex].size()) {
               value = 0;
            }

            choiceGroups[choiceIndex].setSelectedIndex(value, true);
            // A loaded proxy type takes effect at once, not only when Ok is pressed.
            if(i == proxyServerIndex - 1) {
               proxyType = value;
            }
            ++choiceIndex;
            break;
         case '2':
            textFields[textIndex++].setString(settings[i]);
         }
      }

   }

   public static void addRequestHeaders(HttpConnection connection) throws IOException {
      if(!host.equals("")) {
         connection.setRequestProperty("X-Online-Host", host);
         // mode 2 does not read the URL, so null is passed.
         String authString = transformUrl(null, 2);
         if(!authString.equals("") && proxyType != 0) {
            connection.setRequestProperty("Proxy-Authorization", authString);
         }

      }
   }

   public static void showForm() {
      // Reloads the widgets from `settings`, which drops edits left unconfirmed by an earlier
      // Back.
      fillForm();
      previousDisplayable = Display.getDisplay(midlet).getCurrent();
      fromHost = true;
      // `exitCommand` is set to null after the swap, so repeated calls add Back only once.
      if(exitCommand != null) {
         form.removeCommand(exitCommand);
         form.addCommand(new Command("Back", Command.EXIT, 2));
         exitCommand = null;
      }

      Display.getDisplay(midlet).setCurrent(form);
   }

   /**
    * Overwrites existing records in place, then appends the rest, so that record n holds
    * settings[n - 1]. On a first save the store is empty, the first loop does nothing, and the
    * second adds settings[0..14] as records 1 to 15.
    */
   private static boolean saveRecords() {
      try {
         // Without a store the settings last until the MIDlet ends.
         if(recordStore == null) {
            return false;
         }
         int recordNum;
         for(recordNum = 1; recordNum <= recordStore.getNumRecords(); ++recordNum) {
            saveRecord(recordNum);
         }

         for(recordNum = recordStore.getNumRecords(); recordNum < settingCount; ++recordNum) {
            byte[] value = settings[recordNum].getBytes();
            recordStore.addRecord(value, 0, value.length);
         }

         return true;
      } catch (RecordStoreException recordStoreException) {
         recordStoreException.printStackTrace();
         return false;
      }
   }

   private static boolean saveRecord(int recordNumber) {
      try {
         // Only a record that does not exist yet is left to saveRecords(), which appends the
         // missing ones.
         if(recordStore.getNumRecords() < recordNumber) {
            saveRecords();
         } else {
            byte[] value = settings[recordNumber - 1].getBytes();
            recordStore.setRecord(recordNumber, value, 0, value.length);
         }

         return true;
      } catch (RecordStoreException recordStoreException) {
         recordStoreException.printStackTrace();
         return false;
      }
   }

   private static boolean openRecordStore() {
      try {
         // The true flag creates the store when it does not exist; on failure `recordStore` keeps
         // its earlier value.
         recordStore = RecordStore.openRecordStore(recordStoreName, true);
         return true;
      } catch (RecordStoreException recordStoreException) {
         return false;
      }
   }
}
