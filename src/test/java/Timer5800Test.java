/*
 * Runs the Timer5800 MIDlet headless in MicroEmulator and checks its countdown, stored times,
 * settings, alarm and exit through the same pointer events and commands a user would send. Each
 * test starts from launch, which captures System.out and wraps the emulated device so vibrate
 * arguments are recorded. The helpers hand events to DisplayAccess and then call sync, which
 * returns only once the display has handled them. Results are read back by reflection from the
 * MIDlet's canvas fields, from record 1 of the "Timer5800" record store, and from the captured
 * output. stop restores System.out and halts a countdown left running.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator as the host does and drives it through its screens, touches
 * and commands on the 360x640 touch screen.
 */
public class Timer5800Test {
	// Canvas points inside the regions that PointerCanvas lays out on 360x640.
	static final int[] MINUTE_TENS = {50, 80}, MINUTE_UNITS = {140, 80}, SECOND_TENS = {220, 80},
		SECOND_UNITS = {300, 80}, MEMORY = {50, 300}, GAP = {140, 250}, START = {240, 250},
		STOP = {240, 350}, OUTSIDE = {340, 560};

	/**
	 * Everything the MIDlet prints, including the setLights lines from DeviceControl, which the
	 * alarm and settings tests search.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * First argument of each vibrate call, in call order; Vector is synchronized, so adds from
	 * emulator threads and reads from the test do not race.
	 */
	private final Vector vibrations = new Vector();
	private PrintStream out;

