package net.lorrarix;

import net.Packet;

/**
 * The files of a download reply (0xFF03), in the order they were requested. Body: byte file
 * count, then per file an int size and that many bytes. A size of 0 or less means the server has
 * no such file; its content is then an empty array.
 */
public class ResInfo {

	private int filesNum;
	private int[] filesSize;
	private byte[][] fileContent;

	private ResInfo() {
	}

	public static ResInfo read(Packet in) {
		ResInfo info = new ResInfo();
		// Masked so that the count reads as 0..255 rather than a negative byte.
		info.filesNum = in.decodeByte() & 0xff;
		info.filesSize = new int[info.filesNum];
		info.fileContent = new byte[info.filesNum][];
		for (int i = 0; i < info.filesNum; i++) {
			int size = in.decodeInt();
			info.filesSize[i] = size;
			// The length is clamped so the read position lands on the next file's size. filesSize
			// still keeps the raw value, which may be 0 or negative.
			info.fileContent[i] = in.decodeBytes(size > 0 ? size : 0);
		}
		return info;
	}

	public int getFilesNum() {
		return filesNum;
	}

	public int[] getFilesSize() {
		return filesSize;
	}

	public byte[][] getFileContent() {
		return fileContent;
	}
}
