/*
 * Caches client settings in memory and persists each group as its own record in the settings
 * store: key "0" login account, "1" hero potion thresholds, "2" resource version, "3" pet
 * thresholds, "4" connection type. Creating the singleton loads only the connection type; the
 * other groups keep their defaults until their read method runs. Login values are staged in the
 * temp fields through setters, and saveAccount copies them into the saved fields and writes them
 * when they differ.
 */
package tool;

import net.Encoder;

/**
 * 设置数据对象
 */
public class RmsSetting {

	private String KEY = "0";
	
	/**
	 * 区编号
	 */
	private int serverID;
	
	/**
	 * 区名
	 */
	private String areaName = "";
	
	/**
	 * 服名
	 */
	private String serverName = "";
	
	/**
	 * 账号
	 */
	private String account = "";
	
	/**
	 * 密码
	 */
	private String password = "";
	
	/**
	 * 临时
	 */
	private int tempServerID;
	
	/**
	 * 临时
	 */
	private String tempAreaName;
	
	/**
	 * 临时
	 */
	private String tempServerName;
	
	/**
	 * 临时
	 */
	private String tempAccount = "";
	
	/**
	 * 临时
	 */
	private String tempPassword = "";
	
	/**
	 * 角色id
	 */
	private int roleID;

	private String KEY1 = "1";
	
	private int heroHpEat = 60;
	
	private int heroMpEat = 60;

	// 宠物相关
	private String KEY3 = "3";
	
	/**
	 * 宠物吃药血量百分比
	 */
	private byte petHpEat = 60;
	
	/**
	 * 宠物吃药蓝量百分比
	 */
	private byte petMpEat = 60;
	
	private int tempRoleID;
	
	private String KEY2 = "2";
	
	// 区分是net 网络还是 wap网络
	private String KEY4 = "4";
	
	/**
	 * Stays 6 until readVersionResource finds a stored value.
	 */
	public short versionResource = 6;

	private static RmsSetting instance;
	
	private byte rmsID = RmsController.ID_SETTING;

