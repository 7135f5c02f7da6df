/*
 * Keeps the skill slots of one sprite role and chooses which skill its AI uses next.
 * initSkillEquip sorts skill values into six primary slots; for a CondottiereRole it also fills a
 * second set of six and one extra skill. skillCooling ticks all held skills each round. doSelect
 * may swap alternate skills into the primary slots, picks a slot by priority, checks cooldown,
 * mana and equipment in checkSkillCondition, and passes the result to the role's AiLogic through
 * changeAi. The chosen slot is stored in skillSelect, which getSelectedSkill, getCastAction and
 * farawaySkillCollides read, so those results follow the last selection.
 */
package game.role.logic;

import adapter.SkillsList;

import data.Ability;
import data.Condottiere.CondottiereAbility;
import data.Rectangle;
import data.buff.ShowBuff;
import data.item.EquipItems;
import data.item.ItemValue;
import data.skill.SkillAni;
import data.skill.SkillEquip;
import data.skill.SkillValue;

import game.RoleContainer;
import game.message.HeroMessage;
import game.role.AI.AiLogic;
import game.role.CondottiereRole;
import game.role.MonsterRole;
import game.role.Role;
import game.role.RoleHero;
import game.role.SpriteRole;

import tool.Util;

public class SkillLogic {

    /**
     * Cast types decide how changeAi acts. Immediately switches the AI straight to attack. Near
     * and faraway first test reach, with the melee test or farawaySkillCollides, and otherwise
     * follow the target.
     */
    public static final byte CAST_TYPE_IMMEDIATELY = 0;
    public static final byte CAST_TYPE_NEAR = 1;
    public static final byte CAST_TYPE_FARAWAY = 2;

    /**
     * Indices into the six-element slot arrays. Slot 0 is the normal attack, and 1 to 5 hold the
     * skill classes that initSkillEquip sorts values into.
     */
    public static final byte SKILL_INDEX_NORMAL = 0;
    public static final byte SKILL_INDEX_SINGLE = 1;
    public static final byte SKILL_INDEX_GROUP = 2;
    public static final byte SKILL_INDEX_SELF_STATE = 3;
    public static final byte SKILL_INDEX_AUX = 4;
    public static final byte SKILL_INDEX_ENEMY_STATE = 5;

    // 0立即释放 1靠近释放 2远距离释放
    private byte casttype;

    /** 技能 0-5为技能装备 无选择为0 */
    public byte skillSelect;

    /** 技能列表 */
    protected SkillEquip[] skillEquip;// 玩家技能也放在Npc技能中
    /**
     * Second skill set, created only for a CondottiereRole, using the same slot indices as
     * skillEquip; doSelect can swap an entry here with the primary entry at the same index.
     */
    protected SkillEquip[] skillEquip2;
    /**
     * One further skill, used when both the primary and the second set already hold a skill for
     * its slot; its bodyLoc records that slot, and a later such skill replaces it.
     */
    protected SkillEquip skillEquip3;

    private SpriteRole role;
    // 当前选中的技能位置
    private byte skillindex;

    public SkillLogic(SpriteRole role){
        // Six slots match the SKILL_INDEX constants 0 to 5.
        skillEquip  = new SkillEquip[6];
        this.role = role;
        if (role instanceof CondottiereRole) {
            skillEquip2 = new SkillEquip[6];
        }
    }

    /*
     * 每回合技能冷却时间
     */
    public void skillCooling() {
        // Every held skill cools down, including alternates in the second set and the extra slot,
        // so a swapped-out skill is ready when doSelect considers it again.
        for(int i = 0,size=skillEquip.length;i<size;i++){
            if(skillEquip[i]!=null){
                skillEquip[i].cooling();
            }
        }
        if (skillEquip2 != null) {
            for(int i = 0,size=skillEquip2.length;i<size;i++){
                if(skillEquip2[i]!=null){
                    skillEquip2[i].cooling();
                }
            }
        }
        if (skillEquip3 != null) {
            skillEquip3.cooling();
        }
    }

