// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.AlertType: the alert kinds the project names.
package javax.microedition.lcdui;

public class AlertType {

	public static final AlertType WARNING = new AlertType();
	public static final AlertType ALARM = new AlertType();

	protected AlertType() {
	}
}
