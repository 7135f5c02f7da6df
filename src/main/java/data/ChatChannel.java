/*
 * Defines the chat channel ids and maps each id to its display label.
 */
package data;

/**
 * 聊天频道类型
 */
public class ChatChannel {
	public static final byte BBS = 0;// 广播频道
	public static final byte WORLD = 1;//世界频道
	public static final byte COUNTRY = 2;//国家频道
	public static final byte PRIVATE = 3;//私聊频道
	public static final byte TEAM = 4;//团队频道
	public static final byte FACTION = 5; //公会频道
	
	/**
	 * Lists every channel except the broadcast one, in a fixed order; CHANNELS_ID1 additionally
	 * leaves out private chat.
	 */
	public static final byte[] CHANNELS_ID = new byte[] {WORLD,COUNTRY,PRIVATE,TEAM,FACTION};
	public static final byte[] CHANNELS_ID1 = new byte[] {WORLD,COUNTRY,TEAM,FACTION}; //除私有频道
	
	public static String getName(byte channelName){ //获得频道名字
		String name;
		switch (channelName) {
		case ChatChannel.WORLD:
			name = "世界";
			break;
		case ChatChannel.COUNTRY:
			name = "阵营";
			break;
		case ChatChannel.PRIVATE:
			name = "密语";
			break;
		case ChatChannel.TEAM:
			name = "队伍";
			break;
		case ChatChannel.FACTION:
			name = "公会";
			break;
		case ChatChannel.BBS:
			name = "公告";
			break;
		// Unknown ids give null, so callers must check the result before using the label.
		default:
			name = null;
			break;
		}
		return name;
	}
	
}