    public void setSkillSelect(byte skillSelect) {
        this.skillSelect = skillSelect;
    }

    public void initSkillEquip(SkillValue[] values) {
        // 清空技能
        for(int i=0;i<skillEquip.length;i++){
            // All stores are cleared first, so the call fully replaces the previous layout;
            // passing null leaves every slot empty.
            skillEquip[i] = null;
        }
        if (skillEquip2 != null) {
            for(int i=0;i<skillEquip2.length;i++){
                skillEquip2[i] = null;
            }
        }
        if (skillEquip3!=null)
            skillEquip3 = null;
        // 填入技能
        if(values!=null){
            // Heroes keep the layout of the given array: value i goes into slot i and records i as
            // its bodyLoc.
            if(role instanceof RoleHero){
                for (byte i = 0; i < values.length; i++) {
                    SkillValue value = values[i];
                    if (value != null) {
                        this.skillEquip[i] = new SkillEquip(values[i]);
                        this.skillEquip[i].bodyLoc = i;
                        this.skillEquip[i].coolingDick = 0;
                    }
                }
            } else {
                // Other roles are sorted by skill class. Each value is mapped to a slot index, and
                // several values may map to the same slot.
                for (int i = 0; i < values.length; i++) {
                    SkillValue value = values[i];
                    // Values of skillType 0 get no slot here.
                    if(value.skillType==0){
                        continue;
                    }
                    // The slot stays 0 when no case below matches. For example, skillType 4, or
                    // skillType 3 with target 1, lands in the normal-attack slot.
                    byte select = 0;
                    if (value.skillType == 1 ||value.skillType == 2 || value.skillType == 6) {
                        switch (value.targetType) {
                        case 0:
                        // Target types 0 and 4 give the single-attack slot; skill id 4010 is sent
                        // to the enemy-state slot instead.
                        case 4:// 战法单攻全中
                            select = 1;// 单体攻击
                            if (value.id == 4010) {// 宝穆单攻
                                select = 5;// 敌方状态
                            }
                            break;
                        case 2:// 范围攻击
                            select = 2;// 群体攻击
                            break;
                        case 3
                                :{// 范围攻击 1是单攻 2是群攻
                            // Property 2314 gives the number of targets. For example, skillType 2
                            // with targetType 3 and a value of 1 gives slot 1, and a value of 3
                            // gives slot 2. Id 1004 is forced to slot 1 whatever the count.
                            byte targetNums = (byte) value.getPropValue(2314);
                            if (targetNums == 1) {
                                select = 1;// 单体攻击
                            } else {
                                select = 2;// 群体攻击
                            }
                            if (value.id == 1004) {// 古铁
                                                        // 单攻技能
                                select = 1;// 单体攻击
                            }
                        }break;
                        }
                    } else if (value.skillType == 3) {
                        // State skills: target 2 goes to the enemy-state slot, targets 3 and 4 go
                        // to the self-state slot, and other targets stay at 0.
                        byte target = value.target;
                        switch (target) {
                            case 2:
                                select = 5;
                                break;
                            case 3:
                            case 4:
                                select = 3;// 自身状态
                                break;
                        }
                    } else if (value.skillType==5) {// 辅助buff
                        byte target = value.target;
                        switch (target) {
                            case 1:
                            case 2:
                                select = 5;// 敌方状态
                                break;
                            case 4:
                                select = 4;// 辅助
                                break;
                        }
                    }
                    // With a second set, the first value for a slot fills skillEquip, the second
                    // fills skillEquip2, and a third goes to skillEquip3. Without a second set, a
                    // later value for the same slot overwrites the earlier one.
                    if (this.skillEquip2 != null && this.skillEquip[select] != null&& select <this.skillEquip2.length ) {
                        if (this.skillEquip2[select] != null) {
                            this.skillEquip3 = new SkillEquip(values[i]);
                            this.skillEquip3.bodyLoc = select;
                            this.skillEquip3.coolingDick = 0;
                        } else {
                            this.skillEquip2[select] = new SkillEquip(values[i]);
                            this.skillEquip2[select].bodyLoc = select;// 存放位置,与skillEquip中的位置对应
                            this.skillEquip2[select].coolingDick = 0;
                        }
                    } else {
                        this.skillEquip[select] = new SkillEquip(values[i]);
                        this.skillEquip[select].bodyLoc = select;
                        this.skillEquip[select].coolingDick = 0;
                    }
                }
            }
    
        }
    }