	public static final byte CONNECT_TYPE_NET = 0;
	public static final byte CONNECT_TYPE_WAP = 1;
	/**
	 * Replaced in the constructor by the stored byte when a key "4" record exists.
	 */
	private byte wapNet = CONNECT_TYPE_NET; 
	
	
	/**
	 * A missing record keeps CONNECT_TYPE_NET; a RuntimeException while decoding is printed and
	 * also leaves the default.
	 */
	private RmsSetting() {
		try {

			RmsData rmsData = RmsController.get(rmsID, KEY4);
			if (rmsData != null) {
				// 基本数据
				StreamIO io = new StreamIO();

				byte[] data = rmsData.getData();
				io.setBody(data);

				decodeThree(io.decodeByte());
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// net 网络/ wap网络
	private void decodeThree(byte source){
		this.wapNet = source;
	}
	
	
	public static RmsSetting getInstance() {
		if (instance == null) {
			instance = new RmsSetting();
		}

		return instance;
	}

	/**
	 * 读取角色吃药配置
	 */
	public void readHeroEat() {
		try {
			RmsData rmsData = RmsController.get(rmsID, KEY1);
			if (rmsData != null) {

				StreamIO io = new StreamIO();

				byte[] data = rmsData.getData();
				io.setBody(data);

				// Two ints, in the order saveHeroEat writes them.
				this.heroHpEat = io.decodeInt();
				this.heroMpEat = io.decodeInt();

			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取宠物吃药配置
	 */
	public void readPetEat() {
		try {
			RmsData rmsData = RmsController.get(rmsID, KEY3);
			if (rmsData != null) {

				StreamIO io = new StreamIO();

				byte[] data = rmsData.getData();
				io.setBody(data);

				// Two bytes, in the order savePetEat writes them.
				this.petHpEat = io.decodeByte();
				this.petMpEat = io.decodeByte();

			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Resets to "no saved account" values (IDs -1, empty strings) before reading, so a missing
	 * record keeps those values. Fields are decoded in the order saveAccount writes them: int,
	 * four strings, int. Copying roleID into tempRoleID afterwards means saveAccount sees no role
	 * change unless setTempRoleID is called.
	 */
	public void readAccount() {
		this.serverID = -1;
		this.areaName = "";
		this.serverName = "";
		this.account = "";
		this.password = "";
		this.roleID = -1;
		
		try {
			RmsData rmsData = RmsController.get(rmsID, KEY);
			if (rmsData != null) {

				StreamIO io = new StreamIO();

				byte[] data = rmsData.getData();
				io.setBody(data);

				this.serverID = io.decodeInt();
				this.areaName = io.decodeString();
				this.serverName = io.decodeString();
				this.account = io.decodeString();
				this.password = io.decodeString();
				this.roleID = io.decodeInt();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		tempRoleID = roleID;
	}

	/**
	 * Compares the saved login with the staged one set through setTempAccount and setTempPassword.
	 */
	public boolean isSameAccount() {
		return account.equals(tempAccount) && password.equals(tempPassword);
	}
	
	public boolean isSameServer() {
		return serverID==tempServerID;
	}
	
	/**
	 * 保存上次登陆账号和密码
	 */
	public void saveAccount() {

		// Only the server ID, account, password and role ID decide whether a write happens; the
		// area and server names are copied along with them.
		if (serverID != tempServerID || !account.equals(tempAccount) 
				|| !password.equals(tempPassword) || roleID!=tempRoleID) {

			this.serverID = tempServerID;
			this.areaName = tempAreaName;
			this.serverName = tempServerName;
			this.account = tempAccount;
			this.password = tempPassword;
			this.roleID = tempRoleID;

			RmsData rmsData = new RmsData(rmsID);
			rmsData.setKey(this.KEY);

			StreamIO io = new StreamIO();
			io.setBody(new byte[100]);
			
			// Field order here must match the decode order in readAccount.
			io.enter(serverID);
			io.enter(Encoder.getBytes(areaName));
			io.enter(Encoder.getBytes(serverName));
			io.enter(Encoder.getBytes(account));
			io.enter(Encoder.getBytes(password));
			io.enter(roleID);

			byte[] data = io.getTrimBody();
			rmsData.setData(data);
			
			RmsController.add(rmsID, rmsData);
		}
	}

	public void readVersionResource() {
		try {
			RmsData rmsData = RmsController.get(rmsID, KEY2);
			if (rmsData != null) {

				StreamIO io = new StreamIO();

				byte[] data = rmsData.getData();
				io.setBody(data);

				versionResource = io.decodeShort();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores versionResource as a short under key "2", read back by readVersionResource.
	 */
	public void saveVersionResource() {

		RmsData rmsData = new RmsData(rmsID);
		rmsData.setKey(this.KEY2);

		StreamIO io = new StreamIO();
		io.setBody(new byte[40]);
		
		io.enter(versionResource);

		byte[] data = io.getTrimBody();
		rmsData.setData(data);
		
		RmsController.add(rmsID, rmsData);
	}
	
	public void saveHeroEat() {

		RmsData rmsData = new RmsData(this.rmsID);
		rmsData.setKey(this.KEY1);

		StreamIO io = new StreamIO();
		io.setBody(new byte[8]);
		
		io.enter(this.heroHpEat);
		io.enter(this.heroMpEat);
		
		byte[] data = io.getTrimBody();
		rmsData.setData(data);
	
		RmsController.add(this.rmsID, rmsData);
	}
	
	/**
	 * 保存宠物吃药配置
	 */
	public void savePetEat() {
		RmsData rmsData = new RmsData(rmsID);
		rmsData.setKey(this.KEY3);
		StreamIO io = new StreamIO();
		io.setBody(new byte[2]);
		io.enter(petHpEat);
		io.enter(petMpEat);
		byte[] data = io.getTrimBody();
		rmsData.setData(data);
		RmsController.add(rmsID, rmsData);
	}
	
	
	public short getVersionResource() {
		return versionResource;
	}

	public byte getWapNet() {
		return wapNet;
	}
	
	/**
	 * NET becomes WAP and any other value becomes NET; the change stays in memory until
	 * saveWapNet.
	 */
	public void wrapWapNet() {
		this.wapNet = (wapNet==CONNECT_TYPE_NET)?CONNECT_TYPE_WAP:CONNECT_TYPE_NET;
	}
	
	public void setWapNet(byte wapNet, boolean auto) {
	}
	
	public void setWapNet(byte wapNet) {
		this.wapNet = wapNet;
	}
	
	/**
	 * Writes the single connection-type byte under key "4", which the constructor reads back on
	 * the next start.
	 */
	public void saveWapNet() {

		RmsData rmsData = new RmsData(this.rmsID);
		rmsData.setKey(this.KEY4);

		StreamIO io = new StreamIO();
		io.setBody(new byte[4]);
			
		io.enter(this.wapNet);
		byte[] data = io.getTrimBody();
		rmsData.setData(data);

		RmsController.add(this.rmsID, rmsData);
	}
	
	public void setVersionResource(short versionResource) {
		this.versionResource = versionResource;
	}
	
	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public int getHeroHpEat() {
		return heroHpEat;
	}

	public void setHeroHpEat(int hpEat) {
		heroHpEat = hpEat;
	}

	public int getHeroMpEat() {
		return heroMpEat;
	}

	public void setHeroMpEat(int mpEat) {
		heroMpEat = mpEat;
	}

	public int getRoleID() {
		return roleID;
	}
	
	public void setTempRoleID(int tempRoleID) {
		this.tempRoleID = tempRoleID;
	}

	public int getServerID() {
		return serverID;
	}
	
	public void setTempAccount(String tempAccount) {
		this.tempAccount = tempAccount;
	}
	
	public String getTempAccount() {
		return tempAccount;
	}

	public String getTempPassword() {
		return tempPassword;
	}

	public void setTempPassword(String tempPassword) {
		this.tempPassword = tempPassword;
	}

	public void setTempServerID(int tempServerID) {
		this.tempServerID = tempServerID;
	}
	
	public String getAreaName() {
		return areaName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setTempAreaName(String tempAreaName) {
		this.tempAreaName = tempAreaName;
	}

	public void setTempServerName(String tempServerName) {
		this.tempServerName = tempServerName;
	}

	public byte getPetHpEat() {
		return petHpEat;
	}

	public void setPetHpEat(byte petHpEat) {
		this.petHpEat = petHpEat;
	}

	public byte getPetMpEat() {
		return petMpEat;
	}

	public void setPetMpEat(byte petMpEat) {
		this.petMpEat = petMpEat;
	}
	
}
