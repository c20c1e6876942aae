import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocaleStrings {
   public static String[] localeNames = null;
   public static String[] localeCodes = null;
   public static String currentLocale = null;
   private static String[] strings;
   private static String[][] pairs;
   private static byte[][] argIndexes;
   private static String[][] fragments;
   private static String[][] lists;
   private static String[][][] nestedLists;
   private static boolean loaded = false;

   public static void loadLocaleMap() {
      try {
         InputStream var0;
         if ((var0 = (new Object()).getClass().getResourceAsStream(BundleManager.rewriteResource1("/locale_names.txt"))) == null) {
            throw new IOException("could not find file /locale_names.txt");
         } else {
            DataInputStream var1 = new DataInputStream(var0);
            int var2 = var1.readInt();
            localeNames = new String[var2];
            localeCodes = new String[var2];

            for(int var3 = 0; var3 < var2; ++var3) {
               localeNames[var3] = var1.readUTF();
               localeCodes[var3] = var1.readUTF();
            }

            currentLocale = null;
            var1.close();
         }
      } catch (IOException var4) {
         throw new GameError("Error while reading locale map infos : " + var4.getMessage());
      }
   }

   public static final String getString(int var0) {
      return strings[var0];
   }

   public static final String wrapString(int var0, String var1) {
      return pairs[var0][0] + var1 + pairs[var0][1];
   }

   public static final String formatWithArgs(int var0, String[] var1) {
      byte[] var2 = argIndexes[var0];
      String[] var3 = fragments[var0];
      StringBuffer var4 = new StringBuffer();

      for(int var5 = 0; var5 < var2.length; ++var5) {
         var4.append(var3[var5]);
         var4.append(var1[var2[var5]]);
      }

      var4.append(var3[var3.length - 1]);
      return var4.toString();
   }

   public static final String[] getStringList(int var0) {
      return lists[var0];
   }

   public static boolean isLoaded() {
      return loaded;
   }

   public static void loadLocale(String var0) throws IOException {
      loaded = false;
      InputStream var1;
      if ((var1 = var0.getClass().getResourceAsStream(BundleManager.rewriteResource1("/" + var0 + "." + "tx2"))) == null) {
         throw new IOException("locale file \"/" + var0 + "." + "tx2" + "\" was not found!");
      } else {
         readLocaleData(new DataInputStream(var1));
      }
   }

   private static void readLocaleData(DataInputStream var0) throws IOException {
      int var1 = var0.readInt();
      strings = new String[var1];

      int var2;
      for(var2 = 0; var2 < var1; ++var2) {
         strings[var2] = var0.readUTF();
      }

      var1 = var0.readInt();
      pairs = new String[var1][2];

      for(var2 = 0; var2 < var1; ++var2) {
         pairs[var2][0] = var0.readUTF();
         pairs[var2][1] = var0.readUTF();
      }

      var1 = var0.readInt();
      fragments = new String[var1][];
      argIndexes = new byte[var1][];

      int var3;
      for(var2 = 0; var2 < var1; ++var2) {
         var3 = var0.readByte();
         argIndexes[var2] = new byte[var3];

         for(int var4 = 0; var4 < var3; ++var4) {
            argIndexes[var2][var4] = var0.readByte();
         }

         var3 = var0.readByte();
         fragments[var2] = new String[var3];

         for(int var5 = 0; var5 < var3; ++var5) {
            fragments[var2][var5] = var0.readUTF();
         }
      }

      var1 = var0.readInt();
      lists = new String[var1][];

      int var6;
      for(var2 = 0; var2 < var1; ++var2) {
         var6 = var0.readShort();
         lists[var2] = new String[var6];

         for(var3 = 0; var3 < var6; ++var3) {
            lists[var2][var3] = var0.readUTF();
         }
      }

      var1 = var0.readInt();
      nestedLists = new String[var1][][];

      for(var2 = 0; var2 < var1; ++var2) {
         var6 = var0.readShort();
         nestedLists[var2] = new String[var6][];

         for(var3 = 0; var3 < var6; ++var3) {
            int var7 = var0.readShort();
            nestedLists[var2][var3] = lists[var7];
         }
      }

      loaded = true;
   }

   private LocaleStrings() {
   }

   public static String[] getHelpList(boolean var0) {
      return lists[25];
   }
}