	@Before
	public void launch() throws Exception {
		// Kept so stop can put the console back after each test.
		out = System.out;
		// Autoflush makes each println reach the log at once, so a check right after an event sees
		// it.
		System.setOut(new PrintStream(log, true));
		// The system class loader makes the Timer5800 and PointerCanvas classes here the same ones
		// the MIDlet runs, which the casts and reflection below rely on.
		Headless.main(new String[] { "-d", System.getProperty("device"), "--appclassloader", "system", "Timer5800" });
		// Waits past the splash so the device is wrapped only once the countdown screen is up.
		canvas();
		final Device device = DeviceFactory.getDevice();
		// Every Device call passes through unchanged; vibrate is also recorded. Only code that
		// fetches the device from DeviceFactory after this point sees the wrapper.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
			new InvocationHandler() {
				public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
					if (m.getName().equals("vibrate")) vibrations.add(args[0]);
					return m.invoke(device, args);
				}
			}));
	}

	@After
	public void stop() throws Exception {
		// Skipped after a test that exits, when the MIDlet is gone; otherwise STOP keeps a
		// countdown from carrying on after the test.
		if (MIDletBridge.getCurrentMIDlet() instanceof Timer5800 && flag("running")) touch(STOP);
		System.setOut(out);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** Waits until the countdown screen is current, as after the splash. */
	private PointerCanvas canvas() throws Exception {
		// Polls at most 100 times at 50 ms, about 5 s; if the canvas never appears, the cast below
		// throws ClassCastException.
		for (int i = 0; i < 100 && !(display().getCurrent() instanceof PointerCanvas); i++) Thread.sleep(50);
		return (PointerCanvas) display().getCurrent();
	}

	private void relaunch() throws Exception {
		// Exit ends the MIDlet and initMIDlet starts a fresh one, which reads the saved settings
		// and times again.
		command("Exit", Command.EXIT);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		canvas();
	}

	/** Waits until the events handed to the emulator so far have been handled. */
	private void sync() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so counting down here marks them as
		// handled.
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Fails the test if the display thread does not get through its queue within 5 s.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private void touch(int[] p) throws Exception {
		display().pointerPressed(p[0], p[1]);
		display().pointerReleased(p[0], p[1]);
		sync();
	}

	/**
	 * A drag sends a single dragged event at dy and releases there; positive dy is downward, so
	 * drag(MINUTE_TENS, 70) turns 12:03 into 2:03.
	 */
	private void drag(int[] p, int dy) throws Exception {
		display().pointerPressed(p[0], p[1]);
		display().pointerDragged(p[0], p[1] + dy);
		display().pointerReleased(p[0], p[1] + dy);
		sync();
	}

	private void command(String label, int type) throws Exception {
		Displayable current = display().getCurrent();
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			// The type must match too, since Exit exists both as an EXIT and as a SCREEN command.
			if (c.getLabel().equals(label) && c.getCommandType() == type) {
				display().commandAction(c, current);
				sync();
				return;
			}
		}
		// Reached only when no command on the current screen has this label and type.
		fail("no command " + label);
	}

	private Form setup() throws Exception {
		command("Settings", Command.SCREEN);
		return (Form) display().getCurrent();
	}

	private Object field(String name) throws Exception {
		Field f = PointerCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		// Reads the canvas held by the MIDlet, not the current displayable, so it still works
		// while a form or alert is shown.
		return f.get(((Timer5800) MIDletBridge.getCurrentMIDlet()).canvas);
	}

	private boolean flag(String name) throws Exception {
		return ((Boolean) field(name)).booleanValue();
	}

	/** Time at an index: 0 is the counter, 1 to 7 the stored times. */
	private String time(int i) throws Exception {
		int s = ((int[]) field("seconds"))[i];
		// Seconds are padded and minutes are not: 12 and 3 give "12:03", 2 and 3 give "2:03",
		// which the string comparisons in the tests depend on.
		return ((int[]) field("minutes"))[i] + ":" + (s < 10 ? "0" : "") + s;
	}

	private String memory() throws Exception {
		String s = "";
		for (int i = 1; i < 8; i++) s += time(i) + " ";
		return s.trim();
	}

	private byte[] record() throws Exception {
		// false means the store is not created here, so a missing store throws instead of reading
		// as empty.
		RecordStore store = RecordStore.openRecordStore("Timer5800", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private boolean ended() {
		return !(MIDletBridge.getCurrentMIDlet() instanceof Timer5800);
	}

	@Test
	public void launchShowsTheCountdownAndWritesTheDefaults() throws Exception {
		assertEquals(360, canvas().getWidth());
		assertEquals(640, canvas().getHeight());
		// Bytes 1 and 2 hold the top stored time's minutes and seconds, 12 and 3 here, as a later
		// test confirms with 11 and 0.
		assertArrayEquals(new byte[] { 1, 12, 3, 10, 0, 31, 0, 0, 0, 0, 20, 0, 0, 0, 0, 100, 84, 10, 10, 10, 100, 3, 0,
			0, 1, 1, 1, 1, 1 }, record());
		assertEquals("12:03", time(0));
	}

	@Test
	public void autoStartCountsDownOnTheNextLaunch() throws Exception {
		((ChoiceGroup) setup().get(0)).setSelectedIndex(0, true);
		command("OK", Command.OK);
		relaunch();
		assertTrue(flag("running"));
		// 1.3 s lets at least one second pass; comparing strings works because both share the
		// "12:" prefix and two-digit seconds.
		Thread.sleep(1300);
		assertTrue(time(0).compareTo("12:02") <= 0);
	}

	@Test
	public void draggingDigitsSetsTheTime() throws Exception {
		// Each drag up of 60 adds one to its digit: 12:03 becomes 23:14; the drag down of 50 on
		// second tens then gives 23:04.
		drag(MINUTE_TENS, -60);
		drag(MINUTE_UNITS, -60);
		drag(SECOND_TENS, -60);
		drag(SECOND_UNITS, -60);
		assertEquals("23:14", time(0));
		drag(SECOND_TENS, 50);
		assertEquals("23:04", time(0));
	}

	@Test
	public void touchOutsideEveryRegionChangesNothing() throws Exception {
		drag(OUTSIDE, 70);
		assertEquals("12:03", time(0));
		drag(MINUTE_TENS, 70);
		assertEquals("2:03", time(0));
	}

	@Test
	public void startPausesAndContinues() throws Exception {
		touch(START);
		assertTrue(flag("running"));
		// A second START while running leaves the countdown running.
		touch(START);
		assertTrue("Start is disabled while running", flag("running"));
		Thread.sleep(1300);
		touch(STOP);
		assertFalse(flag("running"));
		String left = time(0);
		assertTrue(left, left.compareTo("12:02") <= 0);
		Thread.sleep(1100);
		assertEquals(left, time(0));
		touch(START);
		assertTrue(flag("running"));
		assertTrue("continues from the time left, not from 12:03", time(0).compareTo(left) <= 0);
		assertFalse("no backlight level is set", log.toString().contains("setLights"));
	}

	/** Sets the counter from 12:03 to 0:01 with the digits. */
	private void oneSecond() throws Exception {
		// Minute tens 1 to 0, minute units 2 to 0 in two drags, second units 3 to 1 in two drags:
		// 12:03 becomes 0:01.
		drag(MINUTE_TENS, 60);
		drag(MINUTE_UNITS, 60);
		drag(MINUTE_UNITS, 60);
		drag(SECOND_UNITS, 60);
		drag(SECOND_UNITS, 60);
		assertEquals("0:01", time(0));
	}

	@Test
	public void alarmLightsVibratesAndExits() throws Exception {
		Form form = setup();
		for (int i = 2; i < 8; i++) ((Gauge) form.get(i)).setValue(1);
		((Gauge) form.get(8)).setValue(1);
		command("OK", Command.OK);
		oneSecond();
		// Cleared after the digit drags, which vibrate themselves, so only the alarm's calls
		// remain.
		vibrations.clear();
		touch(START);
		for (int i = 0; i < 100 && !ended(); i++) Thread.sleep(50);
		assertTrue("auto exit ends the MIDlet", ended());
		assertTrue(log.toString().contains("DeviceControl.setLights (Light:0, Level:100)"));
		assertEquals("[9, 10, 10, 10, 0]", vibrations.toString());
	}

	@Test
	public void stopEndsTheAlarmAtTheNextPulse() throws Exception {
		oneSecond();
		touch(START);
		// Polls every 20 ms, up to 2 s, until the alarm has begun.
		for (int i = 0; i < 100 && !flag("alarming"); i++) Thread.sleep(20);
		vibrations.clear();
		touch(STOP);
		Thread.sleep(2500);
		assertFalse(flag("running"));
		assertFalse("a touch during the alarm keeps the MIDlet", ended());
		assertFalse("no second pulse", vibrations.contains(Integer.valueOf(100)));
	}

	@Test
	public void draggingMemoryRotatesAndLoadsTheTopTime() throws Exception {
		// Down rotates the stored times, last to top, and loads the new top; up turns them the
		// other way, moving the top to the end.
		drag(MEMORY, 60);
		assertEquals("0:00 12:03 10:00 31:00 0:00 0:20 0:00", memory());
		assertEquals("0:00", time(0));
		drag(MEMORY, -60);
		assertEquals("12:03 10:00 31:00 0:00 0:20 0:00 0:00", memory());
		assertEquals("12:03", time(0));
		drag(SECOND_UNITS, -60);
		drag(MEMORY, -60);
		assertEquals("the first drag up only loads the top time", "12:03 10:00 31:00 0:00 0:20 0:00 0:00", memory());
		assertEquals("12:03", time(0));
		drag(MEMORY, -60);
		assertEquals("10:00 31:00 0:00 0:20 0:00 0:00 12:03", memory());
		assertEquals("10:00", time(0));
	}

	@Test
	public void touchResponseVibratesOnChangesOnly() throws Exception {
		// A touch on the gap changes no digit, so nothing vibrates; clearing choice 2 stops the
		// vibration on later changes.
		touch(GAP);
		assertTrue(vibrations.isEmpty());
		drag(MINUTE_TENS, 60);
		assertEquals("[9]", vibrations.toString());
		((ChoiceGroup) setup().get(0)).setSelectedIndex(2, false);
		command("OK", Command.OK);
		drag(MINUTE_TENS, 60);
		assertEquals("[9]", vibrations.toString());
	}

	@Test
	public void settingsAreSavedOnOkAndKeptOnCancel() throws Exception {
		Form form = setup();
		assertTrue(form instanceof SetupForm);
		boolean[] flags = new boolean[6];
		((ChoiceGroup) form.get(0)).getSelectedFlags(flags);
		assertEquals("[false, true, true, true, true, true]", java.util.Arrays.toString(flags));
		assertEquals(100, ((Gauge) form.get(2)).getValue());
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, false);
		((Gauge) form.get(1)).setValue(50);
		((Gauge) form.get(8)).setValue(5);
		command("OK", Command.OK);
		assertTrue(display().getCurrent() instanceof PointerCanvas);
		byte[] saved = record();
		// Settings land at fixed bytes: 21 takes gauge 8, 22 gauge 1, 24 choice 1.
		assertEquals(5, saved[21]);
		assertEquals(50, saved[22]);
		assertEquals(0, saved[24]);

		form = setup();
		((Gauge) form.get(1)).setValue(70);
		// Cancel is an EXIT command; the record must stay as saved by OK.
		command("Cancel", Command.EXIT);
		assertTrue(display().getCurrent() instanceof PointerCanvas);
		assertArrayEquals(saved, record());

		relaunch();
		form = setup();
		assertEquals(50, ((Gauge) form.get(1)).getValue());
		assertEquals(5, ((Gauge) form.get(8)).getValue());
		assertFalse(((ChoiceGroup) form.get(0)).isSelected(1));
		command("Cancel", Command.EXIT);
		touch(START);
		// With choice 1 cleared and gauge 1 at 50, starting prints a setLights call at level 50,
		// unlike the default launch.
		assertTrue(log.toString().contains("DeviceControl.setLights (Light:0, Level:50)"));
	}

	private void alertShows(String label, String text) throws Exception {
		command(label, Command.SCREEN);
		Alert alert = (Alert) display().getCurrent();
		assertEquals(label, alert.getTitle());
		assertTrue(alert.getString().startsWith(text));
		// FOREVER keeps the alert up until DISMISS_COMMAND is sent, which then must lead back to
		// the canvas.
		assertEquals(Alert.FOREVER, alert.getTimeout());
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		sync();
		assertTrue(display().getCurrent() instanceof PointerCanvas);
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception {
		alertShows("About", "Timer 5800, version 1.1.02");
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		alertShows("Help", "Timer 5800 is a count down timer");
	}

	@Test
	public void bothExitCommandsEndTheMidlet() throws Exception {
		command("Exit", Command.EXIT);
		assertTrue(ended());
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		canvas();
		command("Exit", Command.SCREEN);
		assertTrue(ended());
	}

	@Test
	public void regionsAreHalfOpenAndThresholdsMatchInOrder() {
		// Corners are given as two points with the second excluded: x 10 to 29 and y 20 to 39 are
		// inside.
		RegionTable r = new RegionTable(10, 20, 30, 40);
		assertTrue(r.contains(10, 20));
		assertTrue(r.contains(29, 39));
		assertFalse(r.contains(30, 30));
		assertFalse(r.contains(20, 40));
		assertFalse(r.contains(9, 30));
		// The limits give 1 at dy -50 and 2 at dy 50 even with a large dx; 49 or -49 match none,
		// and find with 1 has no default here, giving 0.
		r.addLimit(0, -50, 1);
		r.addLimit(0, 50, 2);
		assertEquals(1, r.find(2, 100, -50));
		assertEquals(2, r.find(2, -100, 50));
		assertEquals(0, r.find(2, 0, 49));
		assertEquals(0, r.find(2, 0, -49));
		assertEquals(0, r.find(1, 0, 0));
		r.addLimit(0, 60, 3);
		assertEquals("first match wins", 2, r.find(2, 0, 70));
		RegionTable side = new RegionTable(0, 0, 1, 1);
		// A dx limit of 60 gives 5 at 60 but not at 59; the default answers find with 1, and find
		// with 3 gives 0.
		side.addLimit(60, 0, 5);
		side.addDefault(1, 7);
		assertEquals(0, side.find(2, 59, 0));
		assertEquals(5, side.find(2, 60, 0));
		assertEquals(7, side.find(1, 0, 0));
		assertEquals(0, side.find(3, 0, 0));
	}

	@Test
	public void minutesAndSecondsWrap() throws Exception {
		// Digits wrap on their own: second tens 0 goes down to 5 (12:55), seconds 59 go up to 00
		// without carrying into minutes, and minute tens 0 goes down to 9 (92:00).
		drag(SECOND_UNITS, -60);
		drag(SECOND_UNITS, -60);
		drag(SECOND_TENS, 60);
		assertEquals("12:55", time(0));
		for (int i = 0; i < 4; i++) drag(SECOND_UNITS, -60);
		assertEquals("12:59", time(0));
		drag(SECOND_UNITS, -60);
		assertEquals("12:00", time(0));
		drag(MINUTE_TENS, 60);
		drag(MINUTE_TENS, 60);
		assertEquals("92:00", time(0));
		drag(MINUTE_TENS, -60);
		assertEquals("2:00", time(0));
	}

	@Test
	public void zeroCounterNeverStarts() throws Exception {
		// Loads the 0:00 top time, which neither START nor STOP may turn into a running count.
		drag(MEMORY, 60);
		assertEquals("0:00", time(0));
		touch(START);
		assertFalse(flag("running"));
		touch(STOP);
		assertFalse(flag("running"));
	}

	@Test
	public void digitsAndMemoryAreLockedWhileRunning() throws Exception {
		touch(START);
		drag(MINUTE_TENS, -60);
		// Both drags happen while running, so the counter keeps its minutes and the stored times
		// keep their order.
		drag(MEMORY, 60);
		assertTrue(time(0).startsWith("12:"));
		assertEquals("12:03 10:00 31:00 0:00 0:20 0:00 0:00", memory());
	}

	@Test
	public void startStoresOnlyAnEditedCounterThatDiffers() throws Exception {
		// Drag up loads 10:00 unedited; starting it must not add it to the stored times.
		drag(MEMORY, -60);
		touch(START);
		touch(STOP);
		assertEquals("a loaded time is not stored", "10:00 31:00 0:00 0:20 0:00 0:00 12:03", memory());

		drag(MEMORY, 60);
		drag(MEMORY, -60);
		// 10:00 edited to 11:00 is pushed on top on START and the last time, 12:03, drops off.
		drag(MINUTE_UNITS, -60);
		touch(START);
		touch(STOP);
		assertEquals("11:00 10:00 31:00 0:00 0:20 0:00 0:00", memory());
		assertEquals(11, record()[1]);
		assertEquals(0, record()[2]);

		drag(MEMORY, 60);
		drag(MEMORY, -60);
		drag(MINUTE_UNITS, -60);
		// Up then down returns to 11:00, equal to the top time, so nothing is pushed.
		drag(MINUTE_UNITS, 60);
		touch(START);
		touch(STOP);
		assertEquals("an edit back to the top time is not stored", "11:00 10:00 31:00 0:00 0:20 0:00 0:00", memory());

		// The top time is 0:00 here; 1:00 takes its place instead of pushing the list down.
		drag(MEMORY, 60);
		drag(MINUTE_UNITS, -60);
		touch(START);
		assertEquals("a zero top time is replaced", "1:00 11:00 10:00 31:00 0:00 0:20 0:00", memory());
	}
}
