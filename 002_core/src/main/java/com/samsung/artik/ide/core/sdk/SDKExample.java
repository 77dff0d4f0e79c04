/*
 * Loads example project descriptions from example.json files found under a directory and exposes
 * their fields. Gson fills each instance straight from the JSON by field name. The loader then
 * sets path to the directory containing the file. A file that fails to parse is logged and
 * skipped, so loading does not throw and returns whatever parsed.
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

public class SDKExample implements ISDKExample {
    /**
     * Returns an empty list if the file search itself fails. If three example.json files are found
     * and one is malformed, two examples are returned.
     */
    public static Collection<ISDKExample> loadAllFromRootDir(IPath rootDir) {
        List<ISDKExample> examples = new ArrayList<ISDKExample>();
        
        Gson gson = new Gson();
        try {
            for (File f : FileUtils.findFiles(rootDir, "example.json", true)) {
                FileReader reader = null;
                try {
                    reader = new FileReader(f);
                    SDKExample example = gson.fromJson(reader, SDKExample.class);
                    // The path comes from the file location, replacing anything Gson put there:
                    // root/blink/example.json gives root/blink.
                    example.path = new Path(f.getAbsolutePath()).removeLastSegments(1);
                    examples.add(example);
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    // Closing here releases the file even when parsing fails. An exception from
                    // close reaches the outer catch, which ends the scan with the examples
                    // collected so far.
                    if (reader != null)
                        reader.close();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        
        return examples;
    }
    
    private IPath path;
    private String label;
    private String description;
    /**
     * These collections stay null when the JSON omits the key, so callers must handle null.
     */
    private Collection<String> includePaths;
    private Collection<String> libraryPaths;
    private Collection<String> libraries;
    private Collection<String> filesToOpen;
    private Collection<String> preBuildConfiguration;
    /**
     * Kept as the text from the JSON and not converted to a number.
     */
    private String stackSize;
    
    /**
     * Private; instances come only from loadAllFromRootDir through Gson.
     */
    private SDKExample() {
    } 
    
    @Override
    public IPath getPath() {
        return path;
    }
    
    @Override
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

    @Override
    public Collection<String> getPreBuildConfiguration() {
        return preBuildConfiguration;
    }

    @Override
    public String getStackSize() {
        return stackSize;
    }
}
