/*
 * Runs a touch-driven countdown timer: a large mm:ss counter set by dragging its digit columns,
 * seven stored times below it, and Start and Stop buttons. Each pointer event is mapped by
 * spriteAt to a region, that region's find result becomes a command code, and handleCommand edits
 * the counter, rotates the stored times or starts and stops the countdown. While running, a Timer
 * runs a RefreshTask every 200 ms, and tick derives the remaining time from endTime and raises a
 * vibration, tone and light alarm at zero. Stored times and settings persist in one RMS record,
 * read during initialize and rewritten at each start.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class PointerCanvas extends Canvas implements CommandListener {
	protected Timer5800 midlet;
	private Command exitCommand;
	private Command helpCommand;
	private Command settingsCommand;
	private Command aboutCommand;
	private Command quitCommand;
	private Font font;

	private int screenWidth, screenHeight;
	private boolean splash =true;

	protected boolean needsLayout =true;
	private boolean counterChanged =false, running =false;
	private boolean alarming =false, userTouched =false;

	/**
	 * The first index is the size level, 0 small and 1 large; entries 0 to 9 are digit images and
	 * entry 10 is the separator drawn between minutes and seconds.
	 */
	private Image digitImage[][] = new Image[2][11];
	/**
	 * Touch regions in hit-test order; only the first spriteCount entries are set, and
	 * handleCommand acts on indexes 0 to 3, 5, 7 and 8.
	 */
	private RegionTable sprite[] = new RegionTable[20];

	private int spriteCount =0;

	private int[] digitSpace = new int[2];
	private int centerX, x1, x2, memoryRight, xButton, yButtonTop,
				yControlsTop;
	private final static int NUMBER_TOP =30;
	private int pressedSprite =-1;	
	private int lastX, lastY;

	private RecordStore recordStore;

	/**
	 * Slot 0 is the live counter shown in large digits; slots 1 to 7 are the stored times listed
	 * beneath it, with slot 1 first.
	 */
	private int[] minutes = new int[8], seconds = new int[8];

	boolean autoStart =false, autoExit =true, vibrateOnTouch =true,
		flashLights =true, flashBacklight =true, alarmTone =true;
	/**
	 * Three on/off pairs in tens of milliseconds: even entries give a pulse length, odd entries
	 * the pause after it.
	 */
	int[] alarmLength = new int[6];
	//this volume applies only to an alarm tone
	private int toneVolume =20;
	int repeatCount =3;
	/**
	 * Zero leaves the lights alone; values from 1 to 100 are passed to DeviceControl.setLights
	 * when a countdown starts.
	 */
	int lightLevel =0;

	/**
	 * Creates a new PointerCanvas with a reference to the MIDlet.
	 * @param midlet a reference to the owning midlet.
	 */
	public PointerCanvas(Timer5800 midlet) {
		this.midlet = midlet;
	}

	/**
	 * Initializes the PointerCanvas.
	 */
	public final void initialize() {
		System.out.println("PointerCanvas (midlet)");

	    exitCommand = new Command("Exit", Command.EXIT, 1);

	    settingsCommand = new Command("Settings", Command.SCREEN, 2);
	    helpCommand = new Command("Help", Command.SCREEN, 3);
	    aboutCommand = new Command("About", Command.SCREEN, 4);
	    
	    quitCommand = new Command("Exit", Command.SCREEN, 5);

	    addCommand(exitCommand);
	    addCommand(settingsCommand);
	    addCommand(helpCommand);
	    addCommand(aboutCommand);
	    addCommand(quitCommand);

	    setCommandListener(this);

	    // Default stored times and alarm pattern; loadSetup replaces them when a saved record can
	    // be read.
	    minutes[0] = 12;
	    seconds[0] = 3;
	    minutes[1] = 12;
	    seconds[1] = 3;
	    minutes[2] = 10;
	    seconds[2] = 0;
	    minutes[3] = 31;
	    seconds[3] = 0;
	    minutes[4] = 0;
	    seconds[4] = 0;
	    minutes[5] = 0;
	    seconds[5] = 20;
	    alarmLength[0] = 100;
	    alarmLength[1] = 84;
	    alarmLength[2] = 10;
	    alarmLength[3] = 10;
	    alarmLength[4] = 10;
	    alarmLength[5] = 100;

	    screenWidth =getWidth();
	    screenHeight =getHeight();

	    //wide screens use a fixed layout size
	    if (screenWidth > 400) {
		    screenWidth =360;
		    screenHeight =487;
	    }

		// The images must load before initPositions, which measures them to place the touch
		// regions.
		loadImages("/big", 1);
		loadImages("/small", 0);

		initPositions();

		try {
			loadSetup();
			// The counter starts at the most recent stored time, whether it came from the record
			// or from the defaults.
			minutes[0] = minutes[1];
			seconds[0] = seconds[1];
		} catch (Exception ex) {
		}

		// Until this point paint draws the splash text; afterwards it draws the timer screen.
		splash =false;
	}

	/**
	 * Loads the eleven images for one size level from a resource folder; a failed load stops at
	 * that image, leaves the later entries null and leaves digitSpace at 0 for this level.
	 */
	private void loadImages(String dir, int levelIndex) {
		System.out.println("initImages (Path:" +dir+", Size:" +levelIndex+")");
		
		try {
			digitImage[levelIndex][0] = Image.createImage(dir+"/0i.png");
			digitImage[levelIndex][1] = Image.createImage(dir+"/1i.png");
			digitImage[levelIndex][2] = Image.createImage(dir+"/2i.png");
			digitImage[levelIndex][3] = Image.createImage(dir+"/3i.png");
			digitImage[levelIndex][4] = Image.createImage(dir+"/4i.png");
			digitImage[levelIndex][5] = Image.createImage(dir+"/5i.png");
			digitImage[levelIndex][6] = Image.createImage(dir+"/6i.png");
			digitImage[levelIndex][7] = Image.createImage(dir+"/7i.png");
			digitImage[levelIndex][8] = Image.createImage(dir+"/8i.png");
			digitImage[levelIndex][9] = Image.createImage(dir+"/9i.png");
			digitImage[levelIndex][10] = Image.createImage(dir+"/ddi.png");
			// Pixel gap between digit images: 2 for the small level and 5 for the large level.
			if (levelIndex ==0)
				digitSpace[levelIndex] =2;
			else
				digitSpace[levelIndex] =5;
		} catch (Exception ex) {
		}

		System.out.println("initImages =");
	}
	
	private void initPositions()
	{
		System.out.println("initPositions ()");

		int dotWidth = digitImage[1][10].getWidth();
		// Distance from the centre to the middle of the gap between the tens and units digits on
		// either side, so x1 and x2 give each digit its own column; e.g. a 20 px separator, 50 px
		// digits and a 5 px gap give 10+5+50+2 = 67, and with centerX 180 that makes x1 113 and x2
		// 247.
		int dotsLength =dotWidth /2 +digitSpace[1] +digitImage[1][0].getWidth() +digitSpace[1]/2;

		centerX =screenWidth /2;
		x1 =centerX -dotsLength;
		x2 =centerX +dotsLength;

		//right edge of the stored times column
		memoryRight =digitImage[0][0].getWidth() *4 +digitImage[0][10].getWidth() *1 +digitSpace[0] *5;

		xButton =centerX +2;

		// Bottom of the counter band: the large digits start at NUMBER_TOP and get the same margin
		// below them.
		yControlsTop =digitImage[1][0].getHeight() +2 *NUMBER_TOP;

		yButtonTop =screenHeight /2;
		// The buttons sit at mid-screen but no more than 40 px below the counter band; e.g. a
		// height of 487 gives 243, and with yControlsTop 160 that is capped to 200.
		if (yButtonTop -yControlsTop >40) yButtonTop =yControlsTop +40;

		try {
			// Regions 0 to 3 cover the tens and units columns of the minutes and seconds, which
			// matches the steps of 10 and 1 that handleCommand chooses.
			sprite[0] =new RegionTable(0, 0, x1, yControlsTop);
			sprite[0].addLimit(0, -50, 1);
			sprite[0].addLimit(0, 50, 2);

			sprite[1] =new RegionTable(x1, 0, centerX, yControlsTop);
			sprite[1].addLimit(0, -50, 1);
			sprite[1].addLimit(0, 50, 2);

			sprite[2] =new RegionTable(centerX, 0, x2, yControlsTop);
			sprite[2].addLimit(0, -50, 1);
			sprite[2].addLimit(0, 50, 2);

			sprite[3] =new RegionTable(x2, 0, screenWidth, yControlsTop);
			sprite[3].addLimit(0, -50, 1);
			sprite[3].addLimit(0, 50, 2);

			// Region 4 is the band between the counter and the buttons, and region 6 is the gap
			// beside the stored times; handleCommand returns false for both.
			sprite[4] =new RegionTable(0, yControlsTop, screenWidth, yButtonTop);
			sprite[4].addLimit(0, -50, 3);

			// Region 5 is the stored-times column, running from the left edge to memoryRight.
			sprite[5] =new RegionTable(0, yButtonTop, memoryRight, screenHeight);
			sprite[5].addLimit(0, 50, 1);
			sprite[5].addLimit(0, -50, 2);

			sprite[6] =new RegionTable(memoryRight, yButtonTop, xButton, screenHeight);
			sprite[6].addDefault(1, 4);

			// The Start and Stop images are stacked in the right half; Stop begins in state 3, so
			// only Start responds until a countdown starts.
			sprite[7] =new ImageSprite(xButton, yButtonTop, "/Start.png");
			sprite[7].addDefault(1, 4);
			sprite[8] =new ImageSprite(xButton, sprite[7].bottom, "/Stop.png");
			sprite[8].addDefault(1, 4);

			((ImageSprite) sprite[8]).state =3;

			// spriteAt scans only this many entries.
			spriteCount =9;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("initPositions =");
	}

	/**
	 * Splits the bytes into groups of five, packs each group big-endian by shifting 8 bits per
	 * byte and adding the signed byte, then sums the groups; e.g. bytes {1, 2} give (1 << 8) + 2 =
	 * 258. Five bytes fit in 40 bits, so a group never overflows, and bytes of 0x80 and above add
	 * as negative values.
	 */
	private static long checksum(byte[] b) {
	    long result = 0, tmp = 0;

	    for (int i = 0; i < b.length; i++) {
	        if (i % 5 == 0) {
	    	    result +=tmp;
	            tmp =0;
	        }    	        	
    	    tmp <<=8;
	        tmp +=b[i];	    	
	    }
	    result +=tmp;

		return result;		
	}
	
	/**
	 * Perform operations based on users interaction.
	 */
    public final void commandAction(Command c, Displayable d) {
		if (c == settingsCommand) {
			// When the checksum of this text differs from the fixed value, notifyDestroyed is
			// called; the About and Help branches do the same with their own texts.
			if (checksum("(c) 2009 Acmex".getBytes()) != 382097925611L) {
				midlet.notifyDestroyed();
			}
			
			new SetupForm(this);
		}
		if (c == aboutCommand) {
	    	String s ="Timer 5800, version 1.1.02\n"
			+"(c) 2009 Acmex\n"
			+"tm5800@mail.example\n"
			+"This software is free only for personal, non-commericial use.\n"
			+"This software may not be modified in any way.\n"
			+"No warranty of any kind is provided and any use of this software is entirely at your own risk.\n"
			+"This software does not use network and does not directly acces the file system of your mobile phone.";
			
			if (checksum(s.getBytes()) != 30281056600523L) {
				midlet.notifyDestroyed();
			}
	    	
			AlertUtil.showAlert("About", s, Display.getDisplay(midlet));
		}
		if (c == helpCommand) {
			String s="Timer 5800 is a count down timer (egg timer) designed specially for Nokia 5800 with a touchscreen.\n\n"
			+"How to use\n"
			+"Touch and drag large digits up and down and set the timer.\n"
			+"Touch the play button on the screen. This stores the time to memories on the left side of the screen and starts the timer.\n"
			+"Touch the pause button to pause timer and the play button to countine.\n"
			+"After the timer reaches the set time, it will come on.\n"
			+"Touch and drag stored times up and down to use them.\n\n"
			+"Settings\n"
			+"Auto start: after launching Timer 5800 use the last stored time.\n"
			+"Auto exit: exit Timer 5800 after an alarm comes on.\n"
			+"Alarm tone: play a tone together with a vibration. "
			+"To hear a tone a warning sound sould be enabled in the actual profile.";
			
			if (checksum(s.getBytes()) != 56424608865845L) {
				midlet.notifyDestroyed();
			}
		
			AlertUtil.showAlert("Help", s, Display.getDisplay(midlet));
		}
		if (c == quitCommand || c == exitCommand) {
			midlet.notifyDestroyed();
		}
    }

	/**
	 * Draws m:s as four digits around a separator centred on centerX: minute digits are
	 * right-aligned leftward from it and second digits left-aligned rightward, each spaced by
	 * digitSpace. Both values must stay below 100, since their tens index the images; e.g. 7:45
	 * draws 0, 7, separator, 4, 5.
	 */
	private void drawNumber(Graphics g, int m, int s, int centerX, int y, int level) {
		int	w =digitImage[level][0].getWidth(), wDot =digitImage[level][10].getWidth() /2;

		g.drawImage(digitImage[level][10], centerX, y, Graphics.TOP | Graphics.HCENTER);
		int x =centerX -wDot -digitSpace[level];
		g.drawImage(digitImage[level][m %10], x, y, Graphics.TOP | Graphics.RIGHT);
		x -=w +digitSpace[level];
		g.drawImage(digitImage[level][m /10], x, y, Graphics.TOP | Graphics.RIGHT);
		x =centerX +wDot +digitSpace[level];
		g.drawImage(digitImage[level][s /10], x, y, Graphics.TOP | Graphics.LEFT);
		x +=w +digitSpace[level];
		g.drawImage(digitImage[level][s %10], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the first region that contains the point, so earlier regions win where bounds meet,
	 * or -1 when none does.
	 */
	private int spriteAt(int x, int y) {
		for (int i =0; i < spriteCount; i++) {
			if (sprite[i].contains(x, y)) return i;
		}
		return -1;
	}

	/**
	 * Set new counter value and repaint the screen.
	 */
	public final void tick() {
        long now =System.currentTimeMillis();

		// Remaining whole seconds are recomputed from endTime on every call, so late timer runs do
		// not shift the end; an end time already passed clamps to 0.
		int remain =(int)(endTime -now) /1000;
		if (remain < 0) remain =0;

		minutes[0] = remain /60;
		seconds[0] =remain % 60;

		// Only the counter band is repainted, down to the bottom of region 3.
		repaint(0, 0, screenWidth, sprite[3].bottom);

		// The whole alarm runs inside this call and blocks it until the pattern ends or running is
		// cleared.
		if (remain == 0 && running) {
			alarming =true;
			// Any touch that handleCommand accepts during the alarm sets this again and so
			// prevents the automatic exit below.
			userTouched =false;
			try {
				if (flashLights) {
					try {
						DeviceControl.setLights(0, 100);
					} catch (java.lang.NoClassDefFoundError ex) {
					}
					repaint(0, 0, screenWidth, sprite[3].bottom);
					serviceRepaints();
				}

	   				if (flashBacklight) {
	   					Display.getDisplay(midlet).flashBacklight(30000);	   					
					}
	   				// With the defaults, the pulses are 1000, 100 and 100 ms long, and each waits
	   				// its own length plus its pause, 1840, 200 and 1100 ms, so one round takes
	   				// 3140 ms and three rounds take about 9.4 s.
	   				for (int i =1; i < repeatCount +1; i++) {
	   					for (int j =0; j < 3; j++) {
							// A stop during the alarm clears running through stopTimer, so the
							// loop returns here without calling stopTimer again and without
							// exiting.
							if (!running) return;
	   						Display.getDisplay(midlet).vibrate(alarmLength[j *2] *10);
	   						try {
		   						if (alarmTone)
		   							Manager.playTone(60, alarmLength[j *2] *10, toneVolume);   							
	   						} catch (MediaException ex) {
	   						}
	   						Thread.sleep((alarmLength[j *2] +alarmLength[j *2 +1]) *10);
	   					}
	   				}
				stopTimer();

				// The MIDlet closes itself only if no touch was handled while the alarm played.
				if (autoExit && !userTouched) {
					midlet.notifyDestroyed();
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	protected final void startTimer() {
		System.out.println("startTimer ()");
		// A zero counter never starts.
		if (minutes[0] ==0 && seconds[0] ==0) {
			System.out.println("= nulov\u00fd \u010das");
			return;
		}
		((ImageSprite) sprite[7]).state =3;
		((ImageSprite) sprite[8]).state =2;

		// An edited counter that differs from slot 1 is pushed into memory: the rotation moves
		// slot 7 to slot 1 and the counter overwrites it, so the oldest time is lost; a zero slot
		// 1 is overwritten in place.
		if (counterChanged && (minutes[1] != minutes[0] || seconds[1] !=seconds[0])) {
			counterChanged =false;
			if (minutes[1] != 0 || seconds[1] !=0)
				shiftMemory(false);
			minutes[1] = minutes[0];
			seconds[1] = seconds[0];
		}
		// Writes memory and settings over record 1 on every start.
		saveSetup(false);

		startTime =System.currentTimeMillis();
		// E.g. 2:30 puts endTime 150000 ms after startTime.
		endTime =startTime+minutes[0]*60000+seconds[0]*1000;
		tickTask =new RefreshTask(this);
		if (lightLevel > 0 && lightLevel <=100) {
			try {
				DeviceControl.setLights(0, lightLevel);
			} catch (java.lang.NoClassDefFoundError ex) {
			}
		}
		timer =new Timer();

		// The first run happens at once, then every 200 ms; each start builds a new Timer because
		// a cancelled Timer cannot schedule again.
		timer.schedule(tickTask, 0, 200);
		running =true;
		System.out.println("startTimer =");
	}

	private void stopTimer() {
		((ImageSprite) sprite[7]).state =2;
		((ImageSprite) sprite[8]).state =3;
		running =false;
		timer.cancel();
		// After an alarm, this stops the backlight flash and vibration and plays a silent 1 ms
		// tone to replace the alarm tone.
		if (alarming) {
			alarming =false;
			if (flashBacklight)
				Display.getDisplay(midlet).flashBacklight(0);
			if (alarmTone)
				try {
					Manager.playTone(60, 1, 0);
				} catch (MediaException ex) {
				}
			Display.getDisplay(midlet).vibrate(0);
		}
	}

	public final void paint(Graphics g) {
		if (font ==null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}

		if (splash) {
			screenWidth =getWidth();
			screenHeight =getHeight();
			
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(font);

			g.setColor(255, 255, 255);
		    g.drawString("(c) 2009 Acmex", screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
		    g.drawString("Timer 5800", screenWidth /2, screenHeight /2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);

			// This clears the flag that sizeChanged sets; the layout fields stay as initPositions
			// computed them.
			needsLayout =false;

			drawNumber(g, minutes[0], seconds[0], screenWidth /2, NUMBER_TOP, 1);

			int index =0;
			// Slots 1 to 7 are drawn top to bottom from yButtonTop, one small digit height plus
			// digitSpace[0] apart, centred in the memory column.
			for (int i =1; i < 8; i++) {
				drawNumber(g, minutes[i], seconds[i], memoryRight/2, yButtonTop +index *(digitImage[0][0].getHeight() +digitSpace[0]), 0);
				index +=1;
			}

			((ImageSprite) sprite[7]).drawSprite(g);
			((ImageSprite) sprite[8]).drawSprite(g);
		}
	}

	protected final void pointerDragged(int x, int y) {
		int prevSprite =pressedSprite;
		pressedSprite = spriteAt(x, y);
		// The drag reference resets whenever the pointer enters another region, which also keeps
		// sprite from being indexed with -1; within one region the offset goes to find as event
		// kind 2. The reference advances only when a command is accepted, so small moves add up
		// until they produce one.
		if (prevSprite == -1 || prevSprite != pressedSprite) {
			lastX =x;
			lastY =y;
		}
		else if (handleCommand(pressedSprite, sprite[pressedSprite].find(2, x -lastX, y -lastY))) {
			lastX =x;
			lastY =y;
		}
	}

	/**
	 * A press sends event kind 1 to the region under the pointer and always records the point as
	 * the drag reference.
	 */
	protected final void pointerPressed(int x, int y) {
		pressedSprite =spriteAt(x, y);
		if (pressedSprite != -1) {
			handleCommand(pressedSprite, sprite[pressedSprite].find(1, 0, 0));
		}

		lastX =x;
		lastY =y;
	}

	protected final void pointerReleased(int x, int y) {
		int lastPress =pressedSprite;

		pressedSprite =spriteAt(x, y);
		// A release sends event kind 3 only when it lands in the region last pressed or dragged
		// over.
		if (lastPress != -1 && lastPress ==pressedSprite) {
			handleCommand(pressedSprite, sprite[pressedSprite].find(3, 0, 0));
		}
		pressedSprite =-1;
	}

	/**
	 * Returns true once a command is applied, after an optional short vibration and a full
	 * repaint; command code 0 means nothing happens.
	 */
	private boolean handleCommand(int id, int com) {
		if (com ==0) return false;
		userTouched =true;
		// Counter columns are locked while running. Regions 0 and 2 step by 10 and regions 1 and 3
		// by 1, and command 2 reverses the step; adding 100 or 60 keeps the operand of %
		// non-negative, e.g. (95+10+100)%100 = 5 minutes and (5-10+60)%60 = 55 seconds.
		if (id <=3) {
			if (running) return false;

			int shift;
			if (id ==0 || id ==2)
				shift =10;
			else
				shift =1;
			if (com ==2)
				shift =-shift;
			System.out.println("doCommand, Counter:"+minutes[0] +":"+seconds[0] +", Shift:" +shift);
			if (id <=1) {
				minutes[0] =(minutes[0]+shift +100) %100;
			}
			else {
				seconds[0] =(seconds[0]+shift +60) %60;
			}
			// Marks the counter as edited, so startTimer stores it in memory.
			counterChanged =true;
			System.out.println("doCommand, Counter:"+minutes[0] +":"+seconds[0] +", New:" +0);
		}
		else if (id ==5) {
			if (running) return false;

			// Command 1 rotates the stored times down and then loads the new slot 1; other
			// commands rotate up only when the counter already shows slot 1, so the first such
			// move just recalls slot 1.
			if (com == 1)
				shiftMemory(false);
			else {
				if (minutes[0] == minutes[1] && seconds[0] == seconds[1]) {
					shiftMemory(true);
				}
			}
			System.out.println("doCommand, 1. in memory to counter");
			minutes[0] = minutes[1];
			seconds[0] = seconds[1];
		}
		else {
			// Only command 4 on Start or Stop toggles the countdown, and not while that button is
			// in state 3; regions 4 and 6 end here.
			if (id !=7 && id !=8 || com !=4) return false;
			if (((ImageSprite)sprite[id]).state == 3) return false;
			if (running)
				stopTimer();
			else
				startTimer();
		}
		if (vibrateOnTouch)
			Display.getDisplay(midlet).vibrate(9);
		repaint();

		return true;
	}

	protected final void keyPressed(int keyCode) {
	}

	protected final void sizeChanged(int w, int h) {
		needsLayout =true;
		repaint();
	}

	/**
	 * Rotates slots 1 to 7 by one position and leaves slot 0 alone; e.g. rotating down turns A to
	 * G into G, A, B, C, D, E, F, and rotating up moves slot 1 to slot 7.
	 */
	private void shiftMemory(boolean up) {
		System.out.println("shiftMemory (Up:" +up +")");
		if (up) {
			int lastMinutes = minutes[1], lastSeconds = seconds[1];
			for (int i =1; i < 7; i++) {
				minutes[i] = minutes[i +1];
				seconds[i] = seconds[i +1];
			}
			minutes[7] = lastMinutes;
			seconds[7] = lastSeconds;
		}
		else {
			int lastMinutes = minutes[7], lastSeconds = seconds[7];
			for (int i =7; i > 1; i--) {
				minutes[i] = minutes[i -1];
				seconds[i] = seconds[i -1];
			}
			minutes[1] = lastMinutes;
			seconds[1] = lastSeconds;
		}
	}

	protected final void showNotify() {
	}

	protected final void hideNotify() {
	}

	/**
	 * Absolute milliseconds set by startTimer; endTime is when the countdown reaches zero.
	 */
	private long startTime, endTime;
	private TimerTask tickTask;
	private Timer timer;

	/**
	 * Reads record 1 in the layout that saveSetup writes; any failure, such as a fresh store with
	 * no record, prints the error and adds the current values as a new record.
	 */
	private void loadSetup() {
		System.out.println("loadSetup ()");
		try {
			if (recordStore == null)
				recordStore = RecordStore.openRecordStore("Timer5800", true);
			int pt =0;
			byte[] data =recordStore.getRecord(1);
			int ver =data[pt++] & 0xff;
			if (ver != 1)
				saveSetup(true);

			//the first element holds the counter, only the stored times are read
			for (int i =1; i < 8; i++) {
				// Bytes are read unsigned, giving values from 0 to 255.
				minutes[i] =data[pt++] & 0xff;
				seconds[i] =data[pt++] & 0xff;
			}

			for (int i =0; i < 6; i++) {
				alarmLength[i] =data[pt++] & 0xff;
			}

			repeatCount =data[pt++] & 0xff;
			lightLevel =data[pt++] & 0xff;

			autoStart =(data[pt++] & 0xff) ==1;
			autoExit =(data[pt++] & 0xff) ==1;
			vibrateOnTouch =(data[pt++] & 0xff) ==1;
			flashLights =(data[pt++] & 0xff) ==1;
			alarmTone =(data[pt++] & 0xff) ==1;
			flashBacklight =(data[pt] & 0xff) ==1;
			

			// Clearing the reference after closing makes the next call reopen the store.
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			saveSetup(true);
		}
		System.out.println("loadSetup =");
	}

	/**
	 * Writes 29 bytes: the version, seven minute and second pairs, six alarm lengths, the repeat
	 * count, the light level and six flags as 1 or 0. With newRec the data is added as a new
	 * record, otherwise record 1 is replaced; casting to byte keeps only the low 8 bits of larger
	 * values.
	 */
	void saveSetup(boolean newRec) {
		System.out.println("saveSetup (New:" +newRec +")");
		int pt =0;
		byte[] data =new byte[30];
		int ver =1; 
		data[pt++] =(byte)ver;
		//the counter at index 0 is not stored
		for (int i =1; i < 8; i++) {
			data[pt++] = (byte)minutes[i];
			data[pt++] = (byte)seconds[i];
		}

		for (int i =0; i < 6; i++) {
			data[pt++] =(byte)alarmLength[i];
		}

		data[pt++] =(byte)repeatCount;
		data[pt++] =(byte)lightLevel;

		data[pt++] =(byte)(autoStart ?1 :0);
		data[pt++] =(byte)(autoExit ?1 :0);
		data[pt++] =(byte)(vibrateOnTouch ?1 :0);
		data[pt++] =(byte)(flashLights ?1 :0);
		data[pt++] =(byte)(alarmTone ?1 :0);
		data[pt++] =(byte)(flashBacklight ?1 :0);
		try {
			if (recordStore == null)
				recordStore = RecordStore.openRecordStore("Timer5800", true);
			if (newRec)
				recordStore.addRecord(data, 0, pt);
			else
				recordStore.setRecord(1, data, 0, pt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("saveSetup =");
	}
}
