/*
 * Holds the localized text of the current locale in static tables. loadLocaleMap reads the list of
 * locale ids and labels; loadLocale opens the locale's .tx2 resource and readLocale fills five
 * tables in a fixed order: plain strings, prefix/suffix pairs, argument patterns, string arrays
 * and groups of those arrays. The getters index straight into these tables, so they can be used
 * only after a load has finished. mapResource swaps some asset paths for locale-specific ones
 * based on currentLocale.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Strings {
  public static String[] localeIds = null;
  public static String[] localeLabels = null;
  public static String currentLocale = null;
  private static String[] strings;
  private static String[][] pairs;
  private static byte[][] patterns;
  private static String[][] patternParts;
  private static String[][] tables;
  private static String[][][] nested;
  private static boolean loaded = false;

  public static void loadLocaleMap()
  {
    try {
      // Resource format: an int count followed by that many pairs of UTF strings, an id and then
      // its label.
      InputStream resource = new Object().getClass().getResourceAsStream(
        BundleManager.rewriteResource2("/locale_names.txt"));
      if (resource == null) {
        throw new IOException("could not find file /locale_names.txt");
      }
      DataInputStream dataIn = new DataInputStream(resource);
      int num_items = dataIn.readInt();

      localeIds = new String[num_items];
      localeLabels = new String[num_items];

      for (int i = 0; i < num_items; i++) {
        localeIds[i] = dataIn.readUTF();
        localeLabels[i] = dataIn.readUTF();
      }
      // Clears the chosen locale, so mapResource expects currentLocale to be set again before it
      // is called.
      currentLocale = null;
      dataIn.close();
    }
    catch (IOException e)
    {
      // IOException is rethrown as GameError with the original message.
      throw new GameError("Error while reading locale map infos : " + e.getMessage());
    }
  }

  public static final String getString(int n)
  {
    return strings[n];
  }

  /**
   * Wraps text between the stored prefix and suffix of pair n.
   */
  public static final String getFormatted(int n, String text)
  {
    return pairs[n][0] + text + pairs[n][1];
  }

  /**
   * Alternates literal parts with arguments chosen by index, then appends the last part, so parts
   * has one more entry than the index list. Example: indices {1, 0}, parts {"A ", " B ", "."},
   * args {"x", "y"} → "A y B x.".
   */
  public static final String buildString(int n, String[] args)
  {
    byte[] argIdx = patterns[n];
    String[] parts = patternParts[n];
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < argIdx.length; i++) {
      sb.append(parts[i]);
      sb.append(args[argIdx[i]]);
    }
    sb.append(parts[(parts.length - 1)]);
    return sb.toString();
  }

  public static final String[] getStringArray(int n)
  {
    return tables[n];
  }

  public static final String[][] getStringTable(int n)
  {
    return nested[n];
  }

  /**
   * Unlisted paths and unlisted locales return the path unchanged; devcards share one file for de,
   * es and fr.
   */
  public static final String mapResource(String path)
  {
    if ((path.equals("/specialtitle.png")) && 
      (currentLocale.equals("fr"))) {
      return "/specialtitle_fr.png";
    }
    if (path.equals("/sub.png")) {
      if (currentLocale.equals("de")) {
        return "/sub_de.png";
      }
      if (currentLocale.equals("fr")) {
        return "/sub_fr.png";
      }
      if (currentLocale.equals("en")) {
        return "/sub_en.png";
      }
      if (currentLocale.equals("es")) {
        return "/sub_es.png";
      }
    }
    if (path.equals("/devcards.xpak")) {
      if (currentLocale.equals("de")) {
        return "/devcards_de_es_fr.xpak";
      }
      if (currentLocale.equals("fr")) {
        return "/devcards_de_es_fr.xpak";
      }
      if (currentLocale.equals("en")) {
        return "/devcards_en.xpak";
      }
      if (currentLocale.equals("es")) {
        return "/devcards_de_es_fr.xpak";
      }
    }
    return path;
  }

  public static boolean isLoaded()
  {
    return loaded;
  }

  public static void loadLocale(String locale)
    throws IOException
  {
    // Cleared first, so a read that fails part way leaves isLoaded() false.
    loaded = false;

    InputStream resource = locale.getClass().getResourceAsStream(
      BundleManager.rewriteResource2(new StringBuffer().append("/").append(locale).append(".").append("tx2")
      .toString()));

    if (resource == null) {
      throw new IOException(
        new StringBuffer().append("locale file \"/").append(locale).append(".").append("tx2").append("\" was not found!")
        .toString());
    }
    readLocale(new DataInputStream(resource));
  }

  /**
   * Every section begins with its count; pattern sections use byte counts, and table and group
   * sections use short counts.
   */
  private static void readLocale(DataInputStream in) throws IOException
  {
    int num_strings = in.readInt();
    strings = new String[num_strings];
    for (int i = 0; i < num_strings; i++) {
      strings[i] = in.readUTF();
    }

    int num_pairs = in.readInt();
    pairs = new String[num_pairs][2];
    for (int i = 0; i < num_pairs; i++) {
      pairs[i][0] = in.readUTF();
      pairs[i][1] = in.readUTF();
    }

    int num_patterns = in.readInt();
    patternParts = new String[num_patterns][];
    patterns = new byte[num_patterns][];
    for (int i = 0; i < num_patterns; i++) {
      byte patLen = in.readByte();
      patterns[i] = new byte[patLen];
      for (int j = 0; j < patLen; j++) {
        patterns[i][j] = in.readByte();
      }

      patLen = in.readByte();
      patternParts[i] = new String[patLen];
      for (int j = 0; j < patLen; j++) {
        patternParts[i][j] = in.readUTF();
      }
    }

    int num_tables = in.readInt();
    tables = new String[num_tables][];
    for (int i = 0; i < num_tables; i++) {
      short text_len = in.readShort();
      tables[i] = new String[text_len];
      for (int j = 0; j < text_len; j++) {
        tables[i][j] = in.readUTF();
      }
    }

    // Each nested entry refers to already loaded tables by index.
    int num_entries = in.readInt();
    nested = new String[num_entries][][];
    for (int i = 0; i < num_entries; i++) {
      short tableLen = in.readShort();
      nested[i] = new String[tableLen][];
      for (int j = 0; j < tableLen; j++) {
        short idx = in.readShort();
        nested[i][j] = tables[idx];
      }
    }

    loaded = true;
  }

  /**
   * Returns table 93 of the loaded locale.
   */
  public static String[] getMonthNames(boolean unused)
  {
    return tables[93];
  }

  private Strings() {
  }
}
