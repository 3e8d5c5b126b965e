package z.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.ui.GameCanvas;

public class Mid extends MIDlet implements Runnable {
   public Display display;
   public Thread gameThread;
   public static Mid instance;
   public static String appVersion;
   public static GameCanvas gameCanvas;
   public static String zedId = "";
   public static String userId = "";
   public static String extraText = "";
   public static String token = "";
   public static String miextUrl;
   public static String gwUrl;
   public static long lastSaveTime = 0L;
   public static String pwCu;
   public static boolean musicOn;
   public static int savedLevel;
   public static int bestScore;
   public static String pgBaseUrl;
   public static boolean fullMode = false;
   public static boolean configured = false;
   public static boolean extendedTable;
   public static boolean soundEnabled = true;
   public static boolean debugMode = false;
   public static boolean unusedFlag;
   public static short[] keyOrder = new short[]{0, 1, 2, 3, 4};
   public static final String[] languageNames = new String[]{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
   public static int savedRecordIndex = -1;
   // placeholder key
   public static int[] xteaKey = new int[]{0, 0, 0, 0};
   public byte[] splashData = new byte[]{116, -84, -81, -75, -16, -14, -29,
         -14, -3, -4, -3, -17, -76, -76, -71, -86,
         -3, -4, -3, 124, -3, -4, -3, -76, -11,
         -10, -3, -4, -3, -66, 120, -1, -21, -4,
         -3, -11, 36, -77, -71, -69, -87, -124, -97,
         15, 96, 75, 110, -95, -72, -20, 55, 95,
         -67, -22, 24, 26, -19, -6, -7, -104, -44,
         -9, -85, 108, -14, -20, -21, 58, 117, -6,
         88, 76, 43, -36, -36, -116, 122, -20, -21,
         -92, 123, -6, -71, -101, -77, -20, 107, 17,
         -87, 100, -17, 50, -110, 41, 67, 118, -25,
         -3, -4, 72, 21, -62, -1, -10, -1, 124,
         -10, 61, 27, 41, 48, 127, 39, 33, 8,
         -63, 4, 46, -122, 21, -60, 19, 42, 9,
         15, 46, 15, 48, 98, 3, -121, -122, 31,
         -46, -85, -126, 1, -41, -21, 110, -9, 8,
         79, -35, -23, 123, 49, 71, 2, -19, 98,
         30, 10, 77, -33, 25, 23, 89, -120, 32,
         -125, 1, -39, -114, 62, -123, 113, 121, 54,
         53, 21, 125, 69, 110, -26, -66, -96, 53,
         64, -51, -82, 26, 56, 77, 110, -117, -2,
         97, -121, 64, 9, 127, -28, 52, -59, 72,
         79, 28, 67, 31, -57, 35, 16, 44, -62,
         -14, 44, -11, 44, -59, 18, -2, 106, -115,
         -32, 56, 93, -23, -61, -9, -2, 54, 46,
         125, -97, -37, -39, -24, 38, -81, 122, 45,
         10, 114, -35, 27, -52, 31, 18, 28, -66,
         -30, -66, -10, 48, 47, -1, 95, 23, 51,
         1, 117, -86, 47, -2, -100, 7, -49, -112,
         -11, 0, 80, -126, -45, -75, 76, 70, -63,
         94, 92, -46, 12, -18, -75, 14, 96, -109,
         -2, -111, 7, -10, -113, -10, -1, -93, 9,
         -117, 107, -99, 37, 60, -3, -109, 3, -15,
         21, 12, -24, 39, 122, 88, 124, -108, 16,
         48, 51, -74, 47, -82, -75, 126, 43, 39,
         0, 23, 25, 56, 41, 35, 100, 39, -104,
         -48, -104, -109, 10, -63, 89, -112, 52, 104,
         -12, 29, 74, 81, 79, -122, -72, 86, -23,
         -116, -91, -39, 68, -83, -8, 61, -85, 89,
         38, 37, 37, -73, -4, -31, 64, 112, 75,
         -75, -4, 46, -14, -7, -97, -71, 41, 79,
         14, 99, -5, -95, 102, -106, -22, 93, 106,
         -89, -103, -41, -60, -114, -6, 13, -95, -62,
         -99, 124, -78, -5, 16, -3, -78, 54, -118,
         107, -32, 86, 95, 36, -30, 25, -123, 86,
         93, -122, -29, -118, -6, -67, 66, 71, 92,
         55, 90, -18, -31, -61, 49, -109, 16, 74,
         57, 30, 26, 66, -40, -4, -70, -16, -20,
         46, -99, -5, 22, 8, 123, -3, -69, 27,
         78, 40, 64, 112, 53, -11, -20, -123, -105,
         5, 118, 123, 89, 30, -21, -7, -79, 121,
         8, 3, -8, 4, -58, 11, -78, 55, -105,
         -124, 54, -122, 59, 63, -40, 61, 70, 83,
         3, 3, 36, 15, 59, 22, -37, -62, -99,
         125, -100, -76, 124, 42, -71, -62, 67, -55,
         -122, 28, 16, 40, 14, -26, 14, -17, -98,
         -78, -6, -39, 6, 101, -4, 116, -40, -3,
         83, 108, 73, 45, 91, -69, 76, -127, -105,
         34, -1, 3, 38, 2, 127, -112, 24, 85,
         44, 64, -83, 7, 40, 31, -9, -96, 82,
         -70, 76, -64, -13, -83, -71, 81, 116, -8,
         -6, 13, -79, 10, -51, -81, 109, 94, -111,
         59, 70, 79, -115, -12, -26, -125, -102, -88,
         109, -49, 2, -23, -76, -35, 1, -57, -125,
         -26, 24, -55, -107, 58, -111, 28, -40, -3,
         -84, 34, 95, -49, -6, 73, -25, -85, 11,
         -86, -15, -92, -35, -106, 48, -12, -4, 60,
         84, 59, 35, 92, 20, -84, -122, 125, -116,
         73, 7, 48, 78, 46, -59, 108, 88, 87,
         29, -12, 92, -116, -3, 97, -9, -1, -93,
         -110, 52, -15, 92, 18, -101, -20, 60, -66,
         87, -7, -61, 39, -51, -94, -8, 46, -4,
         113, -79, -97, 123, 116, -103, 73, -13, 73,
         -120, -101, 49, 87, 2, 96, -4, 51, -100,
         -37, 85, 61, -127, 116, -36, -37, -83, -21,
         124, 86, 92, -65, 96, -22, -12, 61, -107,
         106, 54, -37, -64, -3, -113, -74, -68, 33,
         107, 123, -122, 64, 74, -4, -113, 9, 42,
         118, -66, 95, -20, 90, 121, -1, 26, -20,
         92, 29, -111, 48, -18, 53, -39, 61, -87,
         68, 7, 40, -13, 93, 31, 78, 26, 49,
         -121, -44, 20, 19, 113, 100, 84, 79, 61,
         -81, -4, -104, 102, 8, 122, -53, -13, -19,
         -87, -39, 110, 27, 32, 24, 19, -56, 124,
         -31, -47, -43, 84, 12, -78, 68, -120, -7,
         -20, -87, -19, -81, 32, 40, 18, -102, -97,
         18, -47, 21, 77, -22, -4, 68, -124, -47,
         -12, -76, -4, -60, 44, -35, -75, 19, -18,
         64, -81, 63, -120, 30, -18, -87, 64, -52,
         -51, 87, 127, 25, 104, -12, -44, 57, 88,
         -54, 86, 19, 4, 14, -6, -109, 2, -56,
         86, 123, -54, 7, -27, 115, 60, 81, -5,
         -21, 101, -50, -7, -39, 106, -3, 115, -39,
         60, 13, 7, -97, 73, 1, 71, 38, 80, 95,
         11, -23, 20, 30, -15, -42, -42, -4, 110,
         127, 13, -56, 41, -82, 18, -117, 121, -10,
         63, -105, 8, 103, 116, 28, -40, -101, 48,
         -36, -93, 95, 92, -79, 58, -1, -69, -94,
         -31, 64, -66, -74, -62, 77, 17, 17, -33,
         16, 13, 70, -1, -56, 59, -17, -12, -51,
         1, -101, 127, 22, 41, 95, 125, -122, -48,
         -54, -125, -5, -77, 21, -67, -9, 15, 58,
         85, 107, 91, 46, -105, 41, 38, -59, -108,
         74, 57, -120, -126, -30, 127, -117, 108, 18,
         -102, -15, 72, -20, 123, -120, -28, 86, 15,
         14, -8, -71, -80, 46, 122, -111, 114, 75,
         62, 12, 1, 43, 27, 57, 112, 7, 2,
         -105, 105, -114, 11, 94, 38, -119, 61, 95,
         -31, -4, -12, 69, -31, 50, 13, -107, 84,
         113, -47, -60, 39, -104, 40, 70, 127, -5,
         124, 23, -115, -5, 36, -105, -115, 96, -4,
         107, -99, 1, 52, -93, 72, -96, 85, 29,
         2, 121, 106, -65, 47, -44, -21, 61, 73,
         83, -68, 13, 107, -60, -59, -5, -124, -99,
         64, 126, 65, -7, -68, -33, 58, -60, 41,
         66, -23, 125, 48, -40, -107, -36, -79, 98,
         -39, 90, -82, -3, -104, 89, -95, -110, 39,
         -12, 60, 42, -1, -86, -39, -3, -8, -70,
         -42, -37, -22, -67, -113, 46, -4, 22, -80,
         -3, 112, -95, -91, 85, -88, -123, -122, -28,
         -68, 124, -100, 96, 14, -7, -36, 125, 71,
         67, 55, -112, -73, -42, -126, -71, 64, 74,
         -43, -3, 6, 4, -29, -98, 45, 81, 21,
         -77, -4, -85, 108, -121, -8, -106, -37, -112,
         -29, -68, 33, 110, -13, -82, -89, -81, 100,
         -29, -5, -55, -99, -106, -52, -62, -91, 26,
         108, -84, 25, 31, 102, 127, -112, -85, -10,
         -115, 21, 39, -54, -3, 6, 52, 94, 15,
         -8, -83, -52, 32, 6, 42, -35, -4, 10,
         18, -18, 111, 124, -93, -53, 117, 123, -19,
         -37, -89, 81, 18, -9, 114, 46, -72, 87,
         -52, 77, 11, 99, -6, -108, 2, 0, -91,
         -104, 36, -124, -4, -94, 94, -125, 18, 25,
         -112, -5, 92, -92, 106, -82, 78, 58, 72,
         78, -111, 44, -29, -34, -79, 37, 24, -72,
         -44, 79, 18, -57, -26, -62, -109, 126, 32,
         -5, -4, -22, 72, 31, 65, 109, -58, 123,
         -12, -33, -66, -77, 125, -72, -21, -36, 108,
         -8, 69, 12, 5, 21, 105, 9, 107, -4,
         -118, -66, 122, 84, 21, 123, -100, -29, -46,
         -110, 35, -9, 36, -85, 109, 95, -76, 78,
         -39, 17, 16, -26, 113, -40, 38, -54, 63,
         70, -105, -5, 37, -56, -50, 20, -29, 10,
         111, -9, -98, -16, 48, 86, 107, 94, 76,
         1, 79, -36, -66, 29, -24, -5, -17, -3,
         -74, -7, -51, 34, 60, 68, 15, -16, -51,
         -24, -60, -61, 43, -21, 97, -55, -68, -114,
         -38, -93, 80, -93, -42, -68, -86, -38, 125,
         38, 77, 70, 18, -88, -66, -28, 102, 38,
         -117, 65, -112, 47, -99, -87, -84, 45, -84,
         -11, 30, 47, -121, -73, -3, 104, -102, 36,
         123, 6, 119, -69, 21, 37, -53, 114, -60,
         81, 125, -55, -40, 60, 85, 12, 63, 9,
         111, 13, -59, -13, -102, -57, 98, 2, -105,
         -71, -10, 29, -96, -18, -5, 8, 79, -4,
         -4, -106, -32, 8, 37, -92, -58, 97, -95,
         6, 91, -21, -99, -21, 42, 71, 28, 44,
         -31, -100, -117, 118, -14, -74, -3, 69, 46,
         2, -10, -95, -39, 60, 33, 76, 17, -76,
         -25, 39, -88, 57, -96, -25, 124, 41, -99,
         120, 94, -103, 50, 50, 100, -43, -47, -51,
         -35, -5, -89, 110, -112, -23, 61, 28, -72,
         28, 89, 81, 0, -63, -35, -68, -64, 111,
         -98, 43, -38, -100, 63, 55, -15, 76, 109,
         77, -95, 21, -104, -42, 61, 90, -67, 124,
         60, -29, -19, -100, -93, 108, -44, 19, -33,
         40, -11, 28, 56, 99, -20, -100, -91, 39,
         -86, -51, -5, -57, 47, -28, 101, -122, -43,
         -50, -74, 74, -108, -91, -74, 60, 75, -116,
         -89, 34, -81, -85, 126, 7, 34, 126, 113,
         32, 119, 74, 50, 114, 17, 74, 58, 67,
         -97, 73, 42, -67, -6, 117, -61, 22, -61,
         48, -96, -26, -121, 7, 45, 113, 19, -18,
         18, 78, -121, -125, -18, 76, -109, 123, -54,
         -125, 61, 113, -24, 24, 118, 126, 12, -85,
         105, 7, -78, 89, 3, -65, 57, -101, -68,
         -42, 17, 36, 91, -98, 55, 54, -41, 65,
         37, 12, -32, -107, -33, -112, -20, 58, 77,
         -52, 34, -69, 62, 76, -49, -1, 0, 64,
         -13, -82, -95, -112, -5, -40, 107, -4, 116,
         -40, -67, -38, -12, 108, -75, -6, -39, 106,
         -3, -123, -26, 113, 23, 59, 44, -85, -118,
         125, 68, -112, -97, -98, 80, 4, 32, 32,
         100, 45, 6, -46, -3, 64, -50, -66, 69,
         -53, -29, 15, -34, -5, 79, -19, -9, -111,
         -112, 96, -4, -53, -107, -99, 18, 5, -116,
         -80, 57, 115, -60, 72, 94, -31, -17, 89,
         -17, 34, 31, 117, -95, 51, 60, 78, -6,
         63, -30, 35, 14, -58, -61, 32, -49, 35,
         18, -8, -27, -56, 48, -98, -20, 92, -27,
         116, 101, -9, -17, -106, -54, -54, 58, -13,
         -51, 46, 106, 11, 34, 41, 20, 115, 32,
         -71, -30, -107, 31, 98, -79, -108, -78, -66,
         47, -9, -33, -8, 102, 107, 127, 15, 47,
         -44, 50, 34, -116, -33, -111, -96, -94, 93,
         -57, -93, -16, 3, -126, 117, 118, 62, -65,
         108, 112, -77, -3, -61, -76, 46, 60, 91,
         120, -33, 51, -124, -119, -28, -112, -9, 112,
         126, -75, 92, -60, 107, -15, 122, -103, 63,
         -18, -125, 108, 86, 112, -4, 53, -44, -70,
         -125, 45, -128, 79, -36, 4, 100, 24, -72,
         119, -40, 125, 85, -74, -61, -95, -69, 65,
         -61, -33, -111, 6, -72, 69, 57, 37, -113,
         9, -73, 11, -52, 15, -118, -81, -4, 20,
         86, 110, 60, 105, -12, -67, 82, -74, -18,
         75, 90, 66, -15, -4, 100, -6, -13, -103,
         -67, 62, 43, 98, -8, -43, -24, 119, -34,
         125, 70, 61, -46, 125, -38, -77, -91, -5,
         -20, -31, 87, 18, -58, -5, -20, -127, 2,
         108, 87, 62, -47, -4, 20, 118, 96, -89,
         9, -103, -21, 21, 19, -92, -63, -33, -22,
         57, 8, 111, 96, -34, -5, 35, -69, -52,
         -52, -52, 71, -53, 78, 81, 92, 68, -62,
         62, 19, -102, 96, -124, 62, 63, -122, -43,
         -69, -90, -116, -35, 116, 108, 81, -118, -10,
         13, -6, -84, 6, -70, -14, 80, 73, -122,
         -8, 61, -93, -97, -64, -124, -17, 93, 40,
         -28, 59, -63, 15, -97, -20, 24, -13, 103,
         2, 65, 116, -119, 74, -43, -31, -59, 40,
         -18, -37, -88, 44, 4, 107, -72, -67, -82,
         77, -104, 44, 20, 88, -25, 123, -37, 32,
         -73, 38, 51, -39, 29, -32, 28, 24, -44,
         -8, -53, -51, 123, -22, -76, 124, 64, -70,
         -21, 92, -122, -1, -99, 93, -76, 108, -2,
         111, -63, -8, 37, 61, -79, 108, 60, -123,
         17, -53, -12, -54, 5, -82, 123, -47, 122,
         120, -10, 61, 111, 22, -13, -38, 28, 125,
         116, 0, 2, -19, -18, 25, -3, -63, -124,
         9, 100, 53, -3, -4, -3, -4, -76, -73,
         -81, -72, 79, -70, -99, 122};

   static {
      String[] languageLabels = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
      String[] languageCodes = {"en", "fr", "de", "it", "es"};
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

   public final void exitApp() {
      try {
         this.destroyApp(true);
         this.notifyDestroyed();
      } catch (MIDletStateChangeException e) {
         e.printStackTrace();
      }

      instance = null;
   }

   public void pauseApp() {
      if (gameCanvas != null) {
         gameCanvas.hideNotify();
      }

   }

   public void showGameCanvas() {
      if (gameCanvas != null) {
         this.display.setCurrent(gameCanvas);
      }

   }

   public void run() {
      readAppProperties();
      if (gameCanvas == null) {
         gameCanvas = new GameCanvas();
         GameCanvas.running = false;
         this.display.setCurrent(gameCanvas);
      }

      gameCanvas.repaint();
      gameCanvas = null;
      if (gameCanvas == null) {
         gameCanvas = new GameCanvas();
         this.display.setCurrent(gameCanvas);
      }

      gameCanvas.runLoop();
      this.exitApp();
   }

   public static void saveUserData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.write(toLengthPrefixed(userId));
         out.write(toLengthPrefixed(token));
         out.writeLong(lastSaveTime);
         out.writeInt(savedRecordIndex);
         writeRecordStream("ud", bytes);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadUserData() {
      try {
         DataInputStream in = openRecordStream("ud");
         if (in != null) {
            userId = readString(in);
            token = readString(in);
            lastSaveTime = in.readLong();
            savedRecordIndex = in.readInt();
         } else {
            zedId = "";
            userId = "";
            token = "";
            lastSaveTime = System.currentTimeMillis();
            savedRecordIndex = -1;
            saveUserData();
         }
      } catch (Exception e) {
         zedId = "";
         userId = "";
         token = "";
         lastSaveTime = System.currentTimeMillis();
         savedRecordIndex = -1;
         saveUserData();
      }

   }

   public static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(musicOn);
         out.writeInt(savedLevel);
         out.writeInt(bestScore);
         writeRecordStream("td", bytes);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadSettings() {
      try {
         DataInputStream in = openRecordStream("td");
         if (in != null) {
            musicOn = in.readBoolean();
            savedLevel = in.readInt();
            bestScore = in.readInt();
            in.close();
         } else {
            musicOn = false;
            savedLevel = -1;
            bestScore = -1;
            saveSettings();
         }
      } catch (Exception e) {
         musicOn = false;
         savedLevel = -1;
         bestScore = -1;
         saveSettings();
      }

   }

   public static void readAppProperties() {
      appVersion = instance.getAppProperty("MIDlet-Version");
      loadUserData();
      zedId = instance.getAppProperty("zedid");
      pgBaseUrl = instance.getAppProperty("pg_url");
      pwCu = instance.getAppProperty("pw_cu");
      if (pwCu == null) {
         pwCu = "NONE";
      }

      String flags = instance.getAppProperty("sflags");
      if (zedId != null && pgBaseUrl != null) {
         fullMode = true;
         configured = true;
      }

      if (flags != null && flags.length() == 4) {
         fullMode = flags.charAt(0) == '1';
         extendedTable = flags.charAt(1) == '1';
         soundEnabled = flags.charAt(2) == '1';
         debugMode = flags.charAt(3) == '1';
      }

      filterKeyTables();
      miextUrl = buildUrl(0);
      gwUrl = buildUrl(1);
   }

   public static void filterKeyTables() {
      int firstLength = GameCanvas.keyTables[0].length;
      if (!fullMode) {
         firstLength -= 2;
      }

      if (!extendedTable) {
         --firstLength;
      }

      short[] firstTable = new short[firstLength];
      int firstCount = 0;

      for(int i = 0; i < GameCanvas.keyTables[0].length; ++i) {
         if ((fullMode || GameCanvas.keyTables[0][i] != 66) && (fullMode || GameCanvas.keyTables[0][i] != 12) && (extendedTable || GameCanvas.keyTables[0][i] != 13)) {
            firstTable[firstCount++] = GameCanvas.keyTables[0][i];
         }
      }

      GameCanvas.keyTables[0] = firstTable;
      int fifthLength = GameCanvas.keyTables[5].length;
      if (!fullMode) {
         --fifthLength;
      }

      short[] fifthTable = new short[fifthLength];
      int fifthCount = 0;

      for(int i = 0; i < GameCanvas.keyTables[5].length; ++i) {
         if (fullMode || GameCanvas.keyTables[5][i] != 76) {
            fifthTable[fifthCount++] = GameCanvas.keyTables[5][i];
         }
      }

      GameCanvas.keyTables[5] = fifthTable;
   }

   public static String buildUrl(int kind) {
      StringBuffer buffer = new StringBuffer("http://");
      buffer.append(pgBaseUrl);
      buffer.append("/pg/");
      switch(kind) {
      case 0:
         buffer.append("miext");
         break;
      case 1:
         buffer.append("gw");
      }

      return buffer.toString();
   }

   public static void writeRecordStream(String storeName, ByteArrayOutputStream stream) {
      writeRecord(storeName, stream.toByteArray());

      try {
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static void writeRecord(String storeName, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);

         while(records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
         }

         byte[] encrypted = encryptBytes(data);
         store.addRecord(encrypted, 0, encrypted.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static DataInputStream openRecordStream(String storeName) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(storeName, false);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(decryptBytes(records.nextRecord()));
         DataInputStream in = new DataInputStream(bytes);
         store.closeRecordStore();
         return in;
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception closeError) {
         }
         return null;
      }
   }

   public static String readStringFromStream(ByteArrayInputStream stream) {
      String result = null;

      try {
         DataInputStream in = new DataInputStream(stream);
         result = readString(in);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   public static String readString(DataInputStream in) {
      try {
         int length;
         if ((length = in.readUnsignedByte()) <= 0) {
            return "";
         } else {
            byte[] bytes = new byte[length];

            for(int i = 0; i < length; ++i) {
               bytes[i] = in.readByte();
            }

            return new String(bytes, "UTF-8");
         }
      } catch (Exception e) {
         return "";
      }
   }

   public static byte[] toLengthPrefixed(String text) {
      byte[] bytes;
      if (text == null) {
         text = "";
      }

      try {
         bytes = text.getBytes("UTF-8");
      } catch (Exception e) {
         bytes = text.getBytes();
      }

      byte[] result = new byte[bytes.length + 1];
      result[0] = (byte)bytes.length;

      for(int i = 0; i < bytes.length; ++i) {
         result[i + 1] = bytes[i];
      }

      return result;
   }

   // Zero-pads the data to whole 8-byte blocks and encrypts each block.
   public static final byte[] encryptBytes(byte[] data) {
      int blocks = data.length / 8;
      if (data.length % 8 > 0) {
         ++blocks;
      }

      byte[] padded = new byte[blocks * 8];
      byte[] result = new byte[padded.length];
      System.arraycopy(data, 0, padded, 0, data.length);

      for(int i = 0; i < blocks; ++i) {
         System.arraycopy(cipherBlock(padded, i * 8, false), 0, result, i * 8, 8);
      }

      return result;
   }

   // XTEA, 32 rounds, on the little-endian 8-byte block at offset.
   public static final byte[] cipherBlock(byte[] data, int offset, boolean decrypt) {
      int v0 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset++] << 24;
      int v1 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset] << 24;
      int rounds = 32;
      if (!decrypt) {
         int sum = 0;

         while(rounds-- > 0) {
            v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
            sum -= 1640531527;
            v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
         }
      } else {
         int sum = -957401312;

         while(rounds-- > 0) {
            v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
            sum += 1640531527;
            v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
         }
      }

      byte[] block = new byte[8];
      block[0] = (byte)v0;
      block[1] = (byte)(v0 >>> 8);
      block[2] = (byte)(v0 >>> 16);
      block[3] = (byte)(v0 >>> 24);
      block[4] = (byte)v1;
      block[5] = (byte)(v1 >>> 8);
      block[6] = (byte)(v1 >>> 16);
      block[7] = (byte)(v1 >>> 24);
      return block;
   }

   public static byte[] decryptBytes(byte[] data) {
      byte[] result = new byte[data.length];
      int blocks = data.length / 8;

      for(int i = 0; i < blocks; ++i) {
         System.arraycopy(cipherBlock(data, i * 8, true), 0, result, i * 8, 8);
      }

      return result;
   }

   public static final String toHexString(byte[] data, boolean spaced) {
      StringBuffer buffer = new StringBuffer(data.length * 2);

      for(int i = 0; i < data.length; ++i) {
         int value;
         if ((value = data[i] & 255) < 16) {
            buffer.append('0');
         }

         buffer.append(Integer.toHexString(value));
         if (spaced) {
            buffer.append(' ');
         }
      }

      return buffer.toString().toUpperCase();
   }

   public static char mapKeyCode(int keyCode) {
      switch(keyCode) {
      case -8:
         return '\t';
      case -7:
         return '\u0001';
      case -6:
         return '\u0000';
      case -5:
         return '\u0002';
      case -4:
         return '\u0004';
      case -3:
         return '\u0003';
      case -2:
         return '\u0006';
      case -1:
         return '\u0005';
      default:
         return '\b';
      }
   }

   public void startGameThread() {
      instance = this;
      this.display = Display.getDisplay(this);
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public void startApp() {
      new SplashCanvas(this);
   }
}
