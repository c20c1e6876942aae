import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs a MIDlet of the suite in-process in MicroEmulator, headless, on a 240x320 screen
 * (one emulator per JVM), sends key presses and reads the game's state and its last painted frame.
 */
public final class Emu {
	/** MIDP key codes, as MicroEmulator sends them. */
	public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	public static final List<String> platformRequests = new Vector<String>();
	static Common common;
	static NoUiDisplayComponent display;
	static File home;

	/** Starts the MIDlet class with the suite's JAD, plus extra "key: value" lines, RMS kept in files. */
	public static MIDlet start(String midletClass, String... extraJad) throws Exception {
		// The directory is made once per JVM, so each later start or restart finds the record
		// stores left by the one before.
		if (home == null) {
			home = Files.createTempDirectory("emu").toFile();
			// RMS files are kept under this home, so clearRms looks for record stores in its
			// .microemulator directory.
			System.setProperty("user.home", home.getPath());
		}
		String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/bundle.jad")), "UTF-8")
				.replace("${project.version}", "1.0.0").replace("${project.build.finalName}", "bundle");
		for (String key : droppedJadKeys) {
			// With (?m), ^ matches at every line start. Pattern.quote makes the key's characters
			// literal. The whole "key: ..." line is removed along with its line end.
			jad = jad.replaceAll("(?m)^" + java.util.regex.Pattern.quote(key) + ":.*\r?\n", "");
		}
		for (String line : extraJad) {
			// Extra lines come after the suite's own, so each must already be a full "key: value"
			// line.
			jad += line + "\n";
		}
		File jadFile = new File(home, "test.jad");
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(jadFile), "UTF-8");
		w.write(jad);
		w.close();
		display = new NoUiDisplayComponent() {
			public void repaintRequest(int x, int y, int w, int h) {
				try {
					// This blocks the paint thread, and with it the game's serviceRepaints, for as
					// long as the hold check is true. An interrupt here ends the paint with a
					// RuntimeException.
					while (hold != null && hold.ok()) {
						Thread.sleep(20);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				DeviceDisplay size = DeviceFactory.getDevice() == null ? null : DeviceFactory.getDevice().getDeviceDisplay();
				java.awt.Image image = getDisplayImage() == null ? null : ((J2SEMutableImage) getDisplayImage()).getImage();
				// A display image whose size differs from the device's is swapped through the
				// private displayImage field before painting.
				if (size != null && image != null
						&& (image.getWidth(null) != size.getFullWidth() || image.getHeight(null) != size.getFullHeight())) {
					try { // made by a paint that came while a (re)start set up the device: made anew at the device's size
						Field f = NoUiDisplayComponent.class.getDeclaredField("displayImage");
						f.setAccessible(true);
						f.set(this, new J2SEMutableImage(size.getFullWidth(), size.getFullHeight()));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				super.repaintRequest(x, y, w, h);
				// Counting only after super.repaintRequest means a waiter woken here already finds
				// the new frame in the display image.
				synchronized (painted) {
					painted[0]++;
					painted.notifyAll();
				}
			}
		};
		final InputMethod input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext() {
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				// Resources are resolved through the running MIDlet's class, and so through its
				// class loader.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				platformRequests.add(url);
				// Each URL is only recorded. Returning false tells the MIDlet, as MIDP defines it,
				// that it need not exit first.
				return false;
			}
		};
		common = new Common(context);
		List<String> args = new ArrayList<String>();
		// The system property emu.classes, when set, replaces target/classes as the MIDlet's class
		// path.
		String[] a = { "--rms", "file", "--resizableDevice", "240", "320", "--appclasspath", System.getProperty("emu.classes", "target/classes"),
				"--propertiesjad", jadFile.getPath(), midletClass };
		for (String s : a) {
			args.add(s);
		}
		common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		return launch();
	}

	/** Suite JAD keys that start() leaves out (set by startWithout). */
	static String[] droppedJadKeys = new String[0];

	/** Like start(), but with these keys of the suite's JAD left out (e.g. to see a missing default). */
	public static MIDlet startWithout(String midletClass, String[] droppedKeys, String... extraJad) throws Exception {
		droppedJadKeys = droppedKeys;
		try {
			return start(midletClass, extraJad);
		} finally {
			// Resetting in finally keeps a later plain start() from dropping keys, even when this
			// start throws.
			droppedJadKeys = new String[0];
		}
	}

	/** Ends the running MIDlet as the system does on exit (destroyApp), e.g. before a start() with another JAD. */
	public static void stop() throws Exception {
		if (common != null && MIDletBridge.getCurrentMIDlet() != null) {
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		}
	}

	/** Deletes all record stores (RMS), as on a phone where the suite was never run. Call while no MIDlet runs. */
	public static void clearRms() {
		File[] suites = new File(home, ".microemulator").listFiles();
		// listFiles gives null for a missing directory, and the null checks make that a no-op.
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				if (stores[j].getName().endsWith(".rs")) {
					stores[j].delete();
				}
			}
		}
	}

