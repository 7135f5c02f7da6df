/*
 * Uses the same split as RandInt but stores it in shorts, so each part and the sum are cut to 16
 * bits.
 */
package tool;

/**
 * <p>Title: 随机数工具</p>
 * <p>Description: 把一总数随机分成两个数</p>
 */
public class RandShort {

	private short firstPart;
	private short secondPart;
	
	public RandShort(int total) {
		init(total);
	}
	
	public void add( int addvalue ){
		init(firstPart+secondPart+addvalue);
	}

	public void init(int total) {
		if( total<10 ){
			// Totals under 10 get a negative first part, and the second part makes up the
			// difference.
			firstPart = (short)-Util.getRnd(1, 10);
			secondPart = (short)(total - firstPart);
		}else{
			firstPart = (short)Util.getRnd(2, total-2);
			secondPart = (short)(total - firstPart);
		}
	}

	public short getValue() {
		return (short)(firstPart + secondPart);
	}
}
