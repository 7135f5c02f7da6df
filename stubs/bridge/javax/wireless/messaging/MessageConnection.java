// Stand-in for the J2ME-to-Android bridge's javax.wireless.messaging.MessageConnection (WMA); Connector's "sms://" device stand-in implements it.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
