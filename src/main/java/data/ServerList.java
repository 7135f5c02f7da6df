/*
 * Decodes the server list from a packet: an area count byte, then for each area a name string, a
 * server count byte and that many servers (int id, string name, state byte). It also maps state
 * codes to labels and display colours.
 */
package data;

import net.Packet;

public class ServerList {
	public byte areaCount;
	public String[] areaName;
	public byte[] serverCount;
	public Server[][] servers;
	
	public class Server {
		public int serverID;
		public String serverName;
		public byte state;
		
		public Server(Packet in) {
			this.serverID = in.decodeInt();
			this.serverName = in.decodeString();
			this.state = in.decodeByte();
		}
	}
	
	public ServerList(Packet in) {
		this.areaCount = in.decodeByte();
		this.areaName = new String[this.areaCount];
		this.serverCount = new byte[this.areaCount];
		this.servers = new Server[this.areaCount][];
		for(int i = 0; i < this.areaCount; ++i) {
			// the area name sent by the server is skipped; a local name is used instead
			in.decodeString();
			// getName returns null for areas beyond the tenth.
			this.areaName[i] = getName(i + 1);
			this.serverCount[i] = in.decodeByte();
			this.servers[i] = new Server[this.serverCount[i]];
			for(int j = 0; j < this.serverCount[i]; ++j)
				this.servers[i][j] = new Server(in);
		}//for i
	}

	public static String getStateDesc(byte state) {
		// Only states -1 to 2 have labels; any other state gives an empty string.
		String statedesc = "";
		if(state == -1)
			statedesc = "维护";
		else if(state == 0)
			statedesc = "良好";
		else if(state == 1)
			statedesc = "拥挤";
		else if(state == 2)
			statedesc = "爆满";
		return statedesc;
	}//getStateDesc
	
	public static int getStateColor(byte state) {
		// Unknown states fall back to this default colour.
		int color = 0xffffffff;
		if(state == -1)
			color = 0x9a9a9a;
		else if(state == 0)
			color = 0x00ff00;
		else if(state == 1)
			color = 0xe8641b;
		else if(state == 2)
			color = 0xff0000;
		return color;
	}//getStateColor
	
	public Server getSever(int serverID) {
		Server svr;
		// Linear search across all areas; returns null when no server has the id.
		for(int i = 0; i < this.areaCount; ++i) {
			for(int j = 0; j < this.serverCount[i]; ++j) {
				svr = this.servers[i][j];
				if(svr.serverID == serverID)
					return svr;
			}//for j
		}//for i 
		return null;
	}//getSever
	
	public int getAreaId(String area) {
		for( int i = 0; i < areaName.length; i ++ ){
			if ( area.equals(areaName[i]))
				return i; 
		}
		// No match also returns 0, the same as the first area; area must not be null.
		return 0;
	}
	public String getName(int i)
	{
		String s = null;
		switch(i)
		{
		case 1:
			s = "一区";
			break;
		case 2:
			s = "二区";
			break;
		case 3:
			s = "三区";
			break;
		case 4:
			s = "四区";
			break;
		case 5:
			s = "五区";
			break;
		case 6:
			s = "六区";
			break;
		case 7:
			s = "七区";
			break;
		case 8:
			s = "八区";
			break;
		case 9:
			s = "九区";
			break;
		case 10:
			s = "十区";
			break;
		}
		return s;
	}

}
