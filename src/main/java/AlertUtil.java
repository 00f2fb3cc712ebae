/*
 * Shows a titled text alert on the given display that stays up until the user dismisses it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class AlertUtil {
	
	public static void showAlert(String title, String text, Display d) {
	    Alert a = new Alert(title);
	    a.setTimeout (Alert.FOREVER);
	    a.setString(text);
	    d.setCurrent(a);
	} 
}
