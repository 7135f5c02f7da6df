// Stand-in for the J2ME-to-Android bridge's javax.microedition.rms.RecordEnumeration.
package javax.microedition.rms;

/**
 * Only two of MIDP's methods; there is no nextRecord, reset or destroy here.
 */
public interface RecordEnumeration {
	boolean hasNextElement();

	int nextRecordId() throws InvalidRecordIDException;
}
