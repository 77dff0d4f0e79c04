/*
 * Loads one installed SDK from the JSON file .metadata/sdk.manifest under its root directory and
 * exposes the values read from it. fromSDKRootDirectory checks that the metadata directory and the
 * manifest exist. fromManifest then parses the manifest with Gson, sets the root path and ID, and
 * loads templates and examples from the directories the manifest lists. All getters read the
 * parsed data or collections filled during loading, so an instance is fully built before it is
 * returned.
 */
package com.samsung.artik.ide.core.sdk;

import com.google.gson.Gson;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class ARTIKSDK implements ISDK {
    /**
     * Field names match the manifest's JSON keys, and Gson fills them by name. Entries in
     * templateDirs and exampleDirs are resolved against the .metadata directory.
     */
    private class SDKJsonData {
        private String type;
        private String label;
        private String version;
        private String supportedToolchainID;
        private String sysroot;
        private List<String> libraryPaths = new ArrayList<String>();
        private List<String> libraries = new ArrayList<String>();
        private List<String> cIncludePaths = new ArrayList<String>();
        private List<String> cppIncludePaths = new ArrayList<String>();
        private List<String> exampleDirs = new ArrayList<String>();
        private List<String> templateDirs = new ArrayList<String>();
    }
    
    private SDKJsonData jsonData;
    private IPath path;
    /**
     * Built as type_version: type foo and version 1.0 give foo_1.0. SDKManager.getSDKByID matches
     * against this value.
     */
    private String id;
    private Collection<ISDKTemplate> templates = new ArrayList<ISDKTemplate>();
    private Collection<ISDKExample> examples = new ArrayList<ISDKExample>();
    
    /**
     * Failed checks and parse errors all surface as a plain Exception whose message names the path
     * involved.
     */
    public static ISDK fromSDKRootDirectory(IPath sdkPath) throws Exception {
        IPath sdkMetadataPath = sdkPath.append(".metadata");
        if (!sdkMetadataPath.toFile().exists() || !sdkMetadataPath.toFile().isDirectory())
            throw new Exception("No .metadata directory found in " + sdkPath.toOSString());
        
        IPath sdkManifestPath = sdkMetadataPath.append("sdk.manifest");
        if (!sdkManifestPath.toFile().exists() || !sdkManifestPath.toFile().isFile())
            throw new Exception("No sdk.manifest file found at " + sdkManifestPath.toOSString());
        
        try {
            return ARTIKSDK.fromManifest(sdkManifestPath); 
        } catch (Exception e) {
            throw new Exception("Error parsing " + sdkManifestPath.toOSString() + ": " + e.getMessage());
        }
    }
    
    private static ISDK fromManifest(IPath sdkManifest) throws Exception {
        ARTIKSDK sdk = new ARTIKSDK();
        // The manifest sits two levels below the SDK root (root/.metadata/sdk.manifest), so
        // dropping two segments gives the root.
        sdk.path = sdkManifest.removeLastSegments(2);
        
        FileReader reader = null;
        try {
            reader = new FileReader(sdkManifest.toFile());
            Gson gson = new Gson();
            sdk.jsonData = gson.fromJson(reader, ARTIKSDK.SDKJsonData.class);
        }
        finally {
            if (reader != null)
                reader.close();
        }
        
        // A missing type or version becomes the word null in the ID, for example null_1.0.
        sdk.id = sdk.jsonData.type + "_" + sdk.jsonData.version;
        
        // The .metadata directory is the base for the relative template and example directories.
        IPath manifestDir = sdkManifest.removeLastSegments(1);
        // The null checks guard against lists missing from the parsed data. A template file that
        // fails to parse is logged and skipped inside SDKTemplate, so it does not stop this SDK
        // from loading.
        if (sdk.jsonData.templateDirs != null)
            for (String dir : sdk.jsonData.templateDirs)
                sdk.templates.addAll(SDKTemplate.loadAllFromRootDir(manifestDir.append(dir)));
        
        if (sdk.jsonData.exampleDirs != null)
            for (String dir : sdk.jsonData.exampleDirs)
                sdk.examples.addAll(SDKExample.loadAllFromRootDir(manifestDir.append(dir)));
        
        return sdk;
    }
    
    /**
     * Private, so instances come only from the static loaders.
     */
    private ARTIKSDK() {
    }
    
    public IPath getPath() {
        return path;
    } 
    
    public String getID() {
        return id;
    }
    
    public String getType() {
        return jsonData.type;
    }
    
    public String getLabel() {
        return jsonData.label;
    }
    
    public String getVersion() {
        return jsonData.version;
    }
    
    public String getSupportedToolchainID() {
        return jsonData.supportedToolchainID;
    }
    
    public String getSysroot() {
        return jsonData.sysroot;
    }
    
    public Collection<ISDKTemplate> getTemplates() {
        return templates;
    }
    
    public Collection<ISDKExample> getExamples() {
        return examples;
    }
    
    /**
     * Returns the list held by the parsed data, not a copy.
     */
    public Collection<String> getLibraryPaths() {
        return jsonData.libraryPaths;
    }
    
    public Collection<String> getLibraries() {
        return jsonData.libraries;
    }
    
    public Collection<String> getCIncludePaths() {
        return jsonData.cIncludePaths;
    }
    
    public Collection<String> getCPPIncludePaths() {
        return jsonData.cppIncludePaths;
    }
}
