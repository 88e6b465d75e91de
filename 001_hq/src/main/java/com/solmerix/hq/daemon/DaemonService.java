/*
 * Keeps one DaemonService per context and turns the participant's daemon off in COLLAB_FREE mode
 * and on in every other mode whenever the system setup changes.
 */
package com.solmerix.hq.daemon;

import com.solmerix.hq.IParticipant;
import com.solmerix.hq.ISystemSetupListener;
import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.model.SystemMode;
import com.solmerix.hq.model.SystemSetup;

import java.util.Map;
import java.util.WeakHashMap;

public class DaemonService implements ISystemSetupListener {

	/**
	 * Weak keys let an instance go away once its context is no longer referenced elsewhere.
	 */
	private static final Map<Object, DaemonService> contextInstances = new WeakHashMap<Object, DaemonService>();

	private IParticipant participant;
	
	public static synchronized DaemonService forContext(Object context) {
		return contextInstances.computeIfAbsent(context, key -> new DaemonService(context));
	}
	
	private boolean isDaemonEnabled = false;

	private DaemonService(Object context) {
		participant = ParticipantService.INSTANCE.getParticipant(context);
	}
	
	@Override
	public void setupChanged(SystemSetup systemSetup) {
		SystemMode mode = systemSetup.getMode();
		if (mode == SystemMode.COLLAB_FREE) {
			// The flag starts false, so enableDaemon is only called when the wanted state differs
			// from the last one set.
			if (isDaemonEnabled) {
				participant.enableDaemon(false);
				isDaemonEnabled = false;
			}
		} else {
			if (!isDaemonEnabled) {
				participant.enableDaemon(true);
				isDaemonEnabled = true;
			}
		}
	}
	
}
