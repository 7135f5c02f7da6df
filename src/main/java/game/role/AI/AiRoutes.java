/*
 * Stores a route of grid cells (column and row in 16-pixel cells) for one Role, builds it from
 * L-shaped straight-line checks against the map's blocked cells, and steers the role along it each
 * frame. checkAutoRoute clears the route and fills it. doing calls reviseRoute, which snaps
 * waypoint 0 to the role's current cell, may retarget the last waypoint to the attack target,
 * drops a reached waypoint and sets the role's command from the direction to waypoint 1. roleMove
 * then applies one pixel step for that command. The vx/vy arrays and vsize are the state shared by
 * all of these.
 */
package game.role.AI;

import data.map.MapDesc;
import data.map.MapLayout;

import game.RoleContainer;
import game.role.Role;
import game.role.RoleHero;
import game.role.SpriteRole;

import tool.Util;

/**自定义路线管理器 */
public class AiRoutes {
	
	/**
	 * Pixel size of the role's collision box; role X is the box's horizontal center and role Y its
	 * bottom edge, so the top-left corner is (X - BLOCK_W/2, Y - BLOCK_H).
	 */
	public static byte BLOCK_W = 14;
	public static byte BLOCK_H = 14;
	
	/**
	 * Only indices below vsize hold valid points; the arrays may be longer.
	 */
	protected int vsize;//cell数量
	protected int[] vx;//cell横坐标集合
	protected int[] vy;//cell纵坐标集合
	
	protected Role role;
	
	{
		// Starting capacity of four points.
		vx = new int[4];
		vy = new int[4];
	}
	
	public AiRoutes(Role r){
		this.role = r;
	}
	
	/** 清空路线
	 */
	public void clear(){
		// Resets only the count; the arrays are kept and overwritten by later adds.
		vsize = 0;
	}
	
	/**
	 * 拆点数
	 */
	public int size(){
		return vsize;
	}
	
	/** 添加路线 */
	public void add(int[][] ps){
		// Each ps[i] is {column, row}; points are appended in order after any existing ones.
		for(int i=0; i<ps.length; i++){
			vAdd(ps[i][0], ps[i][1]);
		}
	}
	
	/** 添加一个点(x,y) */
	protected void vAdd(int x, int y){
		// When full, capacity grows by exactly one slot and the existing points are copied over.
		if(vsize == vx.length){
			int[] nx = new int[vsize+1];
			int[] ny = new int[vsize+1];
			System.arraycopy(vx, 0, nx, 0, vsize);
			System.arraycopy(vy, 0, ny, 0, vsize);
			vx = nx;
			vy = ny;
		}
		vx[vsize] = x;
		vy[vsize] = y;
		vsize++;
	}
	
	protected void vRemove(int index){
		// vsize is decremented first, so removing the last index needs no shift; e.g. vsize 4 and
		// index 1 gives vsize 3 and shifts entries 2..3 down to 1..2.
		if(index != --vsize){
			System.arraycopy(vx, index+1, vx, index, vsize-index);
			System.arraycopy(vy, index+1, vy, index, vsize-index);
		}
	}
	