    /*
     * 返回当前选中的技能
     */
    public SkillEquip getSelectedSkill() {
        // Returns the primary slot only, so a skill waiting in the second set or the extra slot is
        // never returned; an empty slot gives null.
        return skillEquip[skillSelect];
    }
    
    
    /**
     * Stores the chosen slot in skillSelect before any reach test, because farawaySkillCollides
     * reads skillSelect to build the caster's area.
     */
    private void changeAi(byte skillindex,byte casttype) {
        AiLogic aiLogic = role.getAiLogic();
        setSkillSelect(skillindex);
        if(casttype==CAST_TYPE_IMMEDIATELY){
            aiLogic.changeToAttack();
        }else{
            // Near maps to attack type 0 and faraway to 1.
            aiLogic.setCurrentAttackType((byte)(casttype-1));
            // The target is fetched by index without a null check. A target index of -1 gives no
            // target, which both collision tests treat as out of reach.
            Role target = RoleContainer.getIns().getByIndex(role.getAttackTarget());
            
            if(casttype==CAST_TYPE_NEAR){
                if(isAttackTarget(target)){
                  aiLogic.changeToAttack();
                } else {
                    aiLogic.changeToFollow();
                }
            }else{
                // An immediate cast never reaches here; for a faraway cast a missing target means
                // follow rather than attack.
                if(target!=null&&role.getSkillLogic().farawaySkillCollides(target)){
                    aiLogic.changeToAttack();
                }else{
                    aiLogic.changeToFollow();
                }
            }
        }
    }

    
    /**
     * 检查武器是否足够用
     */
    private boolean checkWeapon(SkillEquip se){
        // Roles other than CondottiereRole always pass this check.
        boolean isWeapon = true;
        if(role instanceof CondottiereRole){
            EquipItems  eq = ((CondottiereRole)role).getCondottiereAbility().getEquipItems();
            ItemValue item = null;
            if(se.skill.needWeapon==1){
                // 依次查找装备位2、3、1上的武器
                item = eq.get((byte) 2);
                if(item==null){
                    item = eq.get((byte) 3);
                    if(item==null){
                        item = eq.get((byte) 1);
                        if(item == null){
                            isWeapon = false;
                        }
                    }
                }
            }
            // A found weapon with zero durability fails the check. When no weapon is required,
            // item stays null and this test is skipped.
            if(item!=null && item.getCurDurability()==0){
                isWeapon = false;
            }
            // A shield skill needs slot 3 to hold an item whose ptype is 200; an empty slot or any
            // other type fails.
            if(isWeapon&&se.skill.needShield==1){
                ItemValue itemShield = eq.get((byte) 3);
                if(itemShield==null){
                    isWeapon = false;
                }
                if(itemShield!=null && itemShield.getPtype()!= 200){// 非盾牌
                    isWeapon = false;
                }
            }
            if(isWeapon){
                // A positive equipType is passed on to the equipment's own getItem test, whose
                // result becomes the answer.
                int itemLimit = se.skill.equipType;
                if(itemLimit>0)
                    isWeapon = eq.getItem(itemLimit);
            }
        }
        return isWeapon;
    }
    