	/** Ends the running MIDlet and starts it again, as a person restarts the game; RMS stays. */
	public static MIDlet restart() throws Exception {
		// A MIDlet must be running here, since there is no null check.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		return launch();
	}

	static MIDlet launch() throws Exception {
		common.initMIDlet(true);
		// Up to 10 s are allowed for a Displayable to be shown, after which an AssertionError is
		// thrown.
		waitFor(new Check() {
			public boolean ok() { return displayAccess().getCurrent() != null && displayAccess().getCurrent().isShown(); }
		}, 10000);
		return MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess displayAccess() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/**
	 * While set and its check holds, the next paint waits, and with it the game's loop (in serviceRepaints): the
	 * game stays as the frame that was just run left it, its next frame not begun, until the test clears this.
	 */
	public static volatile Check hold;

	/** Frames painted so far (the games paint once a frame, after their input is handled, then sleep). */
	static final long[] painted = new long[1];

	/**
	 * Presses and releases one key per code, as a person would. Each press comes just after a frame is painted: the
	 * games read a key as new only in the first frame that starts after it, so a press that came while a frame
	 * handled its input could go unseen.
	 */
	public static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			synchronized (painted) {
				long p = painted[0];
				// This waits at most 500 ms for a new paint, in 50 ms steps. If none comes, the
				// key is pressed anyway.
				for (long end = System.currentTimeMillis() + 500; painted[0] == p && System.currentTimeMillis() < end;) {
					painted.wait(50);
				}
			}
			displayAccess().keyPressed(code);
			// The key is held 90 ms, then 130 ms pass before the next one: about 220 ms per key
			// after the wait.
			Thread.sleep(90);
			displayAccess().keyReleased(code);
			Thread.sleep(130);
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Waits until the check holds; fails after the timeout. */
	public static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The check runs at least once even with a zero timeout. An exception from it propagates.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** The class of the running MIDlet's loader (its statics are the game's own). */
	public static Class<?> gameClass(String name) throws Exception {
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
	}

	/** A field, static (target a Class) or not, of the running game, whatever its access. */
	public static Object get(Object target, String name) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// The most derived class's field is used, so a superclass field of the same name
				// is never reached.
				return f.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static int getInt(Object target, String name) throws Exception {
		// A long value is truncated by intValue. A value that is not a Number throws
		// ClassCastException.
		return ((Number) get(target, name)).intValue();
	}

	/** invoke(), with what the method throws as an Exception. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		try {
			return invoke(target, name, args);
		} catch (Exception e) {
			throw e;
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}

	/**
	 * Calls a method of the running game by name and argument count, through a method handle: core reflection, after
	 * some 15 calls of one method, generates an accessor class in the MIDlet's class loader, which that loader refuses
	 * (IllegalAccessError).
	 */
	public static Object invoke(Object target, String name, Object... args) throws Throwable {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method found with this name and argument count is used.
				// getDeclaredMethods has no set order, so same-count overloads are not told apart.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
					if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
						// Binding the receiver leaves args to match the parameters alone. Static
						// methods ignore the target.
						h = h.bindTo(target);
					}
					return h.invokeWithArguments(args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The last frame MicroEmulator rendered (an image of another size than the screen's is waited out). */
	public static BufferedImage frame() throws InterruptedException {
		BufferedImage f = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		// A frame smaller than 240x320 is waited out for at most 40 × 50 ms = 2 s, after which it
		// is returned as it is.
		for (int i = 0; i < 40 && (f.getWidth() < 240 || f.getHeight() < 320); i++) {
			Thread.sleep(50);
			f = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		}
		return f;
	}
}
