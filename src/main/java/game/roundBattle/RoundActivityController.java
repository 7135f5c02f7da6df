/*
 * Battle activity controller whose only action, on destroy, detaches itself from Battle.
 */
package game.roundBattle;

import game.ActivityController;

public class RoundActivityController extends ActivityController{

	@Override
	public void clean() {
		
	}

	@Override
	public void destroy() {
		Battle.getIns().activityController = null;
	}

	@Override
	public void init() {
		
	}

	
}