	/**
	 * Returns true when the route is empty or the role stands in the final waypoint's cell, false
	 * otherwise; a hero still moving gets its leading edge probed one step ahead and, if that is
	 * blocked, is nudged along the other axis toward the center of its current cell.
	 */
	public boolean doing(){
		boolean tmp;
		if(vsize==0){
			return true;
		}
		//修正路线
		tmp = reviseRoute();
		if (role instanceof RoleHero){
			if(!tmp){
				if(size()>0){
					int speed_move;
					if(role instanceof SpriteRole){
						speed_move = ((SpriteRole)role).getData().getMoveSpeed();
					}else{
						// Roles that are not SpriteRole use a fixed speed of 4.
						speed_move = 4;
					}
					
					int nx = role.getX() - BLOCK_W / 2;
					int ny = role.getY() - BLOCK_H ;
					boolean temp = false;
					MapDesc md = MapLayout.getInstance().getMapDesc();
					// Commands 0, 1, 2, 3 mean left, down, right, up; each case tests the two
					// corners on the leading edge after one step.
					switch(role.getCommand()){
						case 0:
							nx -= speed_move;
							if(md.isBlockByPixel(nx,ny)||md.isBlockByPixel(nx,ny   +BLOCK_H )){
								temp = true;
							}
							break;
						case 1:
							ny += speed_move;
							if(md.isBlockByPixel(nx,ny   +BLOCK_H )|| md.isBlockByPixel(nx   +BLOCK_W ,ny   +BLOCK_H )){
								temp = true;
							}					
							break;
						case 2:
							nx += speed_move;		
							if(md.isBlockByPixel(nx+BLOCK_W ,ny)|| md.isBlockByPixel(nx+BLOCK_W ,ny+BLOCK_H )){
								temp = true;
							}					
							break;
						case 3:
							ny -= speed_move;	
							if(md.isBlockByPixel(nx,ny)|| md.isBlockByPixel(nx+BLOCK_W ,ny)){
								temp = true;
							}					
							break;
					}
					
					if(temp){
						switch(role.getCommand()){
							case 0:
							case 2:
								/** 移动中上下微调 */
								int py = vy[0];
								// Cell center in pixels, e.g. row 5 gives 88; ty is the box's
								// vertical center and moves toward it by speed_move without
								// overshooting, then is turned back into a bottom-edge Y.
								int y = (py << 4) + 8;
								int ty = role.getY() -(BLOCK_H>>1);
								if(ty < y){
									ty += speed_move;
									if(ty > y) ty = y;
								}else if(ty > y){
									ty -= speed_move;
									if(ty < y) ty = y;
								}
								
								role.setY((short)((BLOCK_H>>1)+ty));
								break;
							case 3:
							case 1:
								/*** 移动中左右微调 */
								int px = vx[0];
								// Column center, e.g. column 3 gives 56; X is already the box
								// center so it is compared directly.
								short x = (short) ((px << 4) + 8);
								if(role.getX() < x){
									role.setX((short) (role.getX()+speed_move));
									if(role.getX() > x) role.setX(x);
								}else if(role.getX() > x){
									role.setX((short) (role.getX()-speed_move));
									if(role.getX() < x) role.setX(x);
								}
								break;
						}
					}
				}
			}
		}
		return tmp;
	}
	
	/**
	 * 检测到目标坐标是否可以直线移动
	 * @return null的话代表不能直线，否则返回一个二维数组
	 */
	public int[][] checkRoute(Role tarRole){
		// A null target gives null.
		int[][] p = null;
		if(tarRole != null){
			p = checkRoute(tarRole.getX(), tarRole.getY());
		}
		return p;
	}
	
	/**
	 * 检测到目标坐标是否可以直线移动
	 * @return null的话代表不能直线，否则返回一个二维数组
	 */
	public int[][] checkRoute(int x,int y){
		
		Role decRole = role;
		// 攻击者处于那个单元格中
		int decCol = decRole.getX() >> 4; // 单元格所在列
		// The row comes from the box's vertical center, e.g. Y 100 gives (100 - 7) >> 4 = 5.
		int decRow = (decRole.getY() - BLOCK_H / 2) >> 4; // 单元格所在行

		// 目标处于那个单元格中
		int tarCol = x >> 4;
		int tarRow = (y - BLOCK_H / 2) >> 4;
		
		//0	先检查行再检查列，1	先检查列再检查行
		int[] route;
		if(Util.getRnd(100)>50)
		{
			route = new int[]{0,1};
		}else{
			route = new int[]{1,0};
		}
		for (int i = 0; i < 2; i++) {
			int[][] ps;
			int r = route[i];
			if (r == 0) {
				// Order 0 goes vertically along the start column, then horizontally along the
				// target row; order 1 goes horizontally first. The first clear L returns three
				// points starting at the role's cell.
				if (checkRowsUnimpeded(decCol, decRow, tarRow)
						&& checkColsUnimpeded(decCol, tarRow, tarCol)) {
					ps = new int[][]{{ decCol,decRow},{decCol, tarRow},{tarCol, tarRow}};
					return ps;
				}
			} else if (r == 1) {
				if (checkColsUnimpeded(decCol, decRow, tarCol)
						&& checkRowsUnimpeded(tarCol, decRow, tarRow)) {
					ps = new int[][]{{ decCol,decRow},{tarCol, decRow},{tarCol, tarRow}};
					return ps;
				}
			}	
		}
		return null;
	}
	
