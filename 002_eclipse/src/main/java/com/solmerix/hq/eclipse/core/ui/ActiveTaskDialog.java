/*
 * Asks the user to start a new task with an optional project, continue a previous task, or end the
 * active task, and turns the choice into a task and project-id pair. Callers construct it, call
 * setInput before the dialog is created, open it and then read getValue. Creation runs
 * createDialogArea and the button bar inside super.createContents, then initialize fills the
 * combos and picks a radio, then setStatusMessage runs. Radio, focus and text listeners all route
 * through onRadioSelection and checkOKButton, which keep the OK button and project controls in
 * step with the selected radio.
 */
package com.solmerix.hq.eclipse.core.ui;

import com.solmerix.hq.eclipse.CodeInsightsCore;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.Task.TaskReference;
import com.solmerix.hq.utils.Pair;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Provides a dialog that queries the user for the active task.
 */
public class ActiveTaskDialog extends StatusDialog {

	private static final String DIALOG_TITLE = "SolmeRix";
	private static final String DIALOG_MESSAGE = "What task are you currently working on? A short descriptive name helps improve collaboration and transparency.";
	/**
	 * Shown as an error status only when authState is OFFLINE_AUTHORIZED.
	 */
	private static final String STATUS_NO_BACKEND = "Local daemon is not connected to backend (offline)";
	

	/**
	 * Kept so checkOKButton and onRadioSelection can enable or disable OK as the selection
	 * changes.
	 */
	private Button okButton;
	private Button newTaskRadio;
	private Text newTaskText;
	private Button continuingRadio;
	private Combo continuingCombo;
	/**
	 * Stays null unless an active task exists and ending is allowed, so every use checks for null
	 * first.
	 */
	private Button endTaskRadio;
	
	/**
	 * Null after Cancel; a pair of two nulls means end the active task; otherwise the chosen task
	 * and a project id or null.
	 */
	private Pair<TaskReference, String> value;
	private TaskReference activeTask;
	/**
	 * Never null after setInput; index i here matches entry i of continuingCombo.
	 */
	private TaskReference[] previousTasks;
	/**
	 * Stored as given; initialize reads its length, so it must be non-null, and index i matches
	 * entry i of projectCombo.
	 */
	private ProjectInfo[] suggestedProjects;
	private final AuthResult authState;
	private Combo projectCombo;
	private Label projectLabel;
	private boolean allowEndingTask;

	/**
	 * Create a new active task dialog.
	 */
	public ActiveTaskDialog(final Shell parentShell, final AuthResult authState, final boolean allowEndingTask) {
		super(parentShell);
		this.authState = authState;
		this.allowEndingTask = allowEndingTask;
		setStatusLineAboveButtons(true);
	}
	
	/**
	 * Must be called before create, since initialize reads these fields while the contents are
	 * built; a null previousTasks becomes an empty array, suggestedProjects is not defaulted.
	 */
	public void setInput(final TaskReference activeTask, final TaskReference[] previousTasks, final ProjectInfo[] suggestedProjects) {
		this.activeTask = activeTask;
		this.previousTasks = previousTasks != null ? previousTasks : new TaskReference[0];
		this.suggestedProjects = suggestedProjects;
	}
	
	/**
	 * Gets the value selected in the dialog. The first element contains the task and
	 * the second the project id.
	 */
	public Pair<TaskReference, String> getValue() {
		return value;
	}
	
	@Override
	public boolean isHelpAvailable() {
		return false;
	}
	
	@Override
	public void create() {
		super.create();
		// Runs after super.create, so the status line built during creation exists to show the
		// message.
		setStatusMessage();
	}
	
	@Override
	protected Control createContents(final Composite parent) {
		final Control control = super.createContents(parent);
		// Runs after super.createContents because the radios, combos and okButton it touches exist
		// only once the dialog area and button bar are built.
		initialize();
		return control;
	}
	
	/**
	 * Lays controls into a three-column grid about 300 dialog units wide, with the message on the
	 * first row spanning all columns.
	 */
	protected Control createDialogArea(final Composite parent) {		
		final GridLayout layout= new GridLayout();
		layout.numColumns= 3;
		layout.marginHeight= convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth= convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing= convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing= convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		
		final GridData layoutData= new GridData(GridData.FILL_BOTH);
		layoutData.widthHint= convertHorizontalDLUsToPixels(300);
		
		final Composite composite= new Composite(parent, SWT.NONE);
		composite.setLayout(layout);
		composite.setLayoutData(layoutData);
		applyDialogFont(composite);
		
		createMessage(composite);
		createControls(composite);
		return composite;
	}
	
