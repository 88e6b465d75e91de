package com.solmerix.hq.eclipse.handlers;

import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.daemon.DaemonHandler;
import com.solmerix.hq.eclipse.CodeInsightsCore;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Command handler to reinstall some daemon things. Can be invoked from the menus.
 *
 */
public class ReinstallDaemonHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The global participant holds the daemon tool; the command
		// runs synchronously in execute.
		ParticipantService.INSTANCE.getParticipant(CodeInsightsCore.GLOBAL_CONTEXT).getDaemonTool()
				.perform(DaemonHandler.IDaemonTool.Command.REINSTALL);

		return null;
	}

	/**
	 * Enablement is recomputed on each query, so a system mode change to or from COLLAB_FREE takes
	 * effect without restarting.
	 */
	public boolean isEnabled() {
		return DaemonCommandVisibilityTester.isVisible();
	}
}
