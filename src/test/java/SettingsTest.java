/*
 * Tests the settings form, driven through Emulator. Ok saves every form item to a record store,
 * and a later start loads that store and skips the form. JAD attributes fill an empty store named
 * by RMSHandler, and Ok completes a store that holds only some records. A store that cannot be
 * opened still lets the form show. Settings from the client returns on Back and saves on Ok. Each
 * test starts from a cleaned emulator and the default store name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

/** The settings form, its record store and its start (jobs 1 to 5). */
public class SettingsTest {

   @Before
   public void clean() throws Exception {
      Emulator.clean();
      // A new start is a new VM, where the store name is the default again.
      Field storeName = ConfigScreen.class.getDeclaredField("recordStoreName");
      storeName.setAccessible(true);
      storeName.set(null, "Handler123save");
   }

   private static String[] records(String storeName) throws Exception {
      // Opening with false does not create the store, so a missing store makes this helper throw
      // rather than return an empty array.
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      String[] records = new String[store.getNumRecords()];
      for(int i = 0; i < records.length; ++i) {
         // MIDP record IDs start at 1, so array slot i reads record i + 1; an empty record gives
         // null and is kept as "" to match the expected arrays.
         byte[] data = store.getRecord(i + 1);
         records[i] = data == null ? "" : new String(data);
      }
      return records;
   }

   @Test
   public void okSavesTheSettingsAndTheNextStartLoadsThemAndSkipsTheForm() throws Exception {
      HttpServer server = Emulator.serve();
      String proxy = "127.0.0.1:" + server.getAddress().getPort();
      Emulator.start();
      Form form = (Form) Emulator.current();
      assertEquals("HandlerUI123", form.getTitle());
      ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
      ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
      ((TextField) form.get(2)).setString("file:///c/");
      ((ChoiceGroup) form.get(11)).setSelectedIndex(1, true);
      ((TextField) form.get(12)).setString(proxy);
      Emulator.press("Ok");
      // Ok is handled off this thread, so the test polls until the client is current before it
      // reads the store.
      Emulator.waitFor(() -> Emulator.current() instanceof WebClient);
      // Record i holds form item i, one record per item for all 15: choice groups as a selected
      // index, text fields as their text, for example item 11 chosen at index 1 gives "1" and item
      // 12 gives the proxy address.
      String[] saved = {"0", "2", "file:///c/", "0", "", "0", "", "", "", "", "", "1", proxy, "", ""};
      assertArrayEquals(saved, records("Handler123save"));

      // A new start is a new VM, where proxyType starts at 0; this one keeps what Ok set.
      Field proxyType = ConfigScreen.class.getDeclaredField("proxyType");
      proxyType.setAccessible(true);
      proxyType.setInt(null, 0);
      Emulator.start();
      // With the store present, the start goes straight to the client and loads the records into
      // ConfigScreen.settings instead of showing the form.
      assertSame(WebClient.client, Emulator.current());
      assertArrayEquals(saved, ConfigScreen.settings);
      // The saved HTTP proxy is in force without the form's Ok.
      assertTrue(Emulator.go("http://origin.test/saved").startsWith("200 http://" + proxy + "/saved"));
      assertEquals("origin.test", Emulator.requestHeaders.getFirst("X-Online-Host"));
      server.stop(0);
   }

   @Test
   public void jadAttributesFillAnEmptyStoreThatRmsHandlerNames() throws Exception {
      // Each HandlerQn attribute fills form item n, for example HandlerQ11: 2 selects index 2 of
      // item 11.
      Emulator.start("RMSHandler: OtherStore", "HandlerQ2: file:///e/", "HandlerQ11: 2", "HandlerQ12: gateway.test");
      Form form = (Form) Emulator.current();
      assertTrue(((ChoiceGroup) form.get(0)).isSelected(0));
      assertEquals("file:///e/", ((TextField) form.get(2)).getString());
      assertEquals(2, ((ChoiceGroup) form.get(11)).getSelectedIndex());
      Emulator.press("Ok");
      Emulator.waitFor(() -> Emulator.current() instanceof WebClient);
      assertEquals("gateway.test", records("OtherStore")[12]);
      // Only the named store is created; the default Handler123save is never opened.
      assertEquals(Arrays.asList("OtherStore"), Arrays.asList(RecordStore.listRecordStores()));
   }

   @Test
   public void okCompletesAStoreThatHoldsOnlySomeSettings() throws Exception {
      Emulator.start();
      // Three records, as a save that was cut short leaves them.
      RecordStore store = RecordStore.openRecordStore("Handler123save", false);
      for(String value : new String[]{"1", "1", "file:///d/"}) {
         store.addRecord(value.getBytes(), 0, value.length());
      }
      Emulator.start();
      assertEquals("file:///d/", ((TextField) ((Form) Emulator.current()).get(2)).getString());
      Emulator.press("Ok");
      Emulator.waitFor(() -> Emulator.current() instanceof WebClient);
      // Records 3 to 14 were missing and Ok writes them from the form's defaults, "0" for items 3,
      // 5 and 11 and "" for the text items.
      String[] saved = {"1", "1", "file:///d/", "0", "", "0", "", "", "", "", "", "0", "", "", ""};
      assertArrayEquals(saved, records("Handler123save"));
   }

   @Test
   public void aStoreThatCannotBeOpenedStillShowsTheFormAndOkGoesOn() throws Exception {
      // No file can take a name this long.
      Emulator.start("RMSHandler: " + new String(new char[300]).replace('\0', 'x'));
      assertEquals("HandlerUI123", Emulator.current().getTitle());
      Emulator.press("Ok");
      Emulator.waitFor(() -> Emulator.current() instanceof WebClient);
   }

   @Test
   public void settingsFromTheClientReturnOnBackAndSaveOnOk() throws Exception {
      WebClient client = Emulator.startClient();
      Emulator.press("Settings");
      Emulator.waitFor(() -> Emulator.current() instanceof Form);
      Form form = (Form) Emulator.current();
      Emulator.press("Back");
      Emulator.waitFor(() -> Emulator.current() == client);

      Emulator.press("Settings");
      // The same form object is shown again rather than a new one.
      Emulator.waitFor(() -> Emulator.current() == form);
      // Exit was swapped for Back once: Ok and Back.
      assertEquals(2, Emulator.display().getCurrentUI().getCommandsUI().size());
      ((TextField) form.get(6)).setString("Custom/1.0");
      Emulator.press("Ok");
      Emulator.waitFor(() -> Emulator.current() == client);
      // Item 6 is the custom User-Agent text, saved as record 6.
      assertEquals("Custom/1.0", records("Handler123save")[6]);
   }
}
