/*
 * Loads the list of available locales, then one locale's text tables from binary resources, and
 * serves lookups by integer id from static arrays. loadLocaleMap reads name and code pairs.
 * loadLocale opens "/<locale>.tx2", and readLocaleData fills these in a fixed order: plain
 * strings, prefix/suffix pairs, argument templates, string lists, then lists of lists. Every
 * getter indexes the shared arrays directly, so a locale must have been read before any lookup.
 */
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
         InputStream in;
         // The path goes through BundleManager.rewriteResource1 first; a missing resource becomes
         // an IOException, which the catch turns into a GameError.
         if ((in = (new Object()).getClass().getResourceAsStream(BundleManager.rewriteResource1("/locale_names.txt"))) == null) {
            throw new IOException("could not find file /locale_names.txt");
         } else {
            DataInputStream dataIn = new DataInputStream(in);
            // The resource is an int count followed by that many pairs of modified-UTF strings,
            // name before code.
            int count = dataIn.readInt();
            localeNames = new String[count];
            localeCodes = new String[count];

            for(int i = 0; i < count; ++i) {
               localeNames[i] = dataIn.readUTF();
               localeCodes[i] = dataIn.readUTF();
            }

            // Clears the current locale; reading the map does not pick one.
            currentLocale = null;
            dataIn.close();
         }
      } catch (IOException e) {
         throw new GameError("Error while reading locale map infos : " + e.getMessage());
      }
   }

   public static final String getString(int id) {
      return strings[id];
   }

   public static final String wrapString(int id, String text) {
      // Example: the pair ("[", "]") with text "x" gives "[x]".
      return pairs[id][0] + text + pairs[id][1];
   }

   public static final String formatWithArgs(int id, String[] args) {
      byte[] argIdx = argIndexes[id];
      String[] parts = fragments[id];
      StringBuffer sb = new StringBuffer();

      // Fragments hold one more entry than argIndexes, and each fragment is followed by the
      // argument its index picks. Example: fragments {"A ", " has ", ""}, indexes {1, 0} and args
      // {"5", "Bob"} give "A Bob has 5". Indexes may reorder or repeat arguments.
      for(int i = 0; i < argIdx.length; ++i) {
         sb.append(parts[i]);
         sb.append(args[argIdx[i]]);
      }

      sb.append(parts[parts.length - 1]);
      return sb.toString();
   }

   public static final String[] getStringList(int id) {
      return lists[id];
   }

   public static boolean isLoaded() {
      return loaded;
   }

   public static void loadLocale(String locale) throws IOException {
      // Cleared before reading, so a read that throws leaves isLoaded() false.
      loaded = false;
      InputStream in;
      if ((in = locale.getClass().getResourceAsStream(BundleManager.rewriteResource1("/" + locale + "." + "tx2"))) == null) {
         throw new IOException("locale file \"/" + locale + "." + "tx2" + "\" was not found!");
      } else {
         readLocaleData(new DataInputStream(in));
      }
   }

   private static void readLocaleData(DataInputStream in) throws IOException {
      int count = in.readInt();
      strings = new String[count];

      int i;
      for(i = 0; i < count; ++i) {
         strings[i] = in.readUTF();
      }

      count = in.readInt();
      pairs = new String[count][2];

      for(i = 0; i < count; ++i) {
         pairs[i][0] = in.readUTF();
         pairs[i][1] = in.readUTF();
      }

      count = in.readInt();
      fragments = new String[count][];
      argIndexes = new byte[count][];

      int len;
      for(i = 0; i < count; ++i) {
         // Lengths are read as signed bytes, and list lengths further down as signed shorts.
         len = in.readByte();
         argIndexes[i] = new byte[len];

         for(int j = 0; j < len; ++j) {
            argIndexes[i][j] = in.readByte();
         }

         len = in.readByte();
         fragments[i] = new String[len];

         for(int j = 0; j < len; ++j) {
            fragments[i][j] = in.readUTF();
         }
      }

      count = in.readInt();
      lists = new String[count][];

      int listLen;
      for(i = 0; i < count; ++i) {
         listLen = in.readShort();
         lists[i] = new String[listLen];

         for(int j = 0; j < listLen; ++j) {
            lists[i][j] = in.readUTF();
         }
      }

      count = in.readInt();
      nestedLists = new String[count][][];

      for(i = 0; i < count; ++i) {
         listLen = in.readShort();
         nestedLists[i] = new String[listLen][];

         for(int j = 0; j < listLen; ++j) {
            // Nested lists hold indexes into lists, so lists must be read before them, and the
            // entries share those same arrays.
            int listIndex = in.readShort();
            nestedLists[i][j] = lists[listIndex];
         }
      }

      loaded = true;
   }

   private LocaleStrings() {
   }

   public static String[] getMonthNames(boolean unused) {
      // Returns list 25 whatever the argument is.
      return lists[25];
   }
}
