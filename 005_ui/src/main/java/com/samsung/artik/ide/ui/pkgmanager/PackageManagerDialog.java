/*
 * Lets the user choose which SDK and toolchain packages should be installed, using one checkbox
 * table per kind where a checked row means the package should end up installed. Once the dialog is
 * created, create fills both tables from the package manager and checks the installed rows. Each
 * toggle then refreshes that row's Action label and enables Apply only while some row differs from
 * its installed state. Pressing Apply asks for confirmation, closes the dialog, and runs installs
 * and then removals in a cancelable progress dialog, reporting any error in an error dialog.
 */
package com.samsung.artik.ide.ui.pkgmanager;

import com.samsung.artik.ide.core.pkgmanager.IPackage;
import com.samsung.artik.ide.core.pkgmanager.PackageManager;
import com.samsung.artik.ide.core.utils.Logger;
import com.samsung.artik.ide.ui.Activator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class PackageManagerDialog extends StatusDialog {

	private CheckboxTableViewer sdkTable;
	private CheckboxTableViewer toolchainTable;
	
	/**
	 * Read when the dialog object is built, so the plug-in must already be started; it is returned
	 * as the bounds store so a resized size is kept between openings.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();
	/**
	 * Assigned in create; the label providers and the package lists read it, so they rely on
	 * create having run first.
	 */
	private PackageManager pkgManager;
	
	public PackageManagerDialog(Shell parent) {
		super(parent);

		setStatusLineAboveButtons(false);
	}
	
	// Dialog settings & size
	
	@Override
	protected int getDialogBoundsStrategy() {
		return DIALOG_PERSISTSIZE;
	}
	
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return settings;
	}
	
	protected IDialogSettings getDialogSettings() {
		return settings;
	}
	
	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		
		// Falls back to 800x600 when either side is too small, resetting both sides: a stored
		// 1024x500 gives 800x600, while 1024x768 is kept.
		if (size == null || size.x < 800 || size.y < 600) {
			return new Point(800, 600);
		}
		
		return size;
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("ARTIK Packager Manager");
	}
	
	// Dialog Area Creation
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Select the packages to install or remove");
		label.setFont(JFaceResources.getBannerFont());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
		
		label = new Label(composite, SWT.NONE);
		label.setText("Check the packages to install or keep, and uncheck installed packages to remove them");
		GridDataFactory.fillDefaults().grab(true, false).indent(10, 0).applyTo(label);
		
		sdkTable = createTable(composite, "SDKs");
		toolchainTable = createTable(composite, "Toolchains");
		
		return composite;
	}
	
	private CheckboxTableViewer createTable(Composite parent, String label) {
		Label tableLabel = new Label(parent, SWT.NONE);
		tableLabel.setText(label);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(tableLabel);
		
		Composite tableComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tableComposite);
		
		// The viewer's table is the only child of tableComposite, which the TableColumnLayout set
		// below needs in order to share the width among the columns.
		final CheckboxTableViewer tv = CheckboxTableViewer.newCheckList(tableComposite,
				SWT.FULL_SELECTION | SWT.BORDER | SWT.READ_ONLY);
	    GridDataFactory.fillDefaults().grab(true, true).applyTo(tv.getControl());
	    tv.getTable().setHeaderVisible(true);
	    tv.getTable().setLinesVisible(true);
	    tv.setContentProvider(new ArrayContentProvider());
	    tv.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Passing true for updateLabels recomputes the row's Action text, which depends on
				// the new check state.
				tv.refresh(event.getElement(), true);
				PackageManagerDialog.this.checkStateChanged();
			}
		});
	    
	    TableViewerColumn nameColumn = new TableViewerColumn(tv, SWT.LEFT);
	    nameColumn.getColumn().setText("Name");
	    nameColumn.setLabelProvider(new ColumnLabelProvider() {
    		@Override
    		public String getText(Object element) {
    			IPackage pkg = (IPackage) element;
    			return pkg.label() + " " + pkg.version();
    		}
	    });
	    
	    TableViewerColumn installedColumn = new TableViewerColumn(tv, SWT.LEFT);
	    installedColumn.getColumn().setText("Installed");
	    installedColumn.setLabelProvider(new ColumnLabelProvider() {
    		@Override
    		public String getText(Object element) {
    			IPackage pkg = (IPackage) element;
    			return pkgManager.isInstalled(pkg) ? "Yes" : "No"; 
    		}
	    });
	    
	    TableViewerColumn actionColumn = new TableViewerColumn(tv, SWT.LEFT);
	    actionColumn.getColumn().setText("Action");
	    actionColumn.setLabelProvider(new ColumnLabelProvider() {
    		@Override
    		public String getText(Object element) {
    			IPackage pkg = (IPackage) element;
    			// The check state is the target state and is compared with the installed state:
    			// checked and not installed gives Install, unchecked and installed gives
    			// Uninstall, and a row that already matches gives None.
    			boolean checked = tv.getChecked(element);
    			if (checked) {
    				return pkgManager.isInstalled(pkg) ? "None" : "Install";
    			} else {
    				return pkgManager.isInstalled(pkg) ? "Uninstall" : "None";
    			}
    		}
	    });
	    
	    TableColumnLayout layout = new TableColumnLayout();
	    // The weights split the table width 60/20/20 among the name, installed and action columns,
	    // and the split is recomputed when the table resizes.
	    layout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(60));
	    layout.setColumnData(installedColumn.getColumn(), new ColumnWeightData(20));
	    layout.setColumnData(actionColumn.getColumn(), new ColumnWeightData(20));
	    tableComposite.setLayout(layout);
	    
	    return tv;
	}
	
	private void checkStateChanged() {
		// Clears any earlier status message; Apply stays enabled only while at least one package
		// would be installed or removed.
		updateStatus(Status.OK_STATUS);
		getButton(IDialogConstants.OK_ID).setEnabled(!packagesToInstall().isEmpty() || !packagesToRemove().isEmpty());
	}
	
	/**
	 * Collects, across both tables, the packages that are checked but not installed, SDKs first;
	 * it needs the table inputs set in create.
	 */
	private Collection<IPackage> packagesToInstall() {
		List<IPackage> pkgs = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Collection<IPackage> sdks = (Collection<IPackage>) sdkTable.getInput(); 
		for (IPackage sdk : sdks) {
			boolean checked = sdkTable.getChecked(sdk);
			if (checked && !pkgManager.isInstalled(sdk)) {
				pkgs.add(sdk);
			}
		}
		@SuppressWarnings("unchecked")
		Collection<IPackage> toolchains = (Collection<IPackage>) toolchainTable.getInput();
		for (IPackage toolchain : toolchains) {
			boolean checked = toolchainTable.getChecked(toolchain);
			if (checked && !pkgManager.isInstalled(toolchain)) {
				pkgs.add(toolchain);
			}
		}
		return pkgs;
	}
	
	/**
	 * Mirror of packagesToInstall: collects the installed packages whose rows are unchecked, SDKs
	 * first.
	 */
	private Collection<IPackage> packagesToRemove() {
		List<IPackage> pkgs = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Collection<IPackage> sdks = (Collection<IPackage>) sdkTable.getInput(); 
		for (IPackage sdk : sdks) {
			boolean checked = sdkTable.getChecked(sdk);
			if (!checked && pkgManager.isInstalled(sdk)) {
				pkgs.add(sdk);
			}
		}
		@SuppressWarnings("unchecked")
		Collection<IPackage> toolchains = (Collection<IPackage>) toolchainTable.getInput();
		for (IPackage toolchain : toolchains) {
			boolean checked = toolchainTable.getChecked(toolchain);
			if (!checked && pkgManager.isInstalled(toolchain)) {
				pkgs.add(toolchain);
			}
		}
		return pkgs;
	}
	
	@Override
	public void create() {
		// super.create builds the dialog area and buttons, so the tables and the OK button exist
		// before they are filled and relabeled below.
		super.create();
		
		getButton(IDialogConstants.OK_ID).setText("Apply");
		
		try {
			pkgManager = PackageManager.INSTANCE();
			
			sdkTable.setInput(pkgManager.availableSDKs());
			for (IPackage pkg : pkgManager.availableSDKs()) {
				if (pkgManager.isInstalled(pkg)) {
					// setChecked fires no check-state event, so the row is refreshed here to
					// update its Action label.
					sdkTable.setChecked(pkg, true);
					sdkTable.refresh(pkg, true);
				}
			}
			
			toolchainTable.setInput(pkgManager.availableToolchains());
			for (IPackage pkg : pkgManager.availableToolchains()) {
				if (pkgManager.isInstalled(pkg)) {
					toolchainTable.setChecked(pkg, true);
					toolchainTable.refresh(pkg, true);
				}
			}
			
			// Right after filling, nothing differs from the installed state, so this leaves Apply
			// disabled at first.
			checkStateChanged();
		} catch (Exception e) {
			// On failure the error is shown in the status line and logged; the tables keep
			// whatever input was set before the exception.
			updateStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to retrieve packages: " + e.getLocalizedMessage()));
			Logger.logError(e.getLocalizedMessage());
		}
	}
	
	@Override
	protected void okPressed() {
		MessageBox confirmation = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		confirmation.setText("ARTIK Packager Manager");
		// The message lists installs and then removals, one label and version per line; for one
		// install and no removals it holds the install heading, a blank line, that package, a
		// blank line, and then the closing question.
		StringBuilder sb = new StringBuilder();
		
		Collection<IPackage> packagesToInstall = packagesToInstall();
		
		if (!packagesToInstall.isEmpty()) {
			sb.append("The following packages will be installed:");
			sb.append("\n").append("\n");
			for (IPackage pkg : packagesToInstall) {
				sb.append(pkg.label() + " " + pkg.version());
				sb.append("\n");
			}
			sb.append("\n");
		}
		
		Collection<IPackage> packagesToRemove = packagesToRemove();
		
		if (!packagesToRemove.isEmpty()) {
			sb.append("The following packages will be removed:");
			sb.append("\n").append("\n");
			for (IPackage pkg : packagesToRemove) {
				sb.append(pkg.label() + " " + pkg.version());
				sb.append("\n");
			}
			sb.append("\n");
		}
		
		sb.append("Do you want to proceed?");
		
		confirmation.setMessage(sb.toString());
		// Cancelling leaves the dialog open with the selection unchanged.
		if (confirmation.open() != SWT.OK) {
			return;
		}
		
		// Closes this dialog with the OK return code before any package work starts.
		super.okPressed();
		
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
		try {
			// The first argument forks the work onto a non-UI thread and the second makes it
			// cancelable.
			dialog.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					// One tick per package: with 2 installs and 1 removal the total is 3, so
					// install gets a split of 2 and uninstall a split of 1.
					SubMonitor progress = SubMonitor.convert(monitor, "Applying changes...", 
							packagesToInstall.size() + packagesToRemove.size());
					try {
						if (!packagesToInstall.isEmpty()) {
							pkgManager.install(packagesToInstall, progress.split(packagesToInstall.size()));
						}
						
						// Removals are skipped if the user cancelled during installation.
						if (!packagesToRemove.isEmpty() && !progress.isCanceled()) {
							pkgManager.uninstall(packagesToRemove, progress.split(packagesToRemove.size()));
						}
					} catch (Exception e) {
						// The runnable runs off the UI thread, so the logging and the error dialog
						// are moved onto the display thread.
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								Logger.logException(e);
								ErrorDialog.openError(getShell(), "Error", e.getLocalizedMessage(),
										Logger.createStatus(IStatus.ERROR, 
												e.getLocalizedMessage(), e), IStatus.ERROR);
							}
						});
					}
				}
			});
		} catch (Exception e) {
			// Covers failures raised by the progress dialog's run itself, such as an interrupted
			// or failed runnable, and is already on the UI thread.
			Logger.logException(e);
			ErrorDialog.openError(getShell(), "Error", e.getLocalizedMessage(),
					Logger.createStatus(IStatus.ERROR, 
							e.getLocalizedMessage(), e), IStatus.ERROR);
		}
	}

}
