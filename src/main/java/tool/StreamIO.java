package tool;

import net.Encoder;

/**
 * A byte buffer with one pointer for writing (enter) and reading (decode). Numbers are
 * little-endian and a string is a 2-byte little-endian length followed by its UTF-8 bytes; the
 * byte order and string form themselves live in net.Encoder, so RMS records and packet bodies share
 * them.
 * <p>
 * setBody installs a buffer and moves the pointer to 0. enter writes at the pointer; when the
 * buffer is too small it grows to exactly the bytes written so far, so a body never grown keeps
 * its preset length and a grown body ends at its last written byte.
 */
public class StreamIO {

	protected byte[] body;
	protected int pointer;

	public StreamIO() {
		init();
	}

	/**
	 * Empties the buffer and moves the pointer to 0.
	 */
	public void init() {
		body = new byte[0];
		pointer = 0;
	}

	public void setBody(byte[] b) {
		body = b;
		pointer = 0;
	}

	public byte[] getBody() {
		return body;
	}

	public int getPointer() {
		return pointer;
	}

	public void skip(int n) {
		pointer += n;
	}

	/**
	 * A copy of the bytes from 0 up to the pointer.
	 */
	public byte[] getTrimBody() {
		// The pointer must not exceed the body length, which can happen after a skip past the end.
		byte[] b = new byte[pointer];
		System.arraycopy(body, 0, b, 0, pointer);
		return b;
	}

	// Makes room for n more bytes at the pointer.
	private void ensure(int n) {
		// Growth is to exactly pointer + n and never beyond, so the body length equals the
		// furthest byte written. Every growing write copies the whole buffer.
		if (pointer + n > body.length) {
			byte[] b = new byte[pointer + n];
			// This copies body.length rather than pointer because skip may have moved the pointer
			// past the end. The gap stays zero.
			System.arraycopy(body, 0, b, 0, body.length);
			body = b;
		}
	}

	public void enter(byte v) {
		ensure(1);
		body[pointer++] = v;
	}

	public void enter(short v) {
		ensure(2);
		Encoder.writeShort(v, pointer, body);
		pointer += 2;
	}

	public void enter(int v) {
		ensure(4);
		Encoder.writeInt(v, pointer, body);
		pointer += 4;
	}

	/**
	 * Copies the bytes as they are, without a length.
	 */
	public void enter(byte[] raw) {
		ensure(raw.length);
		System.arraycopy(raw, 0, body, pointer, raw.length);
		pointer += raw.length;
	}

	/**
	 * Writes s as Encoder.getBytes gives it: length, then the text.
	 */
	public void enter(String s) {
		enter(Encoder.getBytes(s));
	}

	public byte decodeByte() {
		// Reads do not check bounds. Reading past the end of the body throws
		// ArrayIndexOutOfBoundsException.
		return body[pointer++];
	}

	public short decodeShort() {
		short v = Encoder.readShort(pointer, body);
		pointer += 2;
		return v;
	}

	public int decodeInt() {
		int v = Encoder.readInt(pointer, body);
		pointer += 4;
		return v;
	}

	/**
	 * Reads a string written by enter(String) or Encoder.getBytes.
	 */
	public String decodeString() {
		String s = Encoder.readString(pointer, body);
		// The length is masked as unsigned, so a prefix of 0x8000 advances 2 + 32768 bytes instead
		// of moving backwards.
		pointer += 2 + (Encoder.readShort(pointer, body) & 0xffff);
		return s;
	}

	public byte[] decodeBytes(int n) {
		byte[] b = new byte[n];
		System.arraycopy(body, pointer, b, 0, n);
		pointer += n;
		return b;
	}

	public short[] decodeShorts(int n) {
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = decodeShort();
		}
		return a;
	}

	public int[] decodeInts(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = decodeInt();
		}
		return a;
	}

	public String[] decodeStrings(int n) {
		String[] a = new String[n];
		for (int i = 0; i < n; i++) {
			a[i] = decodeString();
		}
		return a;
	}
}