    // AI选择技能
    public void doSelect() {
        // Swapping happens only for a role with a second set, before the slot is chosen, so the
        // priority rules below see the swapped skills.
        if(skillEquip2 != null){// 选择第2套技能
            boolean twochoice = true;
            if (skillEquip3!= null) {
                byte select = skillEquip3.bodyLoc;
                // Since && binds tighter than ||, the extra skill is swapped into its primary slot
                // when it is cooled and usable and any one of these holds: a roll below 33, both
                // the primary and second-set skills at that slot still cooling, or neither of them
                // usable.
                if (skillEquip3.currentCoolingDick==0 && checkWeapon(skillEquip3) && ( Util.getRnd(100)<33 || skillEquip[select].currentCoolingDick > 0 &&  skillEquip2[select].currentCoolingDick > 0 || !checkWeapon(skillEquip[select])&&!checkWeapon(skillEquip2[select]))) {
                    SkillEquip tempse = skillEquip[select];
                    skillEquip[select] = skillEquip3;
                    skillEquip3 = tempse;// 会存在一个skillEquip3为null的状态
                    // After a swap with the extra skill, the second set is not considered this
                    // round.
                    twochoice = false;
                }
            }
            if(twochoice){
                for (int i = 0,size=skillEquip2.length; i < size; i++) {
                    if (skillEquip2[i] != null) {
                        // The second-set skill replaces the primary one when it is cooled and
                        // usable and any one of these holds: a roll below 50, the primary skill
                        // still cooling, or the primary skill unusable. The displaced skill moves
                        // into the second set.
                        if(skillEquip2[i].currentCoolingDick == 0 && checkWeapon(skillEquip2[i])&& ( Util.getRnd(100)<50||skillEquip[i].currentCoolingDick > 0 || !checkWeapon(skillEquip[i])) ){
                            SkillEquip tempse = skillEquip[i];
                            skillEquip[i] = skillEquip2[i];
                            skillEquip2[i] =tempse;
                        }
                    }
                }
            }
        }
        SkillEquip[] equips = skillEquip;
        // Each call starts from the normal attack with the role's default cast type, and a higher
        // slot replaces it only if one of the checks below picks it.
        skillindex = 0;
        setDefaultCastType();
        
        // 设置光环bufferbuff
        if (equips[3] != null) {
            SkillValue value = equips[3].skill;
            byte showBuffID = value.showBuffID;
            ShowBuff buff = role.getBufferLogic().getShowBuffAt(showBuffID);
            if (buff == null) {
                skillindex = 3;// 自身状态
                casttype = CAST_TYPE_IMMEDIATELY;
            }
        }

        // 恢复技能
        if (skillindex == 0 && equips[4] != null) {
            // Integer halving: with a maximum of 101 the limit is 50, so 49 HP triggers the
            // recovery skill and 50 does not.
            if (role.getCurHp() < role.getData().getHpMax()/2) {
                skillindex = 4;// 恢复技能
                casttype = CAST_TYPE_IMMEDIATELY;
            }
        }

        // 敌方状态技能
        if (skillindex == 0) {
            short targetIndex = role.getAttackTarget();
            // With no target, or a dead or removed one, the method returns before changeAi, so the
            // AI state and skillSelect stay as they were.
            if(targetIndex==-1) return;
            SpriteRole target = RoleContainer.getIns().getByIndex(targetIndex);
            if(target.isDead()||!target.isExist()) return;
            // The enemy-state skill is tried only when this roll is below 4 and slot 5 holds a
            // skill; if it is not chosen, group or single attack is tried next.
            int ran = Util.getRnd(10);
            if(ran<4&&equips[5]!=null){
                selectEnemyStateSkill();
            }

            // 群攻或单攻技能
            if (skillindex == 0) {
                selectSingleOrGroupSkill(target);
            }
        }
        // changeAi runs only when the chosen skill, or the fallback normal attack, passes the
        // checks.
        if(checkSkillCondition()) {
            changeAi(skillindex,casttype);
        }
    }
    
    
    private void selectEnemyStateSkill() {
        boolean tempselected = false;
        // Slot 5 is picked for skill 4010 every time. Otherwise it is picked for a state skill
        // whose display buff is missing on this role, or for skill 2110 or 4110 when the role
        // lacks special buff 8 or 16 respectively.
        SkillValue value = skillEquip[5].skill;
        if (value.id == 4010) {// 宝穆单攻
            tempselected = true;
        }
        if (value.skillType == 3) {// 敌方状态buffer
            byte showBuffID = value.showBuffID;
            ShowBuff buff = role.getBufferLogic().getShowBuffAt(showBuffID);
            if (buff == null) {// 没有该buff
                tempselected = true;
            }
        } else if (value.skillType==5) {// 辅助buff
            if (value.id == 2110) {// 铁僧 弱点
                if (!role.hasSpecialBuff((short) 8)) {
                    tempselected = true;
                }
            } else if (value.id == 4110) {// 安福 锁链
                if (!role.hasSpecialBuff((short) 16)) {
                    tempselected = true;
                }
            }
        }
            
        if (tempselected && skillEquip[5] != null) {
            skillindex = 5;// 敌方状态技能
            // Enemy-state skills are always cast from range.
            casttype = CAST_TYPE_FARAWAY;
        }
    }
    
