/*
 * Contract for tasks run by DoingManager: a per-frame step, a finished flag, an all or queue
 * execution mode and a map or game range used for selective cleanup.
 */
package game;

/**
 * 业务队列中的执行者
 */
public interface IDoing {

	public static final byte EXECUTE_MODE_ALL = 0;
	public static final byte EXECUTE_MODE_QUEUE = 1;
	
	public static final byte RANGE_MAP = 0;
	public static final byte RANGE_GAME = 1;

	
	void doing();
	
	/**任务是否完成*/
	boolean isDoingOver();
	
	/**获取执行模式*/
	byte getExecuteMode();
	
	/**获取任务执行范围*/
	byte getRange();
}
