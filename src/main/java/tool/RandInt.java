/*
 * Stores a total as two random parts whose sum getValue returns; add re-splits the new total.
 */
package tool;

/**
 * <p>Title: 随机数工具</p>
 * <p>Description: 把一总数随机分成两个数</p>
 */
public class RandInt {

	private int firstPart;
	private int secondPart;
	
	public RandInt(int total) {
		init(total);
	}
	
	public void add( int addvalue ){
		init(firstPart+secondPart+addvalue);
	}

	public void init(int total) {
		if( total<10 ){
			// Under 10, the first part is negative and the second makes up the difference.
			firstPart = -Util.getRnd(1, 10);
			secondPart = total - firstPart;
		}else{
			firstPart = Util.getRnd(2, total-2);
			secondPart = total - firstPart;
		}
	}

	public int getValue() {
		return firstPart + secondPart;
	}
}