	/**
	 *自动计算出最佳路线，自动加入自定义路线表中
	 * @return 返回true代表经计算后出现拆点
	 */
	public boolean checkAutoRoute(int x, int y) {
		// Only an exact pixel match counts as already there.
		if (role.getX() == x && role.getY() == y) {
			return false;
		}
		clear();
		int[][] ps = checkRoute(x, y);
		if (ps == null) {
			int decCol = role.getX() >> 4; // 单元格所在列
			int decRow = (role.getY() - BLOCK_H / 2) >> 4; // 单元格所在行

			int tarCol = x >> 4;
			int tarRow = y >> 4;
			//没有可能的优路，只能遍历找一个可走的
			vAdd(decCol, decRow);
			// Tries row offsets 0 to 12, for each one below then above the start row, and takes
			// the first row whose horizontal leg and target-column leg are clear; if none is clear
			// the route holds only the start cell, yet true is still returned.
			for (int i = 0; i <= 12; i++) {// 向两边查询
				if (checkColsUnimpeded(decCol, decRow + i, tarCol)
						&& checkRowsUnimpeded(tarCol, decRow + i, tarRow)) {// 通畅
					vAdd(decCol, decRow + i);
					vAdd(tarCol, decRow + i);
					vAdd(tarCol, tarRow);
					break;
				}
				if (checkColsUnimpeded(decCol, decRow - i, tarCol)
						&& checkRowsUnimpeded(tarCol, decRow - i, tarRow)) {// 通畅
					vAdd(decCol, decRow - i);
					vAdd(tarCol, decRow - i);
					vAdd(tarCol, tarRow);
					break;
				}
			}
			return true;
		}
		add(ps);
		return true;
	}
	
