// Stand-in for the J2ME-to-Android bridge's javax.microedition.rms.RecordFilter.
package javax.microedition.rms;

public interface RecordFilter {
	boolean matches(byte[] candidate);
}
