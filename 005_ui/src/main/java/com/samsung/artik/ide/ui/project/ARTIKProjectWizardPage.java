/*
 * Provides the single CDT project wizard page where the user picks an ARTIK SDK, then one of its
 * toolchains, then an example or template project, since each later choice depends on the SDK.
 * createControl builds two combo viewers and a tree viewer, and finds which SDKs to offer from the
 * previous CDTMainWizardPage by reading the selected template id through reflection. Selecting an
 * SDK refills the toolchain combo and the project tree. Each selection listener calls
 * updateStatus, which decides whether the page is complete. getPageData then returns the chosen
 * ids, project path and label under the four key constants.
 */
package com.samsung.artik.ide.ui.project;

import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.sdk.ISDKProjectMetadata;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.core.toolchain.IToolchain;
import com.samsung.artik.ide.core.toolchain.ToolchainManager;
import com.samsung.artik.ide.core.utils.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.cdt.ui.templateengine.AbstractWizardDataPage;
import org.eclipse.cdt.ui.wizards.CDTMainWizardPage;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * There is only one Wizard page for selecting the SDK, Toolchain and project, since the later depends on the former
 */
@SuppressWarnings("restriction")
public class ARTIKProjectWizardPage extends AbstractWizardDataPage {
    /**
     * Keys of the map returned by getPageData; the values are the selected SDK id, toolchain id,
     * project path and project label.
     */
    public static final String SDK_ID = "artikSDKID"; //$NON-NLS-1$
    public static final String TOOLCHAIN_ID = "artikToolchainID"; //$NON-NLS-1$
    public static final String PROJECT_PATH = "artikProjectPath"; //$NON-NLS-1$
    public static final String PROJECT_LABEL = "artikProjectLabel"; //$NON-NLS-1$
    private ComboViewer sdkSelector;
    private ComboViewer toolchainSelector;
    private TreeViewer projectSelector;
    private Text descriptionText;


    /**
     * Folder node for the project tree, grouping an SDK's examples or templates under a fixed
     * label; it is never itself a valid project choice.
     */
    private static class RootNode {
        String label;
        Collection<?> children;

        RootNode(String theLabel, Collection<?> theChildren) {
            this.label = theLabel; 
            this.children = theChildren;
        }
    }

