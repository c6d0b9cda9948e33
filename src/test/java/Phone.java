import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: one MIDlet of the game running in a headless MicroEmulator (240 x 320, in-memory
 * record store), driven with the keys a player presses. The MIDlet's classes live in the
 * emulator's own class loader, so their state is read through reflection.
 */
final class Phone {
	static final int UP = 50, DOWN = 56, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

	final Common emulator;
	final MIDlet midlet;

	private Phone(Common emulator, MIDlet midlet) {
		this.emulator = emulator;
		this.midlet = midlet;
	}

	/** Starts a MIDlet with a new record store. */
	static Phone start(String midletClass) throws Exception {
		return start(midletClass, null);
	}

	/** Starts a MIDlet on the record store of an earlier run, as after a restart of the phone. */
	static Phone start(String midletClass, Phone earlier) throws Exception {
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(new Headless());
		File jad = File.createTempFile("rocknroll", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-Name: RockNRoll\nMIDlet-Vendor: RockNRoll\nMIDlet-Version: " + System.getProperty("midlet.version") + "\n");
		writer.close();
		List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--resizableDevice", "240", "320",
				"--propertiesjad", jad.getPath(), midletClass));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (earlier != null) {
			emulator.setRecordStoreManager(earlier.emulator.getRecordStoreManager());
		}
		emulator.initMIDlet(true);
		return new Phone(emulator, MIDletBridge.getCurrentMIDlet());
	}

	Class<?> type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A static field, or an instance field of target, of the given class. */
	static Object read(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void write(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static Object invoke(Class<?> type, Object target, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		try {
			return method.invoke(target, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	Object get(String className, String fieldName) throws Exception {
		return read(type(className), null, fieldName);
	}

	int number(String className, String fieldName) throws Exception {
		return ((Number) get(className, fieldName)).intValue();
	}

	void set(String className, String fieldName, Object value) throws Exception {
		write(type(className), null, fieldName, value);
	}

	/** A field of the running BallGame. */
	Object ball(String fieldName) throws Exception {
		return read(type("BallGame"), get("GameCore", "ballGame"), fieldName);
	}

	int ballNumber(String fieldName) throws Exception {
		return ((Number) ball(fieldName)).intValue();
	}

	void setBall(String fieldName, Object value) throws Exception {
		write(type("BallGame"), get("GameCore", "ballGame"), fieldName, value);
	}

	Object call(String className, String method, Object target, Class<?>[] types, Object... args) throws Exception {
		return invoke(type(className), target, method, types, args);
	}

	Object canvas() throws Exception {
		return get("RockNRoll", "game");
	}

	int state() throws Exception {
		return number("GameCore", "gameState");
	}

	int screen() throws Exception {
		return number("GameCore", "currentScreen");
	}

	/** One key: pressed, held for a few frames, released. */
	void press(int keyCode) throws Exception {
		Object canvas = canvas();
		call("GameCore", "keyPressed", canvas, new Class<?>[] {int.class}, keyCode);
		Thread.sleep(150);
		call("GameCore", "keyReleased", canvas, new Class<?>[] {int.class}, keyCode);
		Thread.sleep(60);
	}

	void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			press(keyCode);
		}
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to the given time for a condition, failing the test when it never holds. */
	void await(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	void awaitState(final int state) throws Exception {
		await("game state " + state, 15000, new Check() {
			public boolean holds() throws Exception {
				return state() == state;
			}
		});
	}

	void awaitScreen(final int screen) throws Exception {
		await("screen " + screen, 15000, new Check() {
			public boolean holds() throws Exception {
				return state() == 1 && screen() == screen;
			}
		});
	}

	/** From a first start to the main menu: splashes skipped, a language chosen, sound off. */
	void toMenu(int language) throws Exception {
		awaitState(2);
		press(FIRE, FIRE, FIRE);
		awaitState(8);
		for (int i = 0; i < language; i++) {
			press(DOWN);
		}
		press(FIRE);
		awaitState(9);
		press(RIGHT_SOFT);
		awaitScreen(10);
		press(FIRE);
		awaitScreen(40);
	}

	void stop() {
		try {
			midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
		} catch (Exception ignored) {
		}
		MIDletBridge.setCurrentMIDlet(null);
	}
}
