// Stand-in for the J2ME-to-Android bridge's javax.microedition.rms.RecordComparator.
package javax.microedition.rms;

public interface RecordComparator {
	int EQUIVALENT = 0;
	int FOLLOWS = 1;
	int PRECEDES = -1;

	int compare(byte[] rec1, byte[] rec2);
}
