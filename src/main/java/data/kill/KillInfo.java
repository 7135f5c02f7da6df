/*
 * Plain data holder for one bounty entry whose public fields are filled by callers, with
 * getStateString turning the state code into text.
 */
package data.kill;

/**
 * 赏金信息。列表中显示的内容。
 */
public class KillInfo {

    // 悬赏id
    public int id;

    // 悬赏发起者名字
    public String issueName;
    public byte issueProf;

    // 悬赏目标名字
    public String targetName;
    public byte targetProf;

    // 完成者名字
    public String finishName;
    public byte finishProf;

    // 赏金类型
    public byte moneyType;// @see Money
    public int moneyValue;

    // 状态 0:未完成 1:已完成 2:待确认 3:已结束 4:已失效
    public byte state;

    // 说明
    public String explain;

    /**
     * Codes 0 to 4 pick the matching strState field; any other code returns null. The texts are
     * per-instance fields, so one entry's wording can change without affecting others.
     */
    public String getStateString() {
        String stateStr;
        switch (state) {
            case 0:
                stateStr = strState0;
                break;
            case 1:
                stateStr = strState1;
                break;
            case 2:
                stateStr = strState2;
                break;
            case 3:
                stateStr = strState3;
                break;
            case 4:
                stateStr = strState4;
                break;
            default:
                stateStr = null;
                break;
        }
        return stateStr;
    }

    public String strState0 = "未完成";
    public String strState1 = "已完成";
    public String strState2 = "待确认";
    public String strState3 = "已结束";
    public String strState4 = "已失效";

}