    private void selectSingleOrGroupSkill(SpriteRole target) {
        final SkillEquip[] equips = skillEquip;
        // The group attack takes priority over the single attack whenever it is cooled. A skill
        // with both radius and range at 0 is cast near, anything else from range. If neither skill
        // is ready, the normal attack stays selected.
        if (equips[SKILL_INDEX_GROUP] != null && equips[SKILL_INDEX_GROUP].currentCoolingDick == 0) {
            skillindex = 2;
            SkillValue value = equips[skillindex].skill;
            if( value.radius==0&&value.range==0){
                casttype = CAST_TYPE_NEAR;
            } else {
                casttype = CAST_TYPE_FARAWAY;
            }
        } else {
            if(equips[SKILL_INDEX_SINGLE]!=null&&equips[SKILL_INDEX_SINGLE].currentCoolingDick==0){
                skillindex = 1;
                SkillValue value = equips[skillindex].skill;
                if( value.radius==0&&value.range==0){
                    casttype = CAST_TYPE_NEAR;
                }else{
                    casttype = CAST_TYPE_FARAWAY;
                }
            }
        }
    }

    private boolean checkSkillCondition() {
        // The normal attack has no cooldown, mana or equipment test here.
        if(skillindex>0){// 有技能
            if(skillEquip[skillindex].currentCoolingDick == 0){// 技能冷却完毕
                SkillValue value = skillEquip[skillindex].skill;
                boolean canDisplay = true;
                int mp = value.requireMana;
                // Mana is checked only for role types 0 and 3.
                if ((role.getType() == 0 || role.getType() == 3) && mp > role.getCurMp()) {
                    canDisplay = false;// MP不够
                }
                if (canDisplay) {// 可以显示
                    // Type 0 is treated as a RoleHero: it must have the weapon, then the shield,
                    // then pass the equipment limit. Each failure queues a hero message naming the
                    // skill.
                    if (role.getType()==0) {
                        RoleHero hero = (RoleHero) role;
                        if(hero.isWeapon(value.needWeapon)){
                            if(hero.isShield(value)){
                                canDisplay = hero.isLimit(value);
                                if (!canDisplay) {
                                    HeroMessage.getInstance().add(value.name+"需要合适的装备");
                                    canDisplay = false;// 装备等级不够
                                }
                            }else{
                                HeroMessage.getInstance().add(value.name+"需要装备盾牌");
                                canDisplay = false;// 需要盾牌
                            }
                        }else{// 需要武器
                            HeroMessage.getInstance().add(value.name+"需要装备武器");
                            canDisplay = false;
                        }

                    } else if (role.getType()==3) {// 雇佣兵位置
                        // Type 3 uses the same equipment check as the swap logic.
                        canDisplay = checkWeapon(skillEquip[skillindex]);
                    } 
                }
                // A skill that fails any check, or is still cooling, falls back to the normal
                // attack with the default cast type instead of cancelling the action.
                if (!canDisplay ) {
                    skillindex=0;
                    setDefaultCastType();
                }

            } else {
                skillindex=0;
                setDefaultCastType();
            }
        }
        // 普通攻击, also after a fallback from the chosen skill
        if(skillindex==0&&role.getType()==0){
            // A hero with no weapon for the normal attack returns false, so doSelect leaves the AI
            // unchanged.
            RoleHero hero = (RoleHero) role;
            if(!hero.isWeapon((byte) 1)){
                return false;
            }
        }
        return true;
    }

