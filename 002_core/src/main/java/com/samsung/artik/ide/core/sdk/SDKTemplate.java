/*
 * Loads project template descriptions from template.json files found under a directory. Gson fills
 * the fields by name, and the loader sets path to each file's directory. A file that fails to
 * parse is logged and skipped, and a failed search yields an empty list. Callers such as the SDK
 * manifest loader therefore never get an exception from here.
 */
package com.samsung.artik.ide.core.sdk;

import com.google.gson.Gson;
import com.samsung.artik.ide.core.utils.FileUtils;
import com.samsung.artik.ide.core.utils.Logger;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class SDKTemplate implements ISDKTemplate {
    /**
     * Each file found becomes at most one template. If a search finds three template.json files
     * and one is malformed, two templates are returned.
     */
    public static Collection<ISDKTemplate> loadAllFromRootDir(IPath rootDir) {
        List<ISDKTemplate> templates = new ArrayList<ISDKTemplate>();
        
        Gson gson = new Gson();
        try {
            for (File f : FileUtils.findFiles(rootDir, "template.json", true)) {
                FileReader reader = null;
                try {
                    reader = new FileReader(f);
                    SDKTemplate template = gson.fromJson(reader, SDKTemplate.class);
                    // The path is the folder holding template.json, replacing any path value from
                    // the JSON.
                    template.path = new Path(f.getAbsolutePath()).removeLastSegments(1);
                    templates.add(template);
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    // Closing here releases the file even when parsing fails. An exception from
                    // close reaches the outer catch, which ends the scan and returns the templates
                    // collected so far.
                    if (reader != null)
                        reader.close();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        
        return templates;
    }
    
    private IPath path;
    private String label;
    private String description;
    /**
     * Left null when the JSON omits the key.
     */
    private Collection<String> includePaths;
    private Collection<String> libraryPaths;
    private Collection<String> libraries;
    private Collection<String> filesToOpen;
    
    /**
     * Private; only the loader creates instances, through Gson.
     */
    private SDKTemplate() {
    } 
    
    @Override
    public IPath getPath() {
        return path;
    }
    
    
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Collection<String> getIncludePaths() {
        return includePaths;
    }

    @Override
    public Collection<String> getLibraryPaths() {
        return libraryPaths;
    }

    @Override
    public Collection<String> getLibraries() {
        return libraries;
    }

    @Override
    public Collection<String> getFilesToOpen() {
        return filesToOpen;
    }
}