	@Override
	protected void buttonPressed(final int buttonId) {
		// OK derives the value from whichever radio is selected; any other button clears it to
		// null.
		if (buttonId == IDialogConstants.OK_ID) {
			if(endTaskRadio != null && (endTaskRadio.getSelection())) {
				// Two nulls, not null, so callers can tell ending the task apart from cancelling.
				this.value = Pair.makePair(null, null);
			} else {
			// The continuing branch indexes previousTasks by combo selection; the radio is disabled
			// when the list is empty, so the selection is never -1 here.
			final TaskReference taskRef = newTaskRadio.getSelection() 
					? new TaskReference(null, newTaskText.getText()) 
							: previousTasks[continuingCombo.getSelectionIndex()];
			// A project id is sent only for a new task, and none when no project was suggested.
			final String projectId = newTaskRadio.getSelection() && projectCombo.getSelectionIndex() >= 0
					? suggestedProjects[projectCombo.getSelectionIndex()].id 
							: null;
			this.value = Pair.makePair(taskRef, projectId);
			}
		} else {
			this.value = null;
		}
		
		// The inherited handling closes the dialog for OK and Cancel, after value is set.
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		if(DIALOG_TITLE != null) {
			shell.setText(DIALOG_TITLE);
		}
	}
	
	@Override
	protected Control createButtonBar(final Composite parent) {
		// Other states keep the inherited button bar; only ONLINE_AUTHORIZED gets a bar holding
		// just the right-aligned buttons.
		if(authState != AuthResult.ONLINE_AUTHORIZED) {
			return super.createButtonBar(parent);
		}
		
	   final Composite composite= new Composite(parent, SWT.NONE);
       GridLayout layout = new GridLayout();
       // Starts at zero because createButton adds one column per button, giving two equal columns
       // for OK and Cancel.
       layout.numColumns = 0;
       layout.makeColumnsEqualWidth = true;
       layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
       layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
       layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
       layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
       composite.setLayout(layout);
       GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
       composite.setLayoutData(data);
       composite.setFont(parent.getFont());
	   createButtonsForButtonBar(composite);
		return composite;
	}
	 
	/**
	 * Creates the OK and Cancel buttons of this dialog's button bar.
	 *
	 * @param parent the parent composite to contain the buttons
	 */
	protected void createButtonsForButtonBar(final Composite parent) {
		 // OK is the default button.
		 okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);	
		 createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	 	
	private void createMessage(final Composite parent) {
		Label label= new Label(parent, SWT.WRAP);
		label.setText(DIALOG_MESSAGE);
		final GridData gd= new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		label.setFont(parent.getFont());
	}
	
