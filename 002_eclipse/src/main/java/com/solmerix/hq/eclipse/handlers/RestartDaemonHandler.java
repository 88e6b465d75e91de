package com.solmerix.hq.eclipse.handlers;

import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.daemon.DaemonHandler;
import com.solmerix.hq.eclipse.CodeInsightsCore;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Command handler to restart the daemon. Can be invoked from the menus.
 *
 */
public class RestartDaemonHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Sends RESTART to the daemon tool of the global participant; the handler
		// always returns null afterwards.
		ParticipantService.INSTANCE.getParticipant(CodeInsightsCore.GLOBAL_CONTEXT).getDaemonTool()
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
