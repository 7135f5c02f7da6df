/*
 * A linked-list node that names a scene entry by type code, slot index and x/y position, and whose
 * isExist resolves that index against RoleContainer or the map layout.
 */
package game;

import data.map.MapItem;
import data.map.MapLayout;

import game.role.MirrorRole;
import game.role.NpcRole;
import game.role.Role;

import tool.LinkedNode;

public class SortItem extends LinkedNode {
	public byte type;
	public short index;
	public short x, y;

	public void init(byte type, short index, short x, short y) {
		this.type = type;
		this.index = index;
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Type 0 reads a role slot, 4 a map item, 5 a skill by tree index, 6 a mirror and 7 an NPC;
	 * any other type counts as existing.
	 */
	public boolean isExist() {
		switch (type) {
		case 0:
			Role role = RoleContainer.getIns().getByIndex(index);
			return role != null && role.isExist();
		case 4:
			MapItem mi = MapLayout.getInstance().getElements().getMapItem(index);
			return mi != null;
		case 5:
			Role skill = RoleContainer.getIns().getSkillByTreeIndex(index);
			return skill != null && skill.isExist();
		case 6:
			MirrorRole mr = RoleContainer.getIns().getMirrorByIndex(index);
			return mr != null && mr.isExist();
		case 7:
			NpcRole npc = RoleContainer.getIns().getNpcByIndex(index);
			return npc != null && npc.isExist();
		}
		return true;
	}
}