    /**
     * updateStatus runs before createControl, so its null checks apply and the page starts out
     * incomplete.
     */
    public ARTIKProjectWizardPage() {
        super(ARTIKProjectWizardPage.class.getSimpleName(), "SDK, Toolchain and Project Selection", null); //$NON-NLS-1$
        this.setDescription("Select the ARTIK SDK, toolchain and project");
        updateStatus();
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(composite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        Label label = new Label(composite, SWT.WRAP);
        GridDataFactory.fillDefaults().grab(false, false).align(SWT.LEFT, SWT.CENTER).applyTo(label);
        label.setText("ARTIK SDK");
        this.sdkSelector = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(this.sdkSelector.getControl());
        this.sdkSelector.setContentProvider(new ArrayContentProvider());
        this.sdkSelector.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                ISDK sdk = (ISDK) element;
                return sdk.getLabel() + " " + sdk.getVersion();
            }   
        });
        // Fires when the first SDK is selected at the end of createControl, after the toolchain
        // and project viewers exist, and on every later SDK change.
        this.sdkSelector.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                Collection<IToolchain> toolchains = ToolchainManager.INSTANCE().getToolchainsForSDK((ISDK) sdkSelector.getStructuredSelection().getFirstElement());
                toolchainSelector.setInput(toolchains);
                // if there is only one toolchain, select it
                if (toolchains.size() == 1) {
                    toolchainSelector.setSelection(new StructuredSelection(toolchains.iterator().next()));
                }
                // The SDK object itself is the tree input; getElements below turns it into the
                // Examples and Templates folders.
                projectSelector.setInput(sdkSelector.getStructuredSelection().getFirstElement());
                // Expands the folders so projects are visible at once, without the user opening
                // them.
                projectSelector.expandAll();
                updateStatus();
            }               
        });
        label = new Label(composite, SWT.WRAP);
        GridDataFactory.fillDefaults().grab(false, false).align(SWT.LEFT, SWT.CENTER).applyTo(label);
        label.setText("Toolchain");
        this.toolchainSelector = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(this.toolchainSelector.getControl());
        this.toolchainSelector.setContentProvider(new ArrayContentProvider());
        this.toolchainSelector.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                IToolchain toolchain = (IToolchain) element;
                return toolchain.getLabel() + " " + toolchain.getVersion();
            }   
        });
        this.toolchainSelector.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateStatus();
            }                   
        });
        this.projectSelector = new TreeViewer(composite, SWT.BORDER | SWT.V_SCROLL);
        // Tree with exactly two levels: RootNode folders at the top and project entries beneath
        // them; getParent returns null because the viewer never needs to walk upward here.
        this.projectSelector.setContentProvider(new ITreeContentProvider() {

            @Override
            public boolean hasChildren(Object element) {
                // Only folders report children; a folder is created only for a non-empty
                // collection, so it never expands to nothing.
                return (element instanceof RootNode);
            }

            @Override
            public Object getParent(Object element) {              
                return null;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // For example, an SDK with three examples and no templates yields a single
                // Examples folder; any input that is not an ISDK yields an empty tree.
                List<Object> elements = new ArrayList<Object>(); 
                if (inputElement instanceof ISDK) {
                    ISDK sdk = (ISDK) inputElement;
                    if (!sdk.getExamples().isEmpty()) {
                        elements.add(new RootNode("Examples", sdk.getExamples())); //$NON-NLS-1$
                    }
                    if (!sdk.getTemplates().isEmpty()) {
                        elements.add(new RootNode("Templates", sdk.getTemplates())); //$NON-NLS-1$
                    }
                }              
                return elements.toArray(new Object[elements.size()]);
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof RootNode) {                
                    // Copies the folder's collection into an array in its iteration order, which
                    // becomes the display order.
                    return ((RootNode) parentElement).children.toArray(new Object[((RootNode) parentElement).children.size()]);
                }
                return new Object[0];
            }           
        });
        this.projectSelector.setLabelProvider(new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                // Only folders get an icon (the shared workbench folder image); projects show text
                // alone.
                return (element instanceof RootNode) ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER) : null;
            }

            @Override
            public String getText(Object element) {
                // Every non-folder element is cast to ISDKProjectMetadata, so SDK example and
                // template collections are expected to hold only that type.
                return (element instanceof RootNode) ? ((RootNode) element).label : ((ISDKProjectMetadata) element).getLabel();
            }               
        });
        Tree tree = this.projectSelector.getTree();
        GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
        tree.setLinesVisible(false);
        tree.setHeaderVisible(false);
        // Shows the description of a selected project and clears the text when a folder is
        // selected, then rechecks completeness.
        tree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {                
                String description = "";
                Object selection = projectSelector.getStructuredSelection().getFirstElement();
                if (selection instanceof ISDKProjectMetadata) {
                    description = ((ISDKProjectMetadata) selection).getDescription();
                }
                descriptionText.setText(description);
                updateStatus();
            }
        });
        this.descriptionText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
        GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 100).applyTo(this.descriptionText);
        
        String sdkIdString;
        String sdkType = null;
        
        // The SDK type comes from the main CDT page's selected project type, so this page needs
        // that page to come before it.
        IWizardPage page = this.getPreviousPage();
        if (page instanceof CDTMainWizardPage) {
            CDTMainWizardPage mainPage = (CDTMainWizardPage) page;
            // Only managed-build handlers carry the template id read below; with any other handler
            // sdkType stays null.
            if (mainPage.h_selected instanceof MBSWizardHandler) {
                try {
                    // mbs extension wizard: read the template id through its private entry info
                    MBSWizardHandler handler = (MBSWizardHandler) mainPage.h_selected;
                
                    // entryInfo and its templateId are not public, so both fields are made
                    // accessible and read by reflection.
                    Field entryInfo = MBSWizardHandler.class.getDeclaredField("entryInfo"); //$NON-NLS-1$
                    entryInfo.setAccessible(true);
                    Object value = entryInfo.get(handler);
                    Class<?> clazz = Class.forName("org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler$EntryInfo"); //$NON-NLS-1$

                    Field templateId = clazz.getDeclaredField("templateId"); //$NON-NLS-1$
                    templateId.setAccessible(true);
                    String tid = (String) templateId.get(value);
                    
                    // The SDK type is everything after the marker; for a template id "a.sdkid.x",
                    // indexOf gives 1, plus the marker length 7 is 8, so sdkType is "x".
                    sdkIdString = ".sdkid."; //$NON-NLS-1$
                    int index = tid.indexOf(sdkIdString);
                    if(index >= 0) {
                        sdkType = tid.substring(index + sdkIdString.length());
                    } else {
                        Logger.logError("Template id incorrect.  Expected it to end with .sdkid.thesdktype: " + tid); //$NON-NLS-1$
                    }
                } catch (Exception e) {
                    Logger.logException(e);	                
                }
            }
        }
        
        // Preselecting the first SDK of that type fires the SDK listener, which fills the
        // toolchain combo and the project tree.
        if(sdkType != null) {
            Collection<ISDK> sdks = SDKManager.INSTANCE().getSDKsByType(sdkType);
            sdkSelector.setInput(sdks);

            if(sdks.size() > 0) {
                sdkSelector.setSelection(new StructuredSelection(sdks.iterator().next()));
            }
        }
        
        setControl(composite);
    }

    /**
     * Casts each viewer's first selected element, so it needs an SDK, a toolchain and a project
     * leaf to be selected, as updateStatus requires before the page is complete.
     */
    public Map<String, String> getPageData() {
        Map<String, String> data = new HashMap<String, String>();
        data.put(SDK_ID, ((ISDK) sdkSelector.getStructuredSelection().getFirstElement()).getID());
        data.put(TOOLCHAIN_ID, ((IToolchain) toolchainSelector.getStructuredSelection().getFirstElement()).getID());
        // The project path is stored in portable form, with forward slashes.
        data.put(PROJECT_PATH, ((ISDKProjectMetadata) projectSelector.getStructuredSelection().getFirstElement()).getPath().toPortableString());
        data.put(PROJECT_LABEL, ((ISDKProjectMetadata) projectSelector.getStructuredSelection().getFirstElement()).getLabel());
        return data;
    }

    /**
     * Marks the page complete only when all three viewers have a selection and the project
     * selection is a leaf; for example, selecting the Templates folder itself leaves the page
     * incomplete.
     */
    private void updateStatus() {
        boolean complete = false;
        // The viewers are null while the constructor runs, so the page is incomplete until
        // createControl has built them.
        if ((sdkSelector != null) && (toolchainSelector != null) && (projectSelector != null)) {
            complete = !sdkSelector.getSelection().isEmpty() && !toolchainSelector.getSelection().isEmpty() && !projectSelector.getSelection().isEmpty()
                    && !(projectSelector.getStructuredSelection().getFirstElement() instanceof RootNode);
        }
        setPageComplete(complete);
    }
}
