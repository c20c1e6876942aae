/*
 * Rewrites names so that applications numbered 1 to 5 keep their JAD attributes, resource paths
 * and record stores apart. Each public entry point fixes the app number and forwards to one of
 * three private prefixing helpers. Each helper first checks for its prefix, so a name that was
 * already rewritten comes back unchanged instead of gaining a second prefix. Only record store
 * opening touches the platform, calling RecordStore.openRecordStore with the rewritten name.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BundleManager {
	/**
	 * Builds the attribute name for app a_app. The listed platform and vendor attributes, and
	 * names already carrying "BundleApp<n>-", come back as given. A leading "MIDlet-" is dropped
	 * before prefixing, so for app 2 "MIDlet-Name" becomes "BundleApp2-Name" and "Score" becomes
	 * "BundleApp2-Score".
	 */
	private static String prefixJadParam(int a_app, String a_name) {
		String paramPrefix = "BundleApp" + a_app + "-";
		
		// platform-defined attributes are passed through unprefixed
		if (a_name.equals("MIDlet-Jar-URL") ||
			a_name.equals("MIDlet-Jar-Size") ||
			a_name.equals("MicroEdition-Configuration") ||
			a_name.equals("MicroEdition-Profile") ||
			a_name.startsWith("Nokia-MIDlet-") ||
			a_name.startsWith("LGE-") ||
			a_name.startsWith("SEMC-") ||
			a_name.equals("Navi-Key-Hidden") ||
			a_name.equals("MIDlet-Touch-Support") ||
			a_name.equals("MIDlet-ScreenMode") ||
			a_name.equals("MIDlet-Screen-Mode") ||
			a_name.equals("MIDlet-Landscape-Support") ||
			a_name.equals("MIDlet-Scaleup-Support") ||
			a_name.equals("UseNativeTextButtons") ||
			a_name.equals("ReverseSoftkeys") ||
			a_name.equals("UseNativeCommands") ||
			a_name.equals("progressive_download") ||
			a_name.equals("MVM-Pause-Background") ||
			a_name.equals("Content-Folder") ||
			a_name.equals("Content-ID") ||
			a_name.equals("FlipInsensitive") ||
			a_name.startsWith(paramPrefix)) {
			return a_name;
		} else if (a_name.startsWith("MIDlet-")) {
			// The substring starts at 7, the length of "MIDlet-", so exactly that prefix is
			// removed.
			a_name = a_name.substring(7, a_name.length());
		}
		
		return new StringBuffer().append(paramPrefix).append(a_name).toString();
	}
	
	/**
	 * Normalises the path to begin with one slash, then places it under "/bundle_res_<n>" unless
	 * it is already there. For app 3, both "img.png" and "//img.png" become
	 * "/bundle_res_3/img.png".
	 */
	private static String prefixResourcePath(int a_app, String a_name) {
		final String resPrefix = "/bundle_res_" + a_app;
		
		if (!a_name.startsWith("/")) {
			a_name = "/" + a_name;
		} else if (a_name.startsWith("//")) {
			a_name = a_name.substring(1, a_name.length());
		}
		
		// The startsWith test keeps a path that was already rewritten from being prefixed twice.
		if (!a_name.startsWith(resPrefix)) {
			a_name = resPrefix + a_name;
		}
		
		return a_name;
	}
	
	/**
	 * Prepends "bundle<n>_" once: for app 1, "scores" becomes "bundle1_scores", and
	 * "bundle1_scores" stays as it is.
	 */
	private static String prefixRecordStoreName(int a_app, String a_name) {
		final String recordPrefix = "bundle" + a_app + "_";
		if (!a_name.startsWith(recordPrefix)) {
			a_name = recordPrefix + a_name;
		}
		return a_name;
	}
	
	/**
	 * Opens the app's own store under the prefixed name. a_create and any RecordStoreException
	 * pass straight through from the platform call.
	 */
	public static RecordStore rewriteOpenRecordStore(int a_app, String a_name, boolean a_create) throws RecordStoreException {
		a_name = prefixRecordStoreName(a_app, a_name);
		return RecordStore.openRecordStore(a_name, a_create);
	}
	
	/**
	 * Each wrapper pins the app number, so a call site targets another app just by using a
	 * different method name.
	 */
	public static String rewriteResource1(String a_path) { return prefixResourcePath(1, a_path); }
	public static String rewriteResource2(String a_path) { return prefixResourcePath(2, a_path); }
	public static String rewriteResource3(String a_path) { return prefixResourcePath(3, a_path); }
	public static String rewriteResource4(String a_path) { return prefixResourcePath(4, a_path); }
	public static String rewriteResource5(String a_path) { return prefixResourcePath(5, a_path); }
	
	public static String rewriteJadParam1(String a_name) { return prefixJadParam(1, a_name); }
	public static String rewriteJadParam2(String a_name) { return prefixJadParam(2, a_name); }
	public static String rewriteJadParam3(String a_name) { return prefixJadParam(3, a_name); }
	public static String rewriteJadParam4(String a_name) { return prefixJadParam(4, a_name); }
	public static String rewriteJadParam5(String a_name) { return prefixJadParam(5, a_name); }
	
	public static RecordStore rewriteOpenRecordStore1(String a_name, boolean a_create) throws RecordStoreException { return rewriteOpenRecordStore(1, a_name, a_create); }
	public static RecordStore rewriteOpenRecordStore2(String a_name, boolean a_create) throws RecordStoreException { return rewriteOpenRecordStore(2, a_name, a_create); }
	public static RecordStore rewriteOpenRecordStore3(String a_name, boolean a_create) throws RecordStoreException { return rewriteOpenRecordStore(3, a_name, a_create); }
	public static RecordStore rewriteOpenRecordStore4(String a_name, boolean a_create) throws RecordStoreException { return rewriteOpenRecordStore(4, a_name, a_create); }
	public static RecordStore rewriteOpenRecordStore5(String a_name, boolean a_create) throws RecordStoreException { return rewriteOpenRecordStore(5, a_name, a_create); }

	/**
	 * These only return the prefixed store name and delete nothing themselves; the caller does the
	 * deletion with the returned name.
	 */
	public static String rewriteDeleteRecordStore1(String a_name) { return prefixRecordStoreName(1, a_name); }
	public static String rewriteDeleteRecordStore2(String a_name) { return prefixRecordStoreName(2, a_name); }
	public static String rewriteDeleteRecordStore3(String a_name) { return prefixRecordStoreName(3, a_name); }
	public static String rewriteDeleteRecordStore4(String a_name) { return prefixRecordStoreName(4, a_name); }
	public static String rewriteDeleteRecordStore5(String a_name) { return prefixRecordStoreName(5, a_name); }
}