	/**
	 * 检查根据列值的行是否畅通，畅通返回TRUE
	 */
	private boolean checkRowsUnimpeded(int col1, int row1, int row2) {
		// The span is inclusive whichever order the rows come in, so a blocked start or end cell
		// also fails the check.
		int start;
		int end;
		if (row1 > row2) {
			start = row2;
		} else {
			start = row1;
		}

		if (row1 > row2) {
			end = row1;
		} else {
			end = row2;
		}
		for (int i = start; i <= end; i++) {
			final int ct = col1;
			final int rt = i;
			// A missing map description counts as unblocked.
			if (MapLayout.getInstance().getMapDesc() != null
					&& MapLayout.getInstance().getMapDesc().isBlock(ct, rt)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查左右两方间是否畅通，畅通返回TRUE
	 * 
	 * @param row1
	 *            行值
	 * @param col1
	 *            列值
	 * @param col2
	 *            列值
	 */
	private boolean checkColsUnimpeded(int col1, int row1, int col2) {
		int start;
		int end;
		if (col1 > col2) {
			start = col2;
		} else {
			start = col1;
		}

		if (col1 > col2) {
			end = col1;
		} else {
			end = col2;
		}
		MapDesc md = MapLayout.getInstance().getMapDesc();
		for (int i = start; i <= end; i++) {
			final int ct = i;
			final int rt = row1;
			if (md != null && md.isBlock(ct, rt)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 检测到目标坐标是否可以直线移动
	 * @return null代表不能直线，否则返回可直线的一个单元格
	 */
	public int[] checkRoute(int p1x,int p1y,int p2x,int p2y){
		// Same L test as the two-argument overload but on cell coordinates, returning only the
		// corner cell: {p1x, p2y} for the vertical-first order, {p2x, p1y} for the other.
		boolean route;
		if(Util.getRnd(100)>50)
		{
			route = true;
		}else{
			route = false;
		}
		//先检查行再检查列，或先检查列再检查行
		for(int i=0; i<2; i++)
		{
			if((i==0&&route)||(i==1&&!route))
			{
				if(checkRowsUnimpeded(p1x, p1y, p2y)
						&&checkColsUnimpeded(p1x, p2y, p2x))
				{
					return new int[]{p1x,p2y};
				}
			}else{
				if(checkColsUnimpeded(p1x, p1y, p2x)
						&&checkRowsUnimpeded(p2x, p1y, p2y))
				{
					return new int[]{p2x,p1y};
				}
			}
		}
		return null;
	}

	/** 修正路线 **/
	protected boolean reviseRoute() {
		if (vsize > 0) {
			// Waypoint 0 is overwritten every call so the direction is always measured from where
			// the role stands.
			int firstx = role.getX() >> 4;
			int firsty = (role.getY() - BLOCK_H / 2) >> 4;
			vx[0] = firstx;
			vy[0] = firsty;
			
			// For AI type 1 the route end follows the attack target, and its cell is appended
			// whenever it differs from the current last waypoint.
			if (role.getAiLogic()!=null&&role.getAiLogic().getAiType()==1) {
				// 终点为目标定位置
				Role tarRole = RoleContainer.getIns().getByIndex(role.getAttackTarget());
				int lastx  = tarRole.getX() >> 4;
				int lasty  = (tarRole.getY() - BLOCK_H / 2) >> 4;
				if (lastx != vx[vsize - 1] || lasty != vy[vsize - 1]) {
					vAdd(lastx, lasty);
				}
				// 是否拆点
				if (vsize > 3) {
					int[] route = this.checkRoute(firstx, firsty, lastx, lasty);
					if (route == null) {
						vsize = 0;
						vAdd(firstx, firsty);
						vAdd(lastx, lasty);
					} else {
						vsize = 0;
						vAdd(firstx, firsty);
						vAdd(route[0], route[1]);
						vAdd(lastx, lasty);
					}
				}
			}
			
			// A reached intermediate waypoint is dropped so direction aims at the next one; with
			// only two points the arrival test below handles it.
			if (vsize > 2) {
				if (firstx == vx[1] && firsty == vy[1]) {
					vRemove(1);
				}
			}
			
			// A direction of -1 leaves the previous command unchanged.
			byte direct = getDirect();
			switch (direct) {
				case 0:
					role.setCommand((byte) 0);
					break;
				case 1:
					role.setCommand((byte) 1);
					break;
				case 2:
					role.setCommand((byte) 2);
					break;
				case 3:
					role.setCommand((byte) 3);
					break;
			}	
			if (firstx == vx[vsize - 1] && firsty == vy[vsize - 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Horizontal movement wins whenever the columns differ. Up is allowed only while Y is below
	 * targety*16+8 (targety 4 gives Y > 72) and the current cell is open. Down is allowed only
	 * while Y < (targety+1)*16-2 (targety 6 gives Y < 110) and the cell below is open. Otherwise
	 * -1 is returned.
	 */
	private byte getDirect() {
		// 根据起点和下一格的位置，计算移动方向
		int srcx = vx[0];
		int targetx = vx[1];
		int i;
		// 通过走向确定方向
		if (srcx > targetx) {// 向左移动
			i = 0;
		} else if (srcx < targetx) {// 向右移动
			i = 2;
		} else {// 上下移动
			int srcy = vy[0];
			int targety = vy[1];
			if (srcy > targety) {// 向上移动
				if (role.getY() > targety * 16 + 8
						&& !MapLayout.getInstance().getMapDesc()
								.isBlock(srcx, srcy))
					i = 3;
				else
					i = -1;
			} else {// 向下移动
				if (role.getY() < (targety + 1) * 16 - 2
						&& !MapLayout.getInstance().getMapDesc().isBlock(srcx,
								srcy + 1))
					i = 1;
				else
					i = -1;
			}
		}
		return (byte) i;
	}
	
	/** 移动主角像素赋值
	 * 只移动一步，干掉直接赋坐标，在手动操作块上不适合
	 * @param speed_move 移动速度
	 */
	public void roleMove(byte speed_move){
		// Heroes test their whole box and snap against blocks; other roles test only the
		// box-center pixel.
		if (role instanceof RoleHero) {
			int nx = role.getX() - BLOCK_W / 2;
			int ny = role.getY() - BLOCK_H;
			
			MapDesc md = MapLayout.getInstance().getMapDesc();
			switch (role.getCommand()) {
				case 0:
					nx -= speed_move;
					if (md.isBlockByPixel(nx, ny)
							|| md.isBlockByPixel(nx, ny + BLOCK_H)) {
						if (nx < 0)
							nx = 0;
						else
							nx = nx - nx % 16 + 16 + 1;
					}
					break;
				case 1:
					ny += speed_move;
					if (md.isBlockByPixel(nx, ny + BLOCK_H)
							|| md.isBlockByPixel(nx + BLOCK_W, ny + BLOCK_H)) {
						// Puts the bottom edge one pixel above the cell boundary, e.g. ny 40 has
						// bottom 54, which becomes 47, so ny is 33.
						ny = ny + BLOCK_H - (ny + BLOCK_H) % 16 - 1 - BLOCK_H;
					}
					break;

				case 2:
					nx += speed_move;
					if (md.isBlockByPixel(nx + BLOCK_W, ny)
							|| md.isBlockByPixel(nx + BLOCK_W, ny + BLOCK_H)) {
						nx = nx + BLOCK_W - (nx + BLOCK_W) % 16 - 1 - BLOCK_W;
					}
					break;

				case 3:
					ny -= speed_move;
					if (md.isBlockByPixel(nx, ny)
							|| md.isBlockByPixel(nx + BLOCK_W, ny)) {
						if (ny < 0)
							ny = 0;
						else
							ny = ny - ny % 16 + 16 + 1;
					}
					break;

				// Command 100 moves by facing: face 0 right, face 1 left.
				case 100:
					switch (role.getDirectionFace()) {
						case 0:
							nx += speed_move;
							if (md.isBlockByPixel(nx + BLOCK_W, ny)
									|| md.isBlockByPixel(nx + BLOCK_W, ny
											+ BLOCK_H)) {
								nx = nx + BLOCK_W - (nx + BLOCK_W) % 16 - 1 - BLOCK_W;
							}
							break;

						case 1:
							nx -= speed_move;
							if (md.isBlockByPixel(nx, ny)
									|| md.isBlockByPixel(nx, ny + BLOCK_H)) {
								if (nx < 0)
									nx = 0;
								else
									nx = nx - nx % 16 + 16 + 1;
							}
							break;
					}
					break;
			}
			// 控制角色移动
			role.setX((short) (nx + BLOCK_W / 2));
			role.setY((short) (ny + BLOCK_H));
			if(role.getAiLogic()!=null){
				role.getAiLogic().updateEyeRect();
			}
		} else {
			
			// nx is the box's center X and ny its vertical center.
			int nx = role.getX();
			int ny = role.getY()-(BLOCK_H>>1);
		
			switch (role.getCommand()) {
				case 0:
					nx -= speed_move;
					break;
				case 1:
					ny += speed_move;
					break;
				case 2:
					nx += speed_move;
					break;
				case 3:
					ny -= speed_move;
					break;

				case 100:
					switch (role.getDirectionFace()) {
						case 0:
							nx += speed_move;
							break;
						case 1:
							nx -= speed_move;
							break;
					}
					break;
			}
			// The role moves only when both coordinates stay positive and the center pixel is
			// open; otherwise it stays put.
			if(nx > 0 && ny > 0){
				MapDesc md = MapLayout.getInstance().getMapDesc();
				if(!md.isBlockByPixel(nx, ny)){
					role.setX((short) nx);
					role.setY((short) ((BLOCK_H>>1)+ny));
					if(role.getAiLogic()!=null){
						role.getAiLogic().updateEyeRect();
					}
				}
			}
		}
	}
}
