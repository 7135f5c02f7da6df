/*
 * Extends the bounty list entry with the remaining time and builds a multi-line description from
 * both.
 */
package data.kill;

import data.Ability;

import tool.MultiText;

/**
 * 赏金的详细信息。
 *
 */
public class KillDetail extends KillInfo {

    /**
     * 剩余时间的小时数。
     */
    public byte hour;

    /**
     * 剩余时间的分钟数。
     */
    public byte min;

    /**
     * Lines are joined with "/m"; both names are coloured by profession, and the state text comes
     * from getStateString, so an unknown state prints as "null" here.
     */
    public String getFullDesc() {
        StringBuffer sb = new StringBuffer();
        sb.append("悬赏目标：").append(MultiText.getColorString(Ability.getProfColor(targetProf), targetName));
        sb.append("/m").append("悬赏发起者：").append(MultiText.getColorString(Ability.getProfColor(issueProf), issueName));
        sb.append("/m").append("赏金：").append(MultiText.getMoney(moneyType, moneyValue));
        sb.append("/m").append("状态：").append(getStateString());
        sb.append("/m").append("剩余时间：").append(hour).append('时').append(min).append('分');
        sb.append("/m").append("说明：");
        sb.append("/m").append(explain);
        return sb.toString();
    }

}
