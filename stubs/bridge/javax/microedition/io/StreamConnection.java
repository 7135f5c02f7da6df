// Stand-in for the J2ME-to-Android bridge's javax.microedition.io.StreamConnection.
package javax.microedition.io;

public interface StreamConnection extends InputConnection, OutputConnection {
}
