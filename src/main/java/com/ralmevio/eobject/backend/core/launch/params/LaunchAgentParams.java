package com.ralmevio.eobject.backend.core.launch.params;

import java.io.File;

/**
 * Parametres de lancement de l'agent
 * 
 */
public final class LaunchAgentParams {

    /**
     * Directories are kept absolute and end with a separator: callers append file names to them
     * and take the parent of the config directory.
     */
    private static String configDirectory;
    private static String workDirectory;
    private static String externalFilesDirectory;

    private LaunchAgentParams() {
    }

    public static String getConfigDirectory() {
        return configDirectory;
    }

    public static void setConfigDirectory(String configDirectory) {
        LaunchAgentParams.configDirectory = toDirectory(configDirectory);
    }

    public static String getWorkDirectory() {
        return workDirectory;
    }

    public static void setWorkDirectory(String workDirectory) {
        LaunchAgentParams.workDirectory = toDirectory(workDirectory);
    }

    public static String getExternalFilesDirectory() {
        return externalFilesDirectory;
    }

    public static void setExternalFilesDirectory(String externalFilesDirectory) {
        LaunchAgentParams.externalFilesDirectory = toDirectory(externalFilesDirectory);
    }

    private static String toDirectory(String path) {
        return new File(path).getAbsolutePath() + File.separator;
    }

}
