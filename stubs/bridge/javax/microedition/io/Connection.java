// Stand-in for the J2ME-to-Android bridge's javax.microedition.io.Connection.
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
	void close() throws IOException;
}
