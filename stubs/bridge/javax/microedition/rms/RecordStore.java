// Stand-in for the J2ME-to-Android bridge's javax.microedition.rms.RecordStore: one file per store in the app's files directory.
package javax.microedition.rms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import j2ab.android.appsg.J2ABMIDletActivity;

/**
 * File layout (big-endian, java.io.Data*): int next record id, int record count, then per record
 * int id, int length, the bytes. The whole file is rewritten after each change.
 */
public class RecordStore {

	/** Open stores by name; opening an open store again returns it and counts the opening. */
	private static final Map<String, RecordStore> OPEN = new HashMap<>();

	private final String name;
	private final File file;
	private final TreeMap<Integer, byte[]> records = new TreeMap<>();
	private int nextId = 1;
	private int openCount;

	private RecordStore(String name, File file) {
		this.name = name;
		this.file = file;
	}

	private static File fileOf(String name) throws RecordStoreException {
		try {
			return new File(J2ABMIDletActivity.DEFAULT_ACTIVITY.getFilesDir(), "rms-" + URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	/**
	 * Unlike MIDP, which throws IllegalArgumentException for a store name shorter than 1 or longer
	 * than 32 characters, this stub accepts any name.
	 */
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		synchronized (OPEN) {
			RecordStore rs = OPEN.get(recordStoreName);
			if (rs == null) {
				File f = fileOf(recordStoreName);
				rs = new RecordStore(recordStoreName, f);
				if (f.exists())
					rs.load();
				else if (createIfNecessary)
					rs.save();
				else
					throw new RecordStoreNotFoundException(recordStoreName);
				OPEN.put(recordStoreName, rs);
			}
			synchronized (rs) {
				rs.openCount++;
			}
			return rs;
		}
	}

	/** The store must be closed as many times as it was opened. */
	public static void deleteRecordStore(String recordStoreName) throws RecordStoreException, RecordStoreNotFoundException {
		synchronized (OPEN) {
			if (OPEN.containsKey(recordStoreName))
				throw new RecordStoreException("record store " + recordStoreName + " is open");
			File f = fileOf(recordStoreName);
			if (!f.exists())
				throw new RecordStoreNotFoundException(recordStoreName);
			if (!f.delete())
				throw new RecordStoreException("cannot delete " + f);
		}
	}

	public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
		synchronized (OPEN) {
			synchronized (this) {
				checkOpen();
				if (--openCount == 0)
					OPEN.remove(name);
			}
		}
	}

	public synchronized int getNumRecords() throws RecordStoreNotOpenException {
		checkOpen();
		return records.size();
	}

	/**
	 * This stub never throws RecordStoreFullException, unlike MIDP, which throws it when storage
	 * runs out; a failed write comes out of save() as RecordStoreException.
	 */
	public synchronized int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		checkOpen();
		int id = nextId++;
		records.put(id, copy(data, offset, numBytes));
		save();
		return id;
	}

	public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
		checkRecord(recordId);
		records.put(recordId, copy(newData, offset, numBytes));
		save();
	}

	/** A copy of the record; null for an empty record. */
	public synchronized byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] r = checkRecord(recordId);
		return r.length == 0 ? null : r.clone();
	}

	public synchronized void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		checkRecord(recordId);
		records.remove(recordId);
		save();
	}

	/** A snapshot of the matching record ids, in id order or the comparator's order. */
	public synchronized RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator,
			boolean keepUpdated) throws RecordStoreNotOpenException {
		checkOpen();
		List<Map.Entry<Integer, byte[]>> list = new ArrayList<>();
		for (Map.Entry<Integer, byte[]> e : records.entrySet())
			if (filter == null || filter.matches(e.getValue().clone()))
				list.add(e);
		if (comparator != null)
			list.sort((a, b) -> comparator.compare(a.getValue().clone(), b.getValue().clone()));
		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = list.get(i).getKey();
		// keepUpdated is ignored, so the ids are fixed when the enumeration is made, whereas MIDP
		// keeps an updated enumeration in step with later additions and deletions.
		return new RecordEnumeration() {
			private int next;

			public boolean hasNextElement() {
				return next < ids.length;
			}

			public int nextRecordId() throws InvalidRecordIDException {
				if (next >= ids.length)
					throw new InvalidRecordIDException("no more records");
				return ids[next++];
			}
		};
	}

	private void checkOpen() throws RecordStoreNotOpenException {
		if (openCount <= 0)
			throw new RecordStoreNotOpenException(name);
	}

	private byte[] checkRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException {
		checkOpen();
		byte[] r = records.get(recordId);
		if (r == null)
			throw new InvalidRecordIDException("record " + recordId + " in " + name);
		return r;
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] r = new byte[numBytes];
		if (numBytes > 0)
			System.arraycopy(data, offset, r, 0, numBytes);
		return r;
	}

	private void load() throws RecordStoreException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			nextId = in.readInt();
			for (int n = in.readInt(); n > 0; n--) {
				int id = in.readInt();
				byte[] r = new byte[in.readInt()];
				in.readFully(r);
				records.put(id, r);
			}
		} catch (IOException e) {
			throw new RecordStoreException("cannot read " + file + ": " + e);
		}
	}

	/** Writes a temporary file, then renames it over the store's file. */
	private void save() throws RecordStoreException {
		File tmp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeInt(nextId);
			out.writeInt(records.size());
			for (Map.Entry<Integer, byte[]> e : records.entrySet()) {
				out.writeInt(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
		} catch (IOException e) {
			throw new RecordStoreException("cannot write " + file + ": " + e);
		}
		if (!tmp.renameTo(file))
			throw new RecordStoreException("cannot write " + file);
	}
}
