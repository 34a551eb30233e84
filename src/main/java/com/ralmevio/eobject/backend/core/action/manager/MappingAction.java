/*
 * Maps each update.xml task name to the full name of its action class. The constructor puts the
 * impl package in front of the short class name, so getActionClass always returns a complete class
 * name.
 */
package com.ralmevio.eobject.backend.core.action.manager;

/**
 * Task names of update.xml and the action classes that run them.
 */
public enum MappingAction {

	DOWNLOAD("download", "DownloadAction"),
	UNCOMPRESS("uncompress", "UncompressAction"),
	COPY_DIRECTORY("copy-directory", "CopyDirectoryAction"),
	MERGE_WORKSPACE("merge-workspace", "MergeWorkspaceAction"),
	CHANGE_CURRENT_VERSION("change-current-version", "ChangeCurrentVersionAction"),
	CHANGE_STATUS("change-status", "ChangeStatusAction"),
	RESTART_AGENT("restart-agent", "RestartAgentAction"),
	SEND_REPORT("send-report", "SendReportAction"),
	UPDATE_EOBJECT_MODEL("update-eobject-model", "UpdateEObjectModelAction");

	private static final String IMPL_PACKAGE = "com.ralmevio.eobject.backend.core.action.impl.";

	private final String actionName;
	private final String actionClass;

	private MappingAction(final String actionName, final String actionClass) {
		this.actionName = actionName;
		// For example, UNCOMPRESS holds
		// com.ralmevio.eobject.backend.core.action.impl.UncompressAction, while actionName keeps
		// the bare task name "uncompress".
		this.actionClass = IMPL_PACKAGE + actionClass;
	}

	public String getActionName() {
		return actionName;
	}

	public String getActionClass() {
		return actionClass;
	}

}
