// Stand-in for the J2ME-to-Android bridge's javax.wireless.messaging.Message (WMA).
package javax.wireless.messaging;

public interface Message {
	void setAddress(String addr);

	String getAddress();
}
