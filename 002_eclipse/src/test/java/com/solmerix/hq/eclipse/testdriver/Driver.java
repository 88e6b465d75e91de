package com.solmerix.hq.eclipse.testdriver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Test driver installed beside the plug-in in the IDE test: does what a user does (opens and
 * edits a file, answers the task dialog, clicks the status bar, runs a menu command) and writes
 * each step to driver.log under the insights root, which the test reads.
 */
public class Driver implements IStartup {

	private final Path root = Paths.get(System.getProperty("com.solmerix.hq.root"));
	private final Path daemonLog = root.resolve("daemon/solmerix-daemon.log");
	private final Path runtime = root.resolve("daemon/.runtime");

	@Override
	public void earlyStartup() {
		Thread thread = new Thread(this::drive, "HQ-Test-Driver");
		thread.setDaemon(true);
		thread.start();
	}

	private void drive() {
		try {
			step("waiting for the daemon and the sign-in");
			waitFor(() -> log().contains("connect ide=Eclipse"));
			waitFor(() -> log().contains("authState ONLINE_AUTHORIZED"));
			ui(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					if ("Authenticate with SolmeRix".equals(shell.getText())) {
						shell.close();
					}
				}
				return null;
			});

			step("opening and editing a file");
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
			project.create(null);
			project.open(null);
			IFile file = project.getFile("Main.java");
			file.create(new ByteArrayInputStream("class Main {}\n".getBytes()), true, null);
			ITextEditor mainEditor = ui(() -> {
				ITextEditor editor = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
				IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				document.replace(0, 0, "// edited\n");
				return editor;
			});

