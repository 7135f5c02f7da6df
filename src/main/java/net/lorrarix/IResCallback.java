package net.lorrarix;

/**
 * Receiver of a resource download (reply 0xFF03 to ResHandler.reqDownloadFiles).
 */
public interface IResCallback {

	/**
	 * File name endings: [0] images, [1] binary data such as the three animation files, [2] map
	 * layers (data.map.MapDesc appends it to each layer id).
	 */
	String[] FILE_SUFFIX = { ".png", ".bin", ".bin" };

	/**
	 * The three files of an animation, in the order they are packed and read: modules, acts,
	 * frames. An animation "x" is downloaded as x_mod.bin, x_act.bin and x_frame.bin.
	 */
	String[] ANIMI_FILE_SUFFIX = { "mod", "act", "frame" };

	/**
	 * Called with the decoded reply, or with null by callers that found the data locally.
	 */
	void downloadCallback(ResInfo info);
}
