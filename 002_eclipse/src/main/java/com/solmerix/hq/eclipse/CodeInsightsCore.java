/*
 * Acts as the plug-in activator and shared entry point. start records the single instance and
 * bundle context, begins proxy tracking and registers the Eclipse participant provider.
 * earlyStartup waits until the UI thread runs, starts the status bar, and then schedules a
 * background job that wires and starts the daemon, authentication, system setup and phone home
 * services. Static helpers send messages to the plug-in log while an instance is active, print
 * trace lines when tracing is on, resolve OSGi services through the stored context, and serve
 * bundle icons under lower-cased keys.
 */
package com.solmerix.hq.eclipse;

import com.solmerix.hq.IParticipant;
import com.solmerix.hq.IProxyProvider;
import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.auth.AuthenticationService;
import com.solmerix.hq.daemon.DaemonService;
import com.solmerix.hq.eclipse.core.events.EclipseParticipantProvider;
import com.solmerix.hq.eclipse.core.ui.InsightsStatusBarManager;
import com.solmerix.hq.eclipse.core.util.ProxyUtil;
import com.solmerix.hq.model.DeploymentType;
import com.solmerix.hq.system.PhoneHomeService;
import com.solmerix.hq.system.SystemSetupService;

import java.net.Proxy;
import java.net.URL;
import java.util.Optional;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class CodeInsightsCore extends AbstractUIPlugin implements IStartup {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.solmerix.hq.eclipse";

	/**
	 * Read once when the class loads, from the system property solmerix.hq.trace; changing the
	 * property afterwards has no effect.
	 */
	private static boolean DEBUG_TRACE = Boolean.getBoolean("solmerix.hq.trace");

	public static String IDE_ID = "eclipse";

	// The shared instance
	private static CodeInsightsCore plugin;
	private static BundleContext context;

	/**
	 * Passed as the context key to every forContext and getParticipant call in these files, so
	 * they all address one shared set of services.
	 */
	public static final Object GLOBAL_CONTEXT = new Object(); // used for getting daemon, auth, syssetup services

	/*
	 * The constructor
	 */
	public CodeInsightsCore() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
    public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		// The instance and context are stored before anything else runs here, so logging and
		// getService work for the rest of start.
		plugin = this;
		context = bundleContext;

		ProxyUtil.startTracking(getBundle(), bundleContext);

		// Register the Eclipse platform participant implementation
		ParticipantService.INSTANCE.setProvider(new EclipseParticipantProvider());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
    public void stop(BundleContext bundleContext) throws Exception {
		// Clearing the instance first makes logger() empty, so log calls made during and after
		// shutdown are dropped.
		plugin = null;
		super.stop(bundleContext);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static CodeInsightsCore getDefault() {
		return plugin;
	}

	// Shortcut functions for logging exceptions and messages
	public static void log(String s) {
		logger().ifPresent(log -> log.log(new Status(IStatus.INFO, CodeInsightsCore.PLUGIN_ID, s)));
	}

	public static void log(String msg, int status) {
		logger().ifPresent(log -> log.log(new Status(status, CodeInsightsCore.PLUGIN_ID, msg)));
	}

	public static void log(String msg, int status, Throwable exception) {
		logger().ifPresent(log -> log.log(new Status(status, CodeInsightsCore.PLUGIN_ID, msg, exception)));
	}

	public static void log(String msg, Throwable exception) {
		logger().ifPresent(log -> log.log(new Status(IStatus.ERROR, CodeInsightsCore.PLUGIN_ID, msg, exception)));
	}

	/**
	 * Empty before start, after stop, or when getLog returns null. Every log overload goes through
	 * here, so in those cases its message is discarded without error.
	 */
	public static Optional<ILog> logger() {
		if (getDefault() == null) {
			return Optional.empty();
		}
		ILog log = getDefault().getLog();
		if (log != null) {
			return Optional.of(log);
		}
		return Optional.empty();
	}
	
	/**
	 * Prints to standard output, not to the plug-in log, and only when tracing was enabled when
	 * the class loaded.
	 */
	public static void debug(String msg) {
		if (DEBUG_TRACE) {
			System.out.println(msg);
		}
	}
	
	public static boolean isNetworkTracingToConsole() {
		return DEBUG_TRACE;
	}

	/**
	 * A bare throwable is recorded as a warning with a fixed text, whereas log(String, Throwable)
	 * records an error.
	 */
	public static void log(Throwable exception) {
		logger().ifPresent(log -> log.log(new Status(IStatus.WARNING, CodeInsightsCore.PLUGIN_ID,
				"A low-level error has occurred in SolmeRix", exception)));
	}

	@Override
	public void earlyStartup() {

		// Wires up and starts the daemon, auth, system setup and phone home services
		Job initializeJob = new Job("") {
			@Override
			protected IStatus run(IProgressMonitor pm) {
				// All listeners and subscriptions are connected before any service's startup is
				// called, so they are in place when startup runs.
				DaemonService daemonService = DaemonService.forContext(GLOBAL_CONTEXT);
				AuthenticationService authenticationService = AuthenticationService.forContext(GLOBAL_CONTEXT);
				authenticationService.addAuthListener(PhoneHomeService.INSTANCE);
				PhoneHomeService.INSTANCE.subscribe(authenticationService);

				SystemSetupService systemSetupService = SystemSetupService.forContext(GLOBAL_CONTEXT);
				PhoneHomeService.INSTANCE.subscribe(systemSetupService);
				systemSetupService.addSystemSetupListener(daemonService);
				systemSetupService.addSystemSetupListener(authenticationService);

				authenticationService.startup();
				systemSetupService.startup();

				// Read only after systemSetupService.startup has run, then handed to the phone
				// home service along with the deployment type.
				String homeUrl = systemSetupService.getHomeUrl();
				IProxyProvider proxyProvider= new IProxyProvider() {
					// Proxy settings are looked up for the home URL captured above and converted
					// to a java.net.Proxy.
					private final IParticipant participant = ParticipantService.INSTANCE.getParticipant(GLOBAL_CONTEXT);
					@Override
					public Optional<Proxy> detectProxy(String url) {
						return participant.detectProxy(homeUrl).map(com.solmerix.hq.utils.ProxyUtil::fromProxySettings);
					}
				};
				DeploymentType deploymentType = systemSetupService.getDeploymentType();

				PhoneHomeService.INSTANCE.startup(homeUrl, deploymentType, proxyProvider);

				return Status.OK_STATUS;
			}
		};
		// A system, non-user job stays out of the progress view and opens no progress dialog.
		initializeJob.setSystem(true);
		initializeJob.setUser(false);

		// Scheduling follows the status bar manager's startup in the same UI runnable, so the
		// service job can never begin before it.
		Display.getDefault().asyncExec(() -> {

			InsightsStatusBarManager.INSTANCE.startup();

			initializeJob.schedule();
		}); // once UI becomes available
	}

	public final static String ICON_NO_TASK = "icons/no-task-16.png";
	public final static String ICON_NO_DAEMON = "icons/no-daemon-16.png";
	public final static String ICON_ACTIVE_TASK = "icons/active-task-16.png";
	public final static String ICON_PAUSED_TASK = "icons/paused-task-16.png";
	public final static String ICON_CONNECT = "icons/connect-16.png";
	public final static String ICON_PRIVATE_FILE = "icons/no-daemon-16.png";

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		addImagesToRegistry(reg, CodeInsightsCore.ICON_NO_TASK, CodeInsightsCore.ICON_NO_DAEMON, CodeInsightsCore.ICON_ACTIVE_TASK, CodeInsightsCore.ICON_CONNECT, CodeInsightsCore.ICON_PAUSED_TASK);
	}

	protected void addImagesToRegistry(ImageRegistry reg, String... paths) {
		for (String path : paths) {
			// Keys are lower-cased here and in getImage, so any case variant of a path finds the
			// same entry.
			reg.put(path.toLowerCase(), createImageDescriptor(getBundle(), new Path(path)));
		}
	}

	/**
	 * Returns null when FileLocator finds no entry at that path in the bundle.
	 */
	public static ImageDescriptor createImageDescriptor(Bundle bundle, IPath path) {
		URL url = FileLocator.find(bundle, path, null);
		if (url != null) {
			return ImageDescriptor.createFromURL(url);
		}
		return null;
	}

	public Image getImage(String theKey) {
		return getImageRegistry().get(theKey.toLowerCase());
	}

	public ImageDescriptor getImageDescriptor(String theKey) {
		return getImageRegistry().getDescriptor(theKey);
	}

	public static <T> T getService(Class<T> serviceClass) {
		return (T) getService(serviceClass.getName());
	}

	/**
	 * Requires start to have stored the context, which is used without a check. Returns null when
	 * no service is registered under the name, and releases the reference in finally once the
	 * object is fetched.
	 */
	public static Object getService(String name) {
		ServiceReference<?> reference = context.getServiceReference(name);
		if (reference == null) return null;
		try {
			return context.getService(reference);
		} finally {
			context.ungetService(reference);
		}
	}

}
