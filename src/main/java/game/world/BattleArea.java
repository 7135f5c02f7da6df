package game.world;

/**
 * 战斗区域
 * 战斗区域主要由5个块组成， 攻击矩形，攻击点，被攻击矩形，被攻击点，人物高度。
 * 攻击矩形 用于创建游戏中攻击方的范围。
 * 攻击点 一个 用于一个角色创建攻击矩形时的 x 轴坐标。以判定为中心时为x 的开始的坐标
 * 被攻击点 一个 用于一个角色创建被攻击矩形时的 x 轴坐标，以判定为中心时为x 的开始的坐标
 * 被攻击矩形 用于创建游戏中被攻击方的范围。判定碰撞时 和  攻击矩形做碰撞 便可判定此角色是否被攻击到
 * 朝左时 x 轴位置按角色中心镜像换算
 * 
 */
public class BattleArea {	
	private short attackH;			//攻击矩形 高度
	private short attackW;			//攻击矩形 宽度
	private short attackX;			//攻击矩形 x 轴  相对角色中心
	private short attackY;			//攻击矩形 y 轴  相对角色中心
	private short attackedH;		//被攻击矩形 高度
	private short attackedW;		//被攻击矩形 宽度
	private short attackedX;		//被攻击矩形 x 轴  相对角色中心
	private short attackedY;		//被攻击矩形 y 轴  相对角色中心
	private short roleH;			//人物本身的高度
	
	/**
	 * 获取攻击矩形某个方向上相对应角色的位置
	 * @param dictFace
	 * @return
	 */
	public short[] getAttackRectangle(byte dictFace){
		// Order is x, y, width, height; x depends on facing, the rest do not. A new array is built
		// on every call.
		short[] rect = { getAttackX(dictFace), getAttackY(), getAttackW(),
				getAttackH() };
		return rect;
	}

	/**
	 * 获取被攻击矩形某个方向上相对应角色的位置
	 * 
	 * @param dictFace
	 * @return
	 */
	public short[] getAttackedRectangle(byte dictFace) {
		// Same x, y, width, height layout as the attack rectangle, so both arrays can be tested
		// for overlap field by field.
		short[] rect = { getAttackedX(dictFace), getAttackedY(),
				getAttackedW(), getAttackedH() };
		return rect;
	}

	/**
	 * 返回攻击矩形的高
	 * 
	 * @return
	 */
	public short getAttackH() {
		return attackH;
	}

	/**
	 * 设置攻击矩形高
	 * 
	 * @param attackH
	 *            the attackH to set
	 */
	public void setAttackH(short attackH) {
		this.attackH = attackH;
	}

	/**
	 * 返回攻击矩形宽度
	 * 
	 * @return
	 */
	public short getAttackW() {
		return attackW;
	}

	/**
	 * 设置攻击矩形宽
	 * 
	 * @param attackW
	 *            the attackW to set
	 */
	public void setAttackW(short attackW) {
		this.attackW = attackW;
	}

	/**
	 * 根据朝向获得攻击矩形x轴位置
	 * 
	 * @param direction
	 *            0代表朝右,1代表朝左
	 * @return
	 */
	public short getAttackX(int direction) {
		// Facing left mirrors the rectangle around the role centre: the left edge becomes
		// -(attackX + attackW). Example: attackX 10, attackW 30 gives x -40, so the box spans
		// -40..-10 instead of 10..40.
		return direction == 0 ? attackX : (short) (-attackX - attackW);
	}

	/**
	 * 设置攻击矩形x轴位置
	 * 
	 * @param attackX
	 *            the attackX to set
	 */
	public void setAttackX(short attackX) {
		// Store the facing-right offset; the left-facing value is derived on read, so never store
		// a mirrored value here.
		this.attackX = attackX;
	}

	/**
	 * 返回攻击矩形的y轴点
	 * 
	 * @return
	 */
	public short getAttackY() {
		return attackY;
	}

	/**
	 * 设置攻击矩形y轴点
	 * 
	 * @param attackY
	 *            the attackY to set
	 */
	public void setAttackY(short attackY) {
		this.attackY = attackY;
	}

	/**
	 * 获取未按朝向换算的攻击矩形x轴位置
	 * 
	 * @return
	 */
	public short getInitAttackX() {
		// Raw stored x, always the facing-right value, ignoring direction.
		return attackX;
	}

	/**
	 * 返回被攻击矩形的高
	 * 
	 * @return
	 */
	public short getAttackedH() {
		return attackedH;
	}

	/**
	 * 设置被攻击矩形的高
	 * 
	 * @param attackedH
	 *            the attackedH to set
	 */
	public void setAttackedH(short attackedH) {
		this.attackedH = attackedH;
	}

	/**
	 * 返回被攻击矩形的宽
	 * 
	 * @return
	 */
	public short getAttackedW() {
		return attackedW;
	}

	/**
	 * 设置被攻击矩形的宽
	 * 
	 * @param attackedW
	 *            the attackedW to set
	 */
	public void setAttackedW(short attackedW) {
		this.attackedW = attackedW;
	}

	/**
	 * 根据朝向返回被攻击矩形x轴点
	 * 
	 * @param direction
	 *            0代表朝右,1代表朝左
	 * @return
	 */
	public short getAttackedX(int direction) {
		// Same mirroring as the attack box, using attackedW: attackedX 5, attackedW 20 facing left
		// gives -25, spanning -25..-5. Any value other than 0 counts as facing left.
		return direction == 0 ? attackedX : (short) (-attackedX - attackedW);
	}

	/**
	 * 设置被攻击矩形x轴点
	 * 
	 * @param attackedX
	 *            the attackedX to set
	 */
	public void setAttackedX(short attackedX) {
		this.attackedX = attackedX;
	}

	/**
	 * 返回被攻击矩形y轴点
	 * 
	 * @return
	 */
	public short getAttackedY() {
		return attackedY;
	}

	/**
	 * 设置被攻击矩形y轴点
	 * 
	 * @param attackedY
	 *            the attackedY to set
	 */
	public void setAttackedY(short attackedY) {
		this.attackedY = attackedY;
	}

	/**
	 * 返回人物高度
	 * 
	 * @return
	 */
	public short getRoleH() {
		return roleH;
	}

	/**
	 * 设置人物高度
	 * 
	 * @param roleH
	 *            the roleH to set
	 */
	public void setRoleH(short roleH) {
		this.roleH = roleH;
	}

}