	/**
	 * Fills the grid row by row: new-task radio and text spanning two columns; a blank cell, the
	 * project label and project combo; continuing radio and combo spanning two; and, when present,
	 * the end-task radio.
	 */
	private void createControls(final Composite parent) {

		newTaskRadio= new Button(parent, SWT.RADIO);
		final GridData ntrGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		ntrGD.verticalIndent = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		newTaskRadio.setText("New task:");
		newTaskRadio.setLayoutData(ntrGD);
		newTaskRadio.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				onRadioSelection();
			}
		});
		
		newTaskText= new Text(parent,SWT.BORDER|SWT.SINGLE);
		final GridData nttGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nttGD.verticalIndent = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		nttGD.horizontalSpan = 2;
		newTaskText.setLayoutData(nttGD);
		newTaskText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkOKButton();
			}
		});
		// Focusing the text selects the new-task radio; the others are cleared by hand because
		// setSelection on an SWT radio does not deselect its siblings nor fire selection events,
		// hence the explicit onRadioSelection call.
		newTaskText.addFocusListener(new FocusAdapter(){
		      public void focusGained(FocusEvent e){
		    	  newTaskRadio.setSelection(true);
		    	  continuingRadio.setSelection(false);
		    	  if(endTaskRadio != null) {
		    		  endTaskRadio.setSelection(false);
		    	  }
		    	  onRadioSelection();
		      }
		});
		
		//Label
		final Label blankLabel = new Label(parent, SWT.NONE);
		final GridData blGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		blankLabel.setLayoutData(blGD);
		
		//Project select
		projectLabel = new Label(parent, SWT.NONE);
		final GridData plGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		projectLabel.setText("Project:");
		projectLabel.setLayoutData(plGD);
		projectCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		final GridData pcGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		pcGD.horizontalIndent = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		projectCombo.setLayoutData(pcGD);
		
		continuingRadio= new Button(parent, SWT.RADIO);
		final GridData crGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		continuingRadio.setText("Continuing:");
		continuingRadio.setLayoutData(crGD);
		continuingRadio.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				onRadioSelection();
			}
		});
		continuingCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		final GridData ccGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		ccGD.horizontalSpan = 2;
		continuingCombo.setLayoutData(ccGD);
		// Mirrors the text focus rule: entering the combo selects the continuing radio and clears
		// the rest.
		continuingCombo.addFocusListener(new FocusAdapter(){
		      public void focusGained(FocusEvent e){
		    	  continuingRadio.setSelection(true);
		    	  newTaskRadio.setSelection(false);
		    	  if(endTaskRadio != null) {
		    		  endTaskRadio.setSelection(false);
		    	  }
		    	  onRadioSelection();
		      }
		});
		
		// Created only for an active task when ending is allowed; the label includes the active
		// task's name.
		if(activeTask != null && allowEndingTask) {
			endTaskRadio = new Button(parent, SWT.RADIO);
			final GridData etGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			etGD.horizontalSpan = 2;
			etGD.verticalIndent = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
			endTaskRadio.setText("End work on active task (" + activeTask.name + ")");
			endTaskRadio.setLayoutData(etGD);
			endTaskRadio.addSelectionListener(new SelectionAdapter() { 
				public void widgetSelected(SelectionEvent e) {
					onRadioSelection();
				}
			});
		}
		 
	}
	
	/**
	 * Adds names at their array index so buttonPressed can map combo indexes back to the arrays,
	 * and selects the first entry. With no previous tasks, continuing is disabled and new task
	 * forced, even with an active task; with previous tasks and an active task, continuing is
	 * chosen; otherwise new task.
	 */
	private void initialize() {
		if(previousTasks.length > 0) {
			for(int i = 0 ; i < previousTasks.length ; i++) {
				continuingCombo.add(previousTasks[i].name, i);
			}
			continuingCombo.select(0);
		}
		// Reads suggestedProjects without a null check; an empty array leaves projectCombo
		// unselected, giving a null project id.
		if(suggestedProjects.length > 0) {
			for(int i = 0 ; i < suggestedProjects.length ; i++) {
				projectCombo.add(suggestedProjects[i].name, i);
			}
			projectCombo.select(0);
		}
		
		if(previousTasks.length == 0) {
			continuingRadio.setSelection(false);
			continuingRadio.setEnabled(false);
			continuingCombo.setEnabled(false);
			newTaskRadio.setSelection(true);
		} else if(activeTask != null){
			continuingRadio.setSelection(true);
			newTaskRadio.setSelection(false);
		} else {
			newTaskRadio.setSelection(true);
			continuingRadio.setSelection(false);
		}
		// Brings the OK button and project controls in line with the radio chosen above.
		onRadioSelection();
	}
	
	/**
	 * New task enables the project controls and ties OK to the text; continuing or ending disables
	 * them and enables OK. With no radio selected nothing changes.
	 */
	private void onRadioSelection() {
		if(newTaskRadio.getSelection()) {
			checkOKButton();
			projectLabel.setEnabled(true);
			projectLabel.setRedraw(true);
			projectLabel.redraw();
			projectCombo.setEnabled(true);
		} else if(continuingRadio.getSelection()) {
			okButton.setEnabled(true);
			projectLabel.setEnabled(false);
			projectLabel.setRedraw(true);
			projectLabel.redraw();
			projectCombo.setEnabled(false);
		} else if(endTaskRadio != null && endTaskRadio.getSelection()) {
			okButton.setEnabled(true);
			projectLabel.setEnabled(false);
			projectLabel.setRedraw(true);
			projectLabel.redraw();
			projectCombo.setEnabled(false);
		}
	}
	
	private void checkOKButton() {
		// Whitespace counts as empty: "  " trims to "" and disables OK.
		okButton.setEnabled(!newTaskText.getText().trim().isEmpty());
	}
	
	private void setStatusMessage() {
		// Only OFFLINE_AUTHORIZED sets a status; every other state leaves it unchanged.
		switch(authState) {
		case OFFLINE_AUTHORIZED:
			updateStatus(new Status(IStatus.ERROR, CodeInsightsCore.PLUGIN_ID, STATUS_NO_BACKEND));
			break;
		default:
			break;
		}
	}
}