			step("choosing a new task");
			Shell dialog = waitForShell("SolmeRix");
			ui(() -> {
				Text name = find(dialog, Text.class, t -> true);
				Button ok = find(dialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText()));
				name.setText("");
				step("ok enabled with an empty name: " + ok.isEnabled());
				name.setText("Write docs");
				Combo projects = find(dialog, Combo.class, c -> c.indexOf("Billing Service") >= 0);
				projects.select(projects.indexOf("Billing Service"));
				ok.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			waitFor(() -> log().contains("getTaskResponse"));

			step("renaming the open file and moving its caret");
			file.move(file.getFullPath().removeLastSegments(1).append("Renamed.java"), true, null);
			ui(() -> {
				mainEditor.selectAndReveal(3, 0);
				return null;
			});
			waitFor(() -> log().contains("/demo/Renamed.java fileType=app event=browsing"));

			step("continuing the task from the status bar");
			Shell continueDialog = clickActiveTask();
			ui(() -> {
				find(continueDialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
				return null;
			});
			waitFor(() -> count("getTaskResponse") == 2);

			step("starting a new task after first choosing to end the active one");
			Shell switchDialog = clickActiveTask();
			ui(() -> {
				selectRadio(switchDialog, "End work on active task");
				Text name = find(switchDialog, Text.class, t -> true);
				name.notifyListeners(SWT.FocusIn, new Event());
				name.setText("Review docs");
				find(switchDialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
				return null;
			});
			waitFor(() -> count("getTaskResponse") == 3);

			debugTest();

			step("ending the task from the status bar");
			Shell endDialog = clickActiveTask();
			ui(() -> {
				selectRadio(endDialog, "End work on active task");
				find(endDialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
				return null;
			});
			waitFor(() -> log().contains("endTask"));

			step("restarting the daemon from its menu command");
			String pid = runtimePid();
			ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.solmerix.hq.eclipse.commands.restartDaemon", null));
			waitFor(() -> !pid.equals(runtimePid()) && log().split("connect ide=Eclipse", -1).length > 2);
			step("done");
		} catch (Throwable t) {
			step("failed: " + t);
		}
	}

	/** A Java class whose name holds "Test": a line breakpoint in it, then a debug launch that stops there. */
	private void debugTest() throws Exception {
		step("debugging a test class");
		IProject calc = ResourcesPlugin.getWorkspace().getRoot().getProject("calc");
		calc.create(null);
		calc.open(null);
		IProjectDescription description = calc.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		calc.setDescription(description, null);
		IFolder src = calc.getFolder("src");
		src.create(true, true, null);
		JavaCore.create(calc).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newContainerEntry(org.eclipse.core.runtime.Path.fromPortableString("org.eclipse.jdt.launching.JRE_CONTAINER")) },
				calc.getFullPath().append("bin"), null);
		IFile test = src.getFile("CalcTest.java");
		String source = "public class CalcTest {\n\tpublic static void main(String[] args) {\n\t\tint sum = 1 + 1;\n\t\tSystem.out.println(sum);\n\t}\n}\n";
		test.create(new ByteArrayInputStream(source.getBytes()), true, null);
		calc.build(IncrementalProjectBuilder.FULL_BUILD, null);
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
		ui(() -> {
			ITextEditor editor = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), test);
			IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			TextSelection line = new TextSelection(document, document.getLineOffset(2) + 2, 0);
			DebugUITools.getToggleBreakpointsTargetManager().getToggleBreakpointsTarget(editor, line).toggleLineBreakpoints(editor, line);
			return null;
		});
		waitFor(() -> DebugPlugin.getDefault().getBreakpointManager().getBreakpoints().length == 1);

		ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy config = launches.getLaunchConfigurationType("org.eclipse.jdt.launching.localJavaApplication").newInstance(null, "CalcTest");
		config.setAttribute("org.eclipse.jdt.launching.PROJECT_ATTR", "calc");
		config.setAttribute("org.eclipse.jdt.launching.MAIN_TYPE", "CalcTest");
		ILaunchConfiguration saved = config.doSave();
		// a launch made by code, without a configuration, beside one of the test's configuration
		ILaunch[] added = { new Launch(null, ILaunchManager.RUN_MODE, null), new Launch(saved, ILaunchManager.RUN_MODE, null) };
		launches.addLaunches(added);
		waitFor(() -> count(" event=testing") == 1);
		launches.removeLaunches(added);
		ILaunch launch = saved.launch(ILaunchManager.DEBUG_MODE, null);
		waitFor(() -> count("CalcTest.java fileType=test event=debugging") >= 2);
		launch.terminate();
	}

	private int count(String part) {
		return log().split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** Clicks the status-bar item of the active task; returns the task dialog that it opens. */
	private Shell clickActiveTask() throws Exception {
		waitFor(() -> ui(() -> findStatusLabel("Active") != null));
		ui(() -> {
			findStatusLabel("Active").notifyListeners(SWT.MouseDown, new Event());
			return null;
		});
		return waitForShell("SolmeRix");
	}

	/** Selects the radio button whose label starts with the given text, and clears the others. */
	private static void selectRadio(Shell dialog, String label) {
		for (Button radio : all(dialog, Button.class)) {
			if ((radio.getStyle() & SWT.RADIO) != 0) {
				radio.setSelection(radio.getText().startsWith(label));
			}
		}
	}

	private CLabel findStatusLabel(String text) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		List<CLabel> labels = all(shell, CLabel.class);
		return labels.stream().filter(l -> text.equals(l.getText())).findFirst().orElse(null);
	}

	private Shell waitForShell(String title) throws Exception {
		AtomicReference<Shell> found = new AtomicReference<>();
		waitFor(() -> ui(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (title.equals(shell.getText()) && shell.isVisible()) {
					found.set(shell);
					return true;
				}
			}
			return false;
		}));
		return found.get();
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
		return all(parent, type).stream().filter(test).findFirst().orElseThrow(() -> new IllegalStateException("no " + type.getSimpleName()));
	}

	private static <T extends Control> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(all((Composite) child, type));
			}
		}
		return found;
	}

	private interface UiCall<T> {
		T call() throws Exception;
	}

	private static <T> T ui(UiCall<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw new IllegalStateException(error.get());
		}
		return result.get();
	}

	private String runtimePid() {
		Properties properties = new Properties();
		try (var in = Files.newInputStream(runtime)) {
			properties.load(in);
		} catch (IOException e) {
			return "";
		}
		return properties.getProperty("pid", "");
	}

	private String log() {
		try {
			return Files.exists(daemonLog) ? Files.readString(daemonLog) : "";
		} catch (IOException e) {
			return "";
		}
	}

	private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.get()) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("timed out");
			}
			Thread.sleep(250);
		}
	}

	private void step(String message) {
		try {
			Files.createDirectories(root);
			Files.writeString(root.resolve("driver.log"), message + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
