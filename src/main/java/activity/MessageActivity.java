/*
 * Routes keys and drawing through the inherited flag. Flags 101 and 102 show the main view, 104
 * adds the shared query box, 103 the shared tip, and 100 or 106 the network-waiting overlay.
 * Subclasses supply the main view and key handlers and move the flag between states.
 */
package activity;

import control.KeyResult;
import control.MessageBox;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

/**
 * 按flag分派主界面、页签、询问框和提示框的绘制与按键处理
 *
 */
public abstract class MessageActivity extends Activity {
	
	/*主界面绘制及页签、主界面、询问框的按键处理*/
	protected abstract void paintMain(Graphics g);
	protected abstract void keyPressedMain(int key);
	protected abstract void keyPressedTab(int key);
	protected abstract void keyPressedQuery(int key);
	
	@Override
	public void keyPressed(int key) {
		
        // Keys are ignored under flags 100 and 106.
        if(flag==102) keyPressedTab(key);
        else if (flag==101) keyPressedMain(key);
        else if (flag==104) keyPressedQuery(key);
        else if (flag==103) {
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            // Button 1 on the tip returns to the main view.
            if (kr.button==1) {
                flag = 101;
            }
        }
	}

	@Override
	public void paint(Graphics g) {
	
		//处理网络状态
		if(flag==100) {
            UIUtil.drawNetWaiting(g);
        }
		
        else if(flag==101 || flag==102) {
            paintMain(g);
        }
        else if (flag==104) {
            paintMain(g);
            MessageBox.getQuery().draw(g);
        }
        else if (flag == 106) {
        	paintMain(g);
        	UIUtil.drawNetWaiting(g);
        }
        else if (flag==103) {
            paintMain(g);
            MessageBox.getTip().draw(g);
        }

	}
}
