/*
 * Menu command that has the global participant's daemon tool restart the daemon in debug mode,
 * enabled only when daemon commands are visible.
 */
package com.solmerix.hq.eclipse.handlers;

import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.daemon.DaemonHandler;
import com.solmerix.hq.eclipse.CodeInsightsCore;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Command handler to restart the daemon in debug mode. Can be invoked from the menus.
 *
 */
public class RestartDaemonDebugHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// perform is called on the calling thread, and null is returned as the result.
		ParticipantService.INSTANCE.getParticipant(CodeInsightsCore.GLOBAL_CONTEXT).getDaemonTool()
				.perform(DaemonHandler.IDaemonTool.Command.RESTART_DEBUG);

		return null;
	}

	/**
	 * Shares the COLLAB_FREE check with the other daemon handlers.
	 */
	public boolean isEnabled() {
		return DaemonCommandVisibilityTester.isVisible();
	}
}