    private void setDefaultCastType() {
        // Near is the default. It becomes faraway for a hero of profession PROF_SLZ, a condottiere
        // whose ability type is 5, or a monster whose base attack type is 1.
        casttype = CAST_TYPE_NEAR;// 技能释放类型
        if (role instanceof RoleHero) {
            RoleHero temHero = (RoleHero) role;
            if (temHero.getAbility().prof == Ability.PROF_SLZ) {
                casttype = CAST_TYPE_FARAWAY;
            }
        }
        if (role instanceof CondottiereRole) {
            CondottiereRole tRole = (CondottiereRole) role;
            CondottiereAbility ability = (CondottiereAbility) tRole.getAbility();
            if (ability.type == 5) {
                casttype = CAST_TYPE_FARAWAY;
            }
        }
        if(role instanceof MonsterRole){
            MonsterRole  monsterRole = (MonsterRole)role;
            if(monsterRole.getBase().getAttackType()==1){
                casttype = CAST_TYPE_FARAWAY;
            }
        }
    }

    /*
     * 选择技能后动作是否是休闲动作
     */
    public int getCastAction() {
        // Returns 0 for the normal attack, for an empty selected slot, or for a skill whose man
        // action from SkillAni is 3, 10 or 11; any other selected skill returns 1.
        byte select = skillSelect;
        int fire = 0;
        if (select == 0) {
            fire = 0;
        } else {
            if (getSelectedSkill() != null) {
                SkillValue value = getSelectedSkill().skill;
                if (value != null) {
                    byte act = SkillAni.getInstace().getManAct(value.id);
                    if (act == 3 || act == 10 || act == 11) {
                        fire = 0;
                    } else {
                        fire = 1;
                    }

                }
            }

        }
        return fire;
    }

