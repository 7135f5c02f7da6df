/*
 * A single shared Form that carries OK and Cancel commands. The listener that setUser installs
 * receives both, and it can tell them apart by comparing against getCOK and getCCancel.
 */
package tool;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

public class HighScreen extends Form {

	private static HighScreen instance;
	private Command cOK = new Command( "确定", Command.STOP, 0 );
	private Command cCancel = new Command( "取消", Command.BACK, 0 );
	private CommandListener user;
	
	public HighScreen(String title) {
		super(title);
		addCommand( cOK );
		addCommand( cCancel );
	}

	public static HighScreen getInstance(){
		if( instance == null ){
			instance = new HighScreen("");
		}
		return instance;
	}
	
	public void setUser(CommandListener user) {
		this.user = user;
		// Replaces any earlier listener.
		setCommandListener(this.user);
	}
	
	public Command getCCancel()
	{
		return cCancel;
	}
	
	public Command getCOK()
	{
		return cOK;
	}
}
