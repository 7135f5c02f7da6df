/*
 * Keeps one eagerly created shared instance and static platform flags. It builds a platform
 * description from Android build data and loads classpath resources under the assets folder.
 */
package adapter;

import android.os.Build;

import java.io.InputStream;

public class Adapters {
	private static Adapters instance = new Adapters();
	
	//当前平台
	public static final byte ADAPTER_N81 = 0;
	public static final byte ADAPTER_N73 = ADAPTER_N81 + 1;
	public static final byte ADAPTER_N97 = ADAPTER_N73 + 1;
	public static final byte ADAPTER_E62 = ADAPTER_N97 + 1;
	public static final byte ADAPTER_E6 = ADAPTER_E62 + 1;
	/**
	 * The chained increments make this 3, the value of ADAPTER_E62.
	 */
	public static final byte CURRENT_ADAPTER = ADAPTER_E62;
	
	//是否为山寨机
	public static boolean isN5300 = false; //是否山寨机，false为非山寨机
	public static boolean isIP4 = true;

	public static Adapters getInstance() {
		return instance;
	}
	
	public String getPlatform(){
		StringBuffer sb = new StringBuffer();
		sb.append("android");
		sb.append(",");
		sb.append(Build.MODEL);
		sb.append(",");
		sb.append(Build.VERSION.SDK_INT);
		return sb.toString();
	}
	
	public InputStream getResourceAsStream(String res) {
		// The leading slash starts the lookup at the classpath root, so res should begin with a
		// slash: "/x.png" becomes "/assets/x.png".
		return this.getClass().getResourceAsStream("/assets" + res);
	}
}
