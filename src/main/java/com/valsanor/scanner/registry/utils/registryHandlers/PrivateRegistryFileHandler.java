/*
 * Declares what each private-registry handler supplies: creating or editing a registry object,
 * which is a file path or a variable name, from a list of host rules. It also reports where its
 * credentials live (project file, system file or variables) and names the manifest types, global
 * registry objects and registry file types it works with.
 */
package com.valsanor.scanner.registry.utils.registryHandlers;

import com.valsanor.common.logging.LogContext;
import com.valsanor.scanner.registry.models.HostRule;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrivateRegistryFileHandler {

    private static final Logger logger = LoggerFactory.getLogger(PrivateRegistryFileHandler.class);

    /*
        ######################## abstract methods ########################
     */

    public abstract void createRegistryObject(LogContext logContext, String registryObject, List<HostRule> hostRules);

    public abstract void editRegistryObject(LogContext logContext, String registryObject, List<HostRule> hostRules);

    public abstract boolean isProjectLevelRegistryFile();

    public abstract boolean isSystemLevelRegistryFile();

    public abstract boolean isEnvVariableRegistryCredentials();

    public abstract void prepareIncludesAndExcludes(ArrayList<String> includes, ArrayList<String> excludes);

    public abstract List<String> getManifestTypes(String[] descriptorPath);

    /**
     * isFileRegistry picks between file locations and variable names; the Go handler, for example,
     * returns a netrc path or the GOPROXY and GONOSUMDB names.
     */
    public abstract List<String> getGlobalRegistryObject(boolean isFileRegistry);

    public abstract List<String> getRegistryFileType(String manifestFilePath);
}
