/*
 * Decodes suit bonus data from a packet and appends the bonuses that apply to one body location to
 * a description. The constructor reads a count and then that many entries, each holding body
 * locations followed by props with an availability flag, a property id and a list of ints.
 * appendDesc resets the shared first flag, so the header is written once per call by whichever
 * entry matches first, and passes a running number from entry to entry.
 */
package data.item;

import data.PropID;

import net.Packet;

import tool.MultiText;

public class SuitItemProps {

    private byte suitNum;
    private boolean first;// 是否第一次调用
    private SuitItemProp[] props;

    public SuitItemProps(Packet in) {
        suitNum = in.decodeByte();
        props = new SuitItemProp[suitNum];
        for (int i = 0; i < suitNum; i++) {
            props[i] = new SuitItemProp(in);
        }
    }

    public StringBuffer appendDesc(StringBuffer sb, byte bodyloc) {
        first = true;
        sb.append("/m");
        // Numbering starts at 2 and rises by one for every property printed across all matching
        // entries, e.g. two matching entries with two props each give 2, 3, 4, 5.
        int index = 2;
        for (int i = 0; i < suitNum; i++) {
            SuitItemProp prop = props[i];
            index = prop.appendDesc(sb, bodyloc, index);
        }
        return sb;
    }

    private class SuitItemProp {

        // 装备了哪件物品，起效、穿戴的部位
        private byte effectBodyNum;
        private byte[] bodyLoc;

        // 加成属性
        private byte propSize;
        private byte[] available;
        private short[] propID;
        private byte[] variableNum;
        private int[][] variable;

        private int appendDesc(StringBuffer sb, byte bodyloc, int index) {
            for (int i = 0; i < effectBodyNum; i++) {
                // Only the first matching location counts; the break keeps a repeated location
                // from printing the props twice.
                if (bodyLoc[i] == bodyloc) {
                    for (int j = 0; j < propSize; j++) {
                        // A zero availability flag selects the first colour, any other value the
                        // second.
                        int color = available[j] == 0 ? 0x6a6c6a : 0x908858;
                        if (first) {
                            sb.append("/m").append(MultiText.getColorString(0x908858, "套装奖励:"));
                            first = false;
                        }
                        String text = PropID.getDesc(propID[j], variable[j]);
                        sb.append("/m").append(MultiText.getColorString(color, "(" + (index++) + "件)" + text));
                    }
                    break;
                }
            }
            return index;
        }

        private SuitItemProp(Packet in) {
            effectBodyNum = in.decodeByte();
            bodyLoc = new byte[effectBodyNum];
            for (int i = 0; i < effectBodyNum; i++) {
                bodyLoc[i] = in.decodeByte();
            }
            propSize = in.decodeByte();
            available = new byte[propSize];
            propID = new short[propSize];
            variableNum = new byte[propSize];
            variable = new int[propSize][];
            for (int i = 0; i < propSize; i++) {
                available[i] = in.decodeByte();
                propID[i] = in.decodeShort();
                variableNum[i] = in.decodeByte();
                variable[i] = in.decodeInts(variableNum[i]);
            }
        }
    }

}
