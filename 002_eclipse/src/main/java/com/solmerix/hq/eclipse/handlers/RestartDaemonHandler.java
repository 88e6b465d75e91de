package com.solmerix.hq.eclipse.handlers;

import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.daemon.DaemonHandler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Command handler to restart the daemon. Can be invoked from the menus.
 *
 */
public class RestartDaemonHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Sends RESTART to the daemon tool of the participant returned for null; the handler
		// always returns null afterwards.
		ParticipantService.INSTANCE.getParticipant(null).getDaemonTool()
				.perform(DaemonHandler.IDaemonTool.Command.RESTART);

		return null;
	}

	/**
	 * Follows the shared tester so all daemon commands are enabled or disabled together by system
	 * mode.
	 */
	public boolean isEnabled() {
		return DaemonCommandVisibilityTester.isVisible();
	}
}
