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
      InputStream resource = new Object().getClass().getResourceAsStream(
        BundleManager.rewriteResource2("/locale_names.txt"));
      if (resource == null) {
        throw new IOException("could not find file /locale_names.txt");
      }
      DataInputStream dataInputStream2 = new DataInputStream(resource);
      int num_items = dataInputStream2.readInt();

      localeIds = new String[num_items];
      localeLabels = new String[num_items];

      for (int i = 0; i < num_items; i++) {
        localeIds[i] = dataInputStream2.readUTF();
        localeLabels[i] = dataInputStream2.readUTF();
      }
      currentLocale = null;
      dataInputStream2.close(); return;
    }
    catch (IOException localIOException)
    {
      throw new GameError("Error while reading locale map infos : " + localIOException.getMessage());
    }
  }

  public static final String getString(int n)
  {
    return strings[n];
  }

  public static final String getFormatted(int n, String paramString)
  {
    return pairs[n][0] + paramString + pairs[n][1];
  }

  public static final String buildString(int n, String[] paramArrayOfString)
  {
    byte[] arrayOfByte = patterns[n];
    String[] arrayOfString = patternParts[n];
    StringBuffer localStringBuffer = new StringBuffer();

    for (int i = 0; i < arrayOfByte.length; i++) {
      localStringBuffer.append(arrayOfString[i]);
      localStringBuffer.append(paramArrayOfString[arrayOfByte[i]]);
    }
    localStringBuffer.append(arrayOfString[(arrayOfString.length - 1)]);
    return localStringBuffer.toString();
  }

  public static final String[] getStringArray(int n)
  {
    return tables[n];
  }

  public static final String[][] getStringTable(int n)
  {
    return nested[n];
  }

  public static final String mapResource(String paramString)
  {
    if ((paramString.equals("/specialtitle.png")) && 
      (currentLocale.equals("fr"))) {
      return "/specialtitle_fr.png";
    }
    if (paramString.equals("/sub.png")) {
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
    if (paramString.equals("/devcards.xpak")) {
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
    return paramString;
  }

  public static boolean isLoaded()
  {
    return loaded;
  }

  public static void loadLocale(String paramString)
    throws IOException
  {
    loaded = false;
    DataInputStream dataInputStream = null;

    InputStream resource = paramString.getClass().getResourceAsStream(
      BundleManager.rewriteResource2(new StringBuffer().append("/").append(paramString).append(".").append("tx2")
      .toString()));

    if (resource == null) {
      throw new IOException(
        new StringBuffer().append("locale file \"/").append(paramString).append(".").append("tx2").append("\" was not found!")
        .toString());
    }
    dataInputStream = new DataInputStream(resource);
    readLocale(dataInputStream);
  }

  private static void readLocale(DataInputStream paramDataInputStream) throws IOException
  {
    int num_strings = paramDataInputStream.readInt();
    strings = new String[num_strings];
    for (int i = 0; i < num_strings; i++) {
      strings[i] = paramDataInputStream.readUTF();
    }

    int num_pairs = paramDataInputStream.readInt();
    pairs = new String[num_pairs][2];
    for (int i = 0; i < num_pairs; i++) {
      pairs[i][0] = paramDataInputStream.readUTF();
      pairs[i][1] = paramDataInputStream.readUTF();
    }

    int num_patterns = paramDataInputStream.readInt();
    patternParts = new String[num_patterns][];
    patterns = new byte[num_patterns][];
    for (int i = 0; i < num_patterns; i++) {
      byte patLen = paramDataInputStream.readByte();
      patterns[i] = new byte[patLen];
      for (int j = 0; j < patLen; j++) {
        patterns[i][j] = paramDataInputStream.readByte();
      }

      patLen = paramDataInputStream.readByte();
      patternParts[i] = new String[patLen];
      for (int j = 0; j < patLen; j++) {
        patternParts[i][j] = paramDataInputStream.readUTF();
      }
    }

    int num_tables = paramDataInputStream.readInt();
    tables = new String[num_tables][];
    for (int i = 0; i < num_tables; i++) {
      short text_len = paramDataInputStream.readShort();
      tables[i] = new String[text_len];
      for (int j = 0; j < text_len; j++) {
        tables[i][j] = paramDataInputStream.readUTF();
      }
    }

    // Each nested entry refers to already loaded tables by index.
    int num_entries = paramDataInputStream.readInt();
    nested = new String[num_entries][][];
    for (int i = 0; i < num_entries; i++) {
      short tableLen = paramDataInputStream.readShort();
      nested[i] = new String[tableLen][];
      for (int j = 0; j < tableLen; j++) {
        short idx = paramDataInputStream.readShort();
        nested[i][j] = tables[idx];
      }
    }

    loaded = true;
  }

  public static String[] getFallbackStrings(boolean paramBoolean)
  {
    return tables[93];
  }

  private Strings() {
  }
}
