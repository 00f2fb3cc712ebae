/*
 * Builds the settings form for a PointerCanvas, fills it from that canvas's current fields and
 * shows it as soon as it is constructed. On OK, commandAction copies every gauge and option flag
 * back to the canvas and calls saveSetup(false). Both OK and Cancel then mark the canvas for
 * layout and make it current again. The choice labels, the preselected array and the selected
 * indices must keep the same order.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Form to setup application.
 */
public final class SetupForm extends Form implements CommandListener {

	private static Command cancelCommand = new Command("Cancel", Command.EXIT,
							   1);
	private static Command okCommand = new Command("OK", Command.OK, 1);
	private Gauge[] gauges;
	private Gauge backlightGauge;
	private Gauge repetitionGauge;
	private ChoiceGroup optionsGroup;
	private PointerCanvas app;

	SetupForm(PointerCanvas canvas) {
		super("Setup");
		System.out.println("SetupForm (TimerCanvas)");
		app = canvas;
		// Six gauges hold the vibration and gap for three steps, with the same indices as
		// alarmLength.
		gauges = new Gauge[6];
		// The order of these labels fixes the flag indices read back in commandAction, so
		// reordering them needs the same change to preselected and to the selected assignments.
		optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
					   new String[] {
					     "Auto start",
					     "Auto exit",
					     "Touch response",
					     "Alarm light",
					     "Alarm flash backlight",
					     "Alarm tone"
					   }
					   , null);
		boolean preselected[] = { app.autoStart, app.autoExit, app.vibrateOnTouch, app.flashLights, app.flashBacklight, app.alarmTone };
		optionsGroup.setSelectedFlags(preselected);
		append(optionsGroup);

		backlightGauge = new Gauge("Backlight level after start\n(0: default level)", true, 100, app.lightLevel);
		append(backlightGauge);
		// Gauge i<<1 holds the vibration for step i and (i<<1)+1 its gap; for i = 2 these are
		// indices 4 and 5.
		for (int i = 0; i < 3; i++) {
			gauges[i << 1] = new Gauge(i + 1 + ". vibration", true, 100, app.alarmLength[i << 1]);
			append(gauges[i << 1]);
			gauges[(i << 1) + 1] = new Gauge(i + 1 + ". gap", true, 100, app.alarmLength[(i << 1) + 1]);
			append(gauges[(i << 1) + 1]);
		}
		// Repetition ranges from 0 to 10.
		repetitionGauge = new Gauge("Repetition", true, 10, app.repeatCount);
		append(repetitionGauge);

		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		// The form is shown here, so constructing it is enough to open it.
		Display.getDisplay(app.midlet).setCurrent(this);
		System.out.println("SetupForm =");
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			System.out.println("commandAction: COMMAND OK");
			for (int i = 0; i < 6; i++) {
				app.alarmLength[i] = gauges[i].getValue();
			}
			app.repeatCount = repetitionGauge.getValue();
			app.lightLevel = backlightGauge.getValue();
			// getSelectedFlags needs an array at least as long as the six choices; indices 6 and 7
			// are never read.
			boolean selected[] = new boolean[8];
			optionsGroup.getSelectedFlags(selected);
			app.autoStart = selected[0];
			app.autoExit = selected[1];
			app.vibrateOnTouch = selected[2];
			app.flashLights = selected[3];
			app.flashBacklight = selected[4];
			app.alarmTone = selected[5];
			app.saveSetup(false);
			System.out.println("commandAction: COMMAND OK =");
		}
		// Runs for Cancel as well as OK, so the canvas is laid out again and made current either
		// way; on Cancel the gauge edits are simply dropped.
		app.needsLayout = true;
		Display.getDisplay(app.midlet).setCurrent(app);
	}

}
