// Stand-in for the J2ME-to-Android bridge's javax.wireless.messaging.TextMessage (WMA).
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);

	String getPayloadText();
}