    /*
     * 远程攻击碰撞
     */
    public boolean farawaySkillCollides(Role target) {
        short[] temp = target.getBattleArea().getAttackedRectangle(target.getDirectionFace());
        // The target box is copied before moving it into screen space, so the array returned by
        // getAttackedRectangle is left unchanged. Only x and y are offset, and width and height
        // stay as returned.
        short[] rectTar = new short[4];
        rectTar[0] = temp[0];
        rectTar[1] = temp[1];
        rectTar[2] = temp[2];
        rectTar[3] = temp[3];
        rectTar[0] += target.getScreenX();
        rectTar[1] += target.getScreenY();
        int[] rectDesc = null;
        byte direct;
        int dx = role.getScreenX();
        int dy = role.getScreenY();
        int tx = (int) target.getScreenX();
        // Direction 1 means the caster is to the right of the target and faces left; otherwise 0.
        // The caster's box is built for that direction.
        if (skillSelect == 0) {
            if (dx > tx) {
                direct =(byte)1;
            } else {
                direct =(byte)0;
            }
            temp = role.getBattleArea().getAttackRectangle(direct);
            rectDesc = new int[4];
            rectDesc[0] = temp[0] + dx;
            rectDesc[1] = temp[1] + dy;
            rectDesc[2] = temp[2];
            rectDesc[3] = temp[3];
            if(role instanceof RoleHero){
                RoleHero temHero = (RoleHero) role;
                // With a bow, the normal attack becomes a line from the caster's x that is half
                // the caster's height tall and (range-1)*16 wide. For example, range 5 gives width
                // 64; facing left from x 200 the line spans 136 to 200.
                if (temHero.isWeaponBow()) {
                    int range = SkillsList.getSkillbow().range;
                    rectDesc[0] = dx;
                    rectDesc[1] = dy - role.getRoleH() / 2;
                    rectDesc[3] = role.getRoleH() / 2;
                    if (direct == (byte)1)
                        rectDesc[0] -= ((range - 1) << 4);
                    rectDesc[2] = ((range - 1) << 4);
                }
            }
            if(role instanceof CondottiereRole){
                CondottiereRole  conRole = (CondottiereRole)role;
                CondottiereAbility ability = (CondottiereAbility)conRole.getAbility();
                if (ability.getEquipItems().isWeaponBow()) {
                    
                    int range = SkillsList.getCondottiereSkillbow().range;
                    rectDesc[0] = dx;
                    rectDesc[1] = dy - role.getRoleH() / 2;
                    rectDesc[3] = role.getRoleH() / 2;
                    if (direct == (byte)1)
                        rectDesc[0] -= ((range - 1) << 4);
                    rectDesc[2] = ((range - 1) << 4);
                }
            }
        } else {
            SkillEquip se = getSelectedSkill();
            // An empty selected slot cannot hit, so the result is false.
            if(se==null){
                return false;
            }
            SkillValue value = se.skill;
            int range = value.range;
            int radius = value.radius;
            byte attackType = value.attackType;
            if (dx > tx) {
                direct =(byte)1;
            } else {
                direct =(byte)0;
            }
            // Types 2, 3 and 5 use a line of length (range-1)*16. Type 1 uses a square of side
            // radius*16 centred on the caster. Types 4 and 6 use a square pushed range*16 toward
            // the target. Type 0 uses the caster's attack box moved into screen space.
            if (attackType == 3 || attackType == 2 || attackType == 5) {// 直线
                rectDesc = new int[4];
                rectDesc[0] = dx;
                rectDesc[1] = dy - role.getRoleH() / 2;
                rectDesc[3] = role.getRoleH() / 2;
                if (direct ==(byte)1)
                    rectDesc[0] -= ((range - 1) << 4);
                rectDesc[2] = ((range - 1) << 4);
            } else if (attackType == 1) {
                int Screendx = dx;
                int Screendy = dy;
                int width = radius << 4;
                int height = radius << 4;
                rectDesc = new int[4];
                // For example, radius 3 gives a 48-by-48 square whose left edge is at the caster's
                // x minus 24.
                rectDesc[0] = Screendx - width / 2;
                rectDesc[1] = Screendy - height / 2;
                rectDesc[2] = width;
                rectDesc[3] = height;
            } else if (attackType == 0) {                                           
                temp = role.getBattleArea().getAttackRectangle(direct);
                rectDesc = new int[4];
                rectDesc[0] = temp[0] + dx;
                rectDesc[1] = temp[1] + dy;
                rectDesc[2] = temp[2];
                rectDesc[3] = temp[3];
            } else if (attackType == 4 || attackType == 6) {// 矩形范围
                int Screendx = dx;
                int Screendy = dy;
                int width = radius << 4;
                int height = radius << 4;
                rectDesc = new int[4];
                // For example, range 2 and radius 3 facing right give a 48-wide square starting 32
                // to the right of the caster; facing left it starts 32 to the left and still
                // extends rightward by its width.
                rectDesc[0] = Screendx;
                rectDesc[1] = Screendy - height / 2;
                if (direct == (byte)1) {
                    rectDesc[0] -= (range << 4);
                } else if (direct == (byte)0) {
                    rectDesc[0] += (range << 4);
                }
                rectDesc[2] = width;
                rectDesc[3] = height;
            }
        }
        // Both boxes are in screen coordinates as x, y, width and height.
        return Rectangle.collision(rectDesc[0], rectDesc[1], rectDesc[2], rectDesc[3], rectTar[0], rectTar[1], rectTar[2], rectTar[3]);
    }

    /**
     * 近战攻击碰撞
     *
     * @return true 可以打到 false 不能够打到
     */
    public boolean isAttackTarget(Role target) {
        if (target == null) {
            return false;
        }
        // The melee box faces direction 0 when the target's x is greater, otherwise 1, matching
        // the direction rule of the ranged test.
        short[] rectDec = role.getBattleArea().getAttackRectangle(target.getX() > role.getX() ? (byte)0 : (byte)1);
        short[] rectTar = target.getBattleArea().getAttackedRectangle(target.getDirectionFace());
        return isAttackTarget(rectDec, rectTar, target);
    }

    public boolean isAttackTarget(short[] rectDec, short[] rectTar, Role tarRole) {
        // The target's screen y is lowered by 5 when the caster's y is greater and raised by 5
        // when it is smaller. The caster's screen x is shifted by 9 away from the target before
        // the two boxes are compared.
        int tempY = tarRole.getScreenY();
        if(role.getY()>tarRole.getY()){
           tempY -= 5;
        }else if(role.getY()<tarRole.getY()){
           tempY += 5;
        }
        return RoleContainer.checkRect(rectDec, rectTar, tarRole.getX() > role.getX() ? role.getScreenX() - 9 : role.getScreenX() + 9, role.getScreenY(), tarRole.getScreenX(), tempY);
    }

    // 学习技能后刷新技能
    public void updateSkillValue(SkillValue skillValue) {
        // Only a CondottiereRole reacts. For any other role the call has no effect.
        if(role instanceof  CondottiereRole){
            //更新技能列表
            int num = 0;
            byte i;
            if(skillEquip!=null){
                for(i = 0;i<skillEquip.length;i++){
                    if(skillEquip[i]!=null){
                        num++;
                        // A learned skill whose id is already held replaces the SkillValue in that
                        // SkillEquip and returns, so its slot and cooldown object are kept.
                        if(skillEquip[i].skill.id==skillValue.id){
                            skillEquip[i].skill = skillValue;
                            return;
                        }
                   }
               }
            }
            if(skillEquip2!=null){
                for(i = 0;i<skillEquip2.length;i++){
                    if(skillEquip2[i]!=null){
                        num++;
                        if(skillEquip2[i].skill.id==skillValue.id){
                            skillEquip2[i].skill = skillValue;
                            return;
                        }
                   }
               }
            }
            if(skillEquip3!=null){
                num++;
                if(skillEquip3.skill.id==skillValue.id){
                    skillEquip3.skill = skillValue;
                    return;
                }
            }
            // A new skill of type 0 is not added, matching initSkillEquip, which gives such values
            // no slot.
            if(skillValue.skillType==0){//普通技能
                return;
            }
            // After a full scan without a match, num counts every held skill; one more place is
            // added for the new one. For example, four primary and two second-set skills give an
            // array of seven.
            num++;
            SkillValue[] value = new SkillValue[num];
            num = 0;
            // Primary skills are passed first, then the second set, the extra skill and the new
            // one. When two skills map to the same slot, the one that was primary is placed in
            // skillEquip again.
            if(skillEquip!=null){
                for(i = 0;i<skillEquip.length;i++){
                    if(skillEquip[i]!=null)
                        value[num++]  = skillEquip[i].skill;
                 }
            }
            if(skillEquip2!=null){
                for(i = 0;i<skillEquip2.length;i++){
                    if(skillEquip2[i]!=null)
                        value[num++]  = skillEquip2[i].skill;
                 }
            }
            if(skillEquip3!=null){
                value[num++]  = skillEquip3.skill;
            }
            value[num] = skillValue;
            // initSkillEquip builds new SkillEquip objects, so state kept in the old objects is
            // not carried over.
            initSkillEquip(value);
        }
    }
}
