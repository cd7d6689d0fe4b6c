package com.hp.mx.cli.executors;

import com.hp.mx.core.objectmodel.MxNameValuePair;
import com.hp.mx.core.objectmodel.MxObjectID;
import com.hp.mx.core.toolboxmanager.MxToolBoxName;
import com.hp.mx.core.toolmanager.MxAppLaunchTool;
import com.hp.mx.core.toolmanager.MxAutomationTool;
import com.hp.mx.core.toolmanager.MxCommandTool;
import com.hp.mx.core.toolmanager.MxEnvironmentVariable;
import com.hp.mx.core.toolmanager.MxFileCopyPair;
import com.hp.mx.core.toolmanager.MxMSACommandTool;
import com.hp.mx.core.toolmanager.MxParameter;
import com.hp.mx.core.toolmanager.MxSSACommandTool;
import com.hp.mx.core.toolmanager.MxTool;
import com.hp.mx.core.toolmanager.MxToolName;
import com.hp.mx.core.toolmanager.MxWebLaunchTool;
import com.hp.mx.core.toolmanager.filter.MxToolFilter;
import com.hp.mx.utilities.debug.MxTracer;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Lists the full details of tools.
 */
public class MxToolListDetailCLIExecutor extends
        com.hp.mx.cli.executors.MxToolListCLIExecutor {

    private final static String TRACER_NAME = "MxToolListDetailCLIExecutor";
    private final static MxTracer DEBUG = new MxTracer(TRACER_NAME);

    // hard coded labels for output
    // These are the defaults that are used if the resource bundle has no
    // localized strings
    private final static String NAME_LABEL = "Tool name:              ";
    private final static String DESCRIPTION_LABEL = "Description:            ";
    private final static String EXECUTION_USER_LABEL = "Execution user:         ";
    private final static String DISPLAY_HANDLER_LABEL = "Job display handler:    ";
    private final static String CATEGORY_LABEL = "Category:               ";
    private final static String EMPTY_LABEL = "                        ";
    private final static String CREATEDTIME_LABEL = "Creation time:          ";
    private final static String CREATEDBY_LABEL = "Created by:             ";
    private final static String MODIFIEDTIME_LABEL = "Modification time:      ";
    private final static String MODIFIEDBY_LABEL = "Modified by:            ";
    private final static String COMMAND_LINE_LABEL = "Command line:           ";
    private final static String COMMAND_TYPE_LABEL = "Command type:           ";
    private final static String COMMENT_LABEL = "Comment:                ";
    private final static String PARAMETERS_LABEL = "Parameters:             ";
    private final static String COPY_FILES_LABEL = "Files to copy:          ";
    private final static String REVISION_LABEL = "Revision:               ";
    private final static String TOOL_TYPE_LABEL = "Tool type:              ";
    private final static String TOOLBOX_ENABLED_LABEL = "Toolbox Enabled:           ";
    private final static String LOG_OUTPUT_LABEL = "Log standard out/err:   ";
    private final static String TOOLBOXES_LABEL = "Toolboxes:                  ";
    private final static String MSA_MANAGER_NODE_LABEL = "MSA manager node:       ";
    private final static String OWNER_LABEL = "Owner:                  ";
    private final static String DEFAULT_TARGET_LABEL = "Default target:         ";
    private final static String EXECUTION_SHELL_LABEL = "Remote execution shell: ";
    private final static String VALUE_NONE_LABEL = "<none>";
    private final static String VALUE_UNKNOWN_LABEL = "<unknown>";
    private final static String PROMPT_LABEL = " Prompt: ";
    private final static String REQUIRED_LABEL = " : Required";
    private final static String OPTIONAL_LABEL = " : Optional";
    private final static String SOURCE_PATH_LABEL = "Source path : ";
    private final static String DESTINATION_PATH_LABEL = " Destination path : ";
    private final static String INCLUDES_OS_FILTER_LABEL = "OS filter        : ";
    private final static String INCLUDES_HW_FILTER_LABEL = "Hardware filter  : ";
    private final static String INCLUDES_PROTO_FILTER_LABEL = "Protocol filter : ";
    private final static String MAIN_URL_LABEL = "Main URL        : ";
    private final static String SMALL_URL_LABEL = "Small URL       : ";
    private final static String STATUS_URL_LABEL = "Status URL      : ";
    private final static String CURRENT_URL_LABEL = "Current URL     : ";
    private final static String ACCEPTS_TARGETS_LABEL = "Accepts Targets : ";
    private final static String TARGET_FORMAT_LABEL = "Target Format   : ";
    private final static String CLIENT_ATTRIBUTE_LIST_LABEL = "Client Attribute List : ";
    private final static String CLIENT_ATTRIBUTE_NAME_LABEL = "Name : ";
    private final static String CLIENT_ATTRIBUTE_VALUE_LABEL = "Value : ";
    private final static String MESSAGE_ID_LABEL = "Message ID: ";
    private final static String ENVIRONMENT_VARIABLE_LABEL = "Environment Variables List : ";
    private final static String EQUALITY_STRING_LABEL = "=";
    private final static String APP_PARAMETERS_LABEL = "Application Parameters : ";
    private final static String ALERT_DRIVEN_LABEL = "Alert Driven    : ";
    private final static String SCHEDULABLE_LABEL = "Schedulable     : ";
    private final static String JOB_LOGGING_LABEL = "Job Logging     : ";

    /**
     * Prints the full details of each tool in the list.
     * 
     * @param toolList
     *            A Collection of MxTool objects
     */
    protected void formatAndOutputList(Collection toolList) {
	final String METHOD_NAME = "formatAndOutputList(Collection)";
	DEBUG.enter(METHOD_NAME);
	// The null check only takes effect when assertions are enabled. Otherwise a null collection
	// fails at iterator().
	assert (null != toolList);

	// A single default-pattern SimpleDateFormat is reused for every tool in this call. It is local
	// to the call, so it is not shared between threads. Times are taken as epoch milliseconds.
	SimpleDateFormat dateFormat = new SimpleDateFormat();

	// get strings for our labels from the resource bundle
	String nameLabel = myBundle.getString("MXTOOL_NAME_LABEL", NAME_LABEL);

	String descriptionLabel = myBundle.getString("MXTOOL_DESCRIPTION_LABEL",
		DESCRIPTION_LABEL);

	String executionUserLabel = myBundle.getString(
		"MXTOOL_EXECUTION_USER_LABEL", EXECUTION_USER_LABEL);

	String displayHandlerLabel = myBundle.getString(
		"MXTOOL_DISPLAY_HANDLER_LABEL", DISPLAY_HANDLER_LABEL);

	String categoryLabel = myBundle.getString("MXTOOL_CATEGORY_LABEL",
		CATEGORY_LABEL);

	String emptyLabel = myBundle.getString("MXTOOL_EMPTY_LABEL",
		EMPTY_LABEL);

	String createdTimeLabel = myBundle.getString(
		"MXTOOL_CREATEDTIME_LABEL", CREATEDTIME_LABEL);

	String createdByLabel = myBundle.getString("MXTOOL_CREATEDBY_LABEL",
		CREATEDBY_LABEL);

	String modifiedTimeLabel = myBundle.getString(
		"MXTOOL_MODIFIEDTIME_LABEL", MODIFIEDTIME_LABEL);

	String modifiedByLabel = myBundle.getString(
		"MXTOOL_MODIFIEDBY_LABEL", MODIFIEDBY_LABEL);

	String commandLineLabel = myBundle.getString(
		"MXTOOL_COMMAND_LINE_LABEL", COMMAND_LINE_LABEL);

	String commandTypeLabel = myBundle.getString(
		"MXTOOL_COMMAND_TYPE_LABEL", COMMAND_TYPE_LABEL);

	String commentLabel = myBundle.getString("MXTOOL_COMMENT_LABEL",
		COMMENT_LABEL);

	String parametersLabel = myBundle.getString("MXTOOL_PARAMETERS_LABEL",
		PARAMETERS_LABEL);

	String copyFilesLabel = myBundle.getString("MXTOOL_COPY_FILES_LABEL",
		COPY_FILES_LABEL);

	String revisionLabel = myBundle.getString("MXTOOL_REVISION_LABEL",
		REVISION_LABEL);

	String toolTypeLabel = myBundle.getString("MXTOOL_TOOL_TYPE_LABEL",
		TOOL_TYPE_LABEL);

	String toolboxEnabledLabel = myBundle.getString(
		"MXTOOL_TOOLBOX_ENABLED_LABEL", TOOLBOX_ENABLED_LABEL);

	String logOutputLabel = myBundle.getString("MXTOOL_LOG_OUTPUT_LABEL",
		LOG_OUTPUT_LABEL);

	String toolboxesLabel = myBundle.getString("MXTOOL_TOOLBOXES_LABEL",
		TOOLBOXES_LABEL);

	String msaManagerNodeLabel = myBundle.getString(
		"MXTOOL_MSA_MANAGER_NODE_LABEL", MSA_MANAGER_NODE_LABEL);

	String ownerLabel = myBundle.getString("MXTOOL_OWNER_LABEL",
		OWNER_LABEL);

	String defaultTargetLabel = myBundle.getString(
		"MXTOOL_DEFAULT_TARGET_LABEL", DEFAULT_TARGET_LABEL);

	String executionShellLabel = myBundle.getString(
		"MXTOOL_EXECUTION_SHELL_LABEL", EXECUTION_SHELL_LABEL);

	String valueNoneLabel = myBundle.getString("MXTOOL_VALUE_NONE_LABEL",
		VALUE_NONE_LABEL);

	String valueUnknownLabel = myBundle.getString(
		"MXTOOL_VALUE_UNKNOWN_LABEL", VALUE_UNKNOWN_LABEL);

	String includesOSLabel = myBundle.getString(
		"MXTOOL_INCLUDES_OS_FILTER_LABEL", INCLUDES_OS_FILTER_LABEL);

	String includesHardwareLabel = myBundle.getString(
		"MXTOOL_INCLUDES_HW_FILTER_LABEL", INCLUDES_HW_FILTER_LABEL);

	String includesProtocolLabel = myBundle.getString(
		"MXTOOL_INCLUDES_PROTO_FILTER_LABEL",
		INCLUDES_PROTO_FILTER_LABEL);

	String mainURLLabel = myBundle.getString("MXTOOL_MAIN_URL_LABEL",
		MAIN_URL_LABEL);

	String smallURLLabel = myBundle.getString("MXTOOL_SMALL_URL_LABEL",
		SMALL_URL_LABEL);

	String statusURLLabel = myBundle.getString("MXTOOL_STATUS_URL_LABEL",
		STATUS_URL_LABEL);

	String currentURLLabel = myBundle.getString("MXTOOL_CURRENT_URL_LABEL",
		CURRENT_URL_LABEL);

	String acceptsTargetsLabel = myBundle.getString(
		"MXTOOL_ACCEPTS_TARGETS_LABEL", ACCEPTS_TARGETS_LABEL);

	String targetFormatLabel = myBundle.getString(
		"MXTOOL_TARGET_FORMAT_LABEL", TARGET_FORMAT_LABEL);

	String clientAttributeListLabel = myBundle.getString(
		"CLIENT_ATTRIBUTE_LIST_LABEL", CLIENT_ATTRIBUTE_LIST_LABEL);

	String clientAttributeNameLabel = myBundle.getString(
		"CLIENT_ATTRIBUTE_NAME_LABEL", CLIENT_ATTRIBUTE_NAME_LABEL);

	String clientAttributeValueLabel = myBundle.getString(
		"CLIENT_ATTRIBUTE_VALUE_LABEL", CLIENT_ATTRIBUTE_VALUE_LABEL);

	String messageIDLabel = myBundle.getString("MXTOOL_MESSAGE_ID_LABEL",
		MESSAGE_ID_LABEL);

	String envVarLabel = myBundle.getString(
		"MXTOOL_ENVIRONMENT_VARIABLE_LABEL", ENVIRONMENT_VARIABLE_LABEL);

	String equalString = myBundle.getString(
		"MXTOOL_EQUALITY_STRING_LABEL", EQUALITY_STRING_LABEL);

	String appParamsLabel = myBundle.getString(
		"MXTOOL_APP_PARAMETERS_LABEL", APP_PARAMETERS_LABEL);

	String alertDrivenLabel = myBundle
		.getString("MXTOOL_ALERT_DRIVEN_LABEL", ALERT_DRIVEN_LABEL);

	String schedulableLabel = myBundle.getString(
		"MXTOOL_SCHEDULABLE_LABEL", SCHEDULABLE_LABEL);

	String jobLoggingLabel = myBundle.getString("MXTOOL_JOB_LOGGING_LABEL",
		JOB_LOGGING_LABEL);

	// Every element must be an MxTool; any other type fails the cast with ClassCastException. Each
	// tool's block ends with a blank line, and output is flushed before the next tool.
	Iterator iter = toolList.iterator();
	while (iter.hasNext()) {
	    // Each element of the list is a MxTool object
	    MxTool aTool = (MxTool) iter.next();
	    String userName;
	    MxObjectID ownerID;
	    String owner;

	    MxToolName toolName = aTool.getName();
	    // The tool type string selects the subclass casts made below. Values are compared
	    // case-sensitively against "WEB", "AUTOMATION", "MSA", "SSA" and "APPLAUNCH".
	    String toolType = aTool.getToolType();

	    DEBUG.log("Listing details of tool: " + toolName.toString());

	    // print the tool name and tool type
	    myOutPrintWriter.print(nameLabel);
	    myOutPrintWriter.println(aTool.getName());
	    myOutPrintWriter.print(toolTypeLabel);
	    myOutPrintWriter.println(toolType);

	    // print the description
	    myOutPrintWriter.print(descriptionLabel);
	    myOutPrintWriter.println(aTool.getDescription());

	    // print the category (tool group)
	    myOutPrintWriter.print(categoryLabel);
	    myOutPrintWriter.println(aTool.getToolGroup());

	    // print the name of the user who created this tool
	    myOutPrintWriter.print(createdByLabel);
	    userName = aTool.getCreatedBy();
	    myOutPrintWriter.println(userName);

	    // print the time the tool was created
	    long createdTime = aTool.getCreatedTime();
	    myOutPrintWriter.print(createdTimeLabel);
	    myOutPrintWriter.println(dateFormat.format(new Date(createdTime)));

	    // print the name of the user who last modified this tool
	    myOutPrintWriter.print(modifiedByLabel);
	    userName = aTool.getModifiedBy();
	    myOutPrintWriter.println(userName);

	    // print the time the tool was last modified
	    long modifiedTime = aTool.getModifiedTime();
	    myOutPrintWriter.print(modifiedTimeLabel);
	    myOutPrintWriter.println(dateFormat.format(new Date(modifiedTime)));

	    // print the tool owner, if any
	    myOutPrintWriter.print(ownerLabel);
	    ownerID = aTool.getOwnedByID();
	    owner = valueNoneLabel;
	    // The owner name is looked up only when an owner ID is set. getOwnedByName is assumed
	    // non-null whenever the ID is present, since toString is called on it without a check.
	    if (ownerID != null) {
		owner = aTool.getOwnedByName().toString();
	    }
	    myOutPrintWriter.println(owner);

	    // print the user that is to be used to execute the tool
	    myOutPrintWriter.print(executionUserLabel);
	    String toolExecuteName = aTool.getExecutedBy();
	    myOutPrintWriter.println(toolExecuteName);

	    // print the revision of the tool
	    myOutPrintWriter.print(revisionLabel);
	    String revision = aTool.getRevision();
	    // getRevision, getComment and getDefaultTarget must not return null, because their length
	    // is read directly. An empty string is shown as the none label instead of a blank.
	    if (0 == revision.length()) {
		myOutPrintWriter.println(valueNoneLabel);
	    } else {
		myOutPrintWriter.println(revision);
	    }

	    // print the comment, if any
	    myOutPrintWriter.print(commentLabel);
	    String comment = aTool.getComment();
	    if (0 == comment.length()) {
		myOutPrintWriter.println(valueNoneLabel);
	    } else {
		// the comment might consist of several lines, start on a new
		// line
		myOutPrintWriter.println("\n" + aTool.getComment());
	    }

	    // print the default target, if any
	    myOutPrintWriter.print(defaultTargetLabel);
	    String defaultTarget = aTool.getDefaultTarget();
	    if (0 == defaultTarget.length()) {
		myOutPrintWriter.println(valueNoneLabel);
	    } else {
		myOutPrintWriter.println(defaultTarget);
	    }

	    // print the job display handler, if any
	    String toolDisplayHandler = aTool.getDisplayHandler();
	    if (toolDisplayHandler != null && toolDisplayHandler.length() > 0) {
		myOutPrintWriter.print(displayHandlerLabel);
		myOutPrintWriter.println(toolDisplayHandler);
	    }

	    // MSA, SSA and APPLAUNCH tools are all treated as command tools: each of them is cast to
	    // MxCommandTool in the else branch below. Any other type that is neither WEB nor
	    // AUTOMATION prints no type-specific lines at all.
	    if ((!toolType.equals("MSA")) && (!toolType.equals("SSA"))
		    && (!toolType.equals("APPLAUNCH"))) {
		if (toolType.equals("WEB")) {
		    // Web Launch Tool - specific data
		    MxWebLaunchTool webTool = (MxWebLaunchTool) aTool;

		    myOutPrintWriter.print(mainURLLabel);
		    myOutPrintWriter.println(webTool.getMainURL());

		    // the optional URLs are printed only when set
		    String smallURL = webTool.getSmallURL();
		    if (smallURL != null && smallURL.length() > 0) {
			myOutPrintWriter.print(smallURLLabel);
			myOutPrintWriter.println(smallURL);
		    }

		    String statusURL = webTool.getStatusURL();
		    if (statusURL != null && statusURL.length() > 0) {
			myOutPrintWriter.print(statusURLLabel);
			myOutPrintWriter.println(statusURL);
		    }

		    String currentURL = webTool.getCurrentURL();
		    if (currentURL != null && currentURL.length() > 0) {
			myOutPrintWriter.print(currentURLLabel);
			myOutPrintWriter.println(currentURL);
		    }

		    // The boolean is wrapped so that println prints "true" or "false".
		    Boolean acceptsTargets = new Boolean(webTool
			    .getAcceptsTargets());
		    myOutPrintWriter.print(acceptsTargetsLabel);
		    myOutPrintWriter.println(acceptsTargets);

		    String targetFormat = webTool.getTargetFormat();
		    if (targetFormat != null && targetFormat.length() > 0) {
			myOutPrintWriter.print(targetFormatLabel);
			myOutPrintWriter.println(targetFormat);
		    }
		} else if (toolType.equals("AUTOMATION")) {
		    // Automation Tool - specific data
		    MxAutomationTool autoTool = (MxAutomationTool) aTool;
		    String messageID = autoTool.getMessageID();
		    myOutPrintWriter.print(messageIDLabel);
		    myOutPrintWriter.println(messageID);
		}
	    } else {
		// COMMAND - specific data

		// get and print the list of env variables for the command
		myOutPrintWriter.print(envVarLabel);
		// The cast succeeds only for MSA, SSA and APPLAUNCH tools, which is exactly what reaches
		// this branch. The environment variable array must be non-null, because its length is read
		// without a check.
		MxEnvironmentVariable[] envVars = ((MxCommandTool) aTool)
			.getEnvVarsArray();

		// When there are variables, the label line is ended and each variable prints as name,
		// equality string and value. When there are none, the none label goes on the label line.
		if (envVars.length > 0) {
		    myOutPrintWriter.println();
		    for (int i = 0; i < envVars.length; i++) {
			MxEnvironmentVariable envVar = envVars[i];
			myOutPrintWriter.print(envVar.getName());
			myOutPrintWriter.print(equalString);
			myOutPrintWriter.println(envVar.getValue());
		    }
		} else
		    myOutPrintWriter.println(valueNoneLabel);

		// print the command for the command tool
		myOutPrintWriter.print(commandLineLabel);
		myOutPrintWriter.println(((MxCommandTool) aTool).getCommandLine());

		// print the command type for the command tool
		myOutPrintWriter.print(commandTypeLabel);
		myOutPrintWriter.println(((MxCommandTool) aTool).getCommandType());

		// print the command execution shell for the command tool
		myOutPrintWriter.println(executionShellLabel
			+ ((MxCommandTool) aTool).getExecutedShell());

		// print the log command output option for the command tool
		myOutPrintWriter.println(logOutputLabel
			+ ((MxCommandTool) aTool).getSaveOutputToLog());

		// Application Launch Tool - specific data
		if ( toolType.equals("APPLAUNCH") ) {
		    MxAppLaunchTool appLaunchTool = (MxAppLaunchTool) aTool;
		    
		    // get and print the Alert driven flag for the
		    // Application Launch tool
		    Boolean alertDriven = new Boolean(appLaunchTool.isAlertDriven());
		    
		    myOutPrintWriter.print(alertDrivenLabel);
		    myOutPrintWriter.println(alertDriven); 
		    
		    // get and print the application parameters if any for the
		    // Application Launch tool
		    String appParams = appLaunchTool.getAppParameters();
		    if (appParams != null && appParams.length() > 0) {
			myOutPrintWriter.print(appParamsLabel);
			myOutPrintWriter.println(appParams);
		    }
		}
	    }

	    // print the list of parameters, if any
	    myOutPrintWriter.print(parametersLabel);
	    // get the list of parameter objects and call a method to format
	    // the output by prompt, required parameter
	    MxParameter[] parmList = aTool.getParameters();
	    int parmListLength = parmList.length;
	    // A non-empty list starts on the next line, so the indented entries line up under the
	    // label.
	    if (0 == parmListLength) {
		myOutPrintWriter.println(valueNoneLabel);
	    } else {
		myOutPrintWriter.println();
		formatAndOutputParameterList(parmList);
	    }

	    // print the list of files, if any
	    if (toolType.equals("SSA")) {
	    myOutPrintWriter.print(copyFilesLabel);
		// get the list of MxFileCopyPairs objects and call a method to
		// format
		// the output by source path, destination path
		MxFileCopyPair[] filePairs = ((MxSSACommandTool) aTool)
			.getFiles();
		int filePairsLength = filePairs.length;
		if (0 == filePairsLength) {
		    myOutPrintWriter.println(valueNoneLabel);
		} else {
		    myOutPrintWriter.println();
		    formatAndOutputFilePairList(filePairs);
		}
	    }

	    if (toolType.equals("MSA")) {
		// print the MSA manager node, if any
		myOutPrintWriter.print(msaManagerNodeLabel);
		String msaManagerNode = ((MxMSACommandTool) aTool)
			.getMsaManagerNode();
		// For MSA tools, only null is shown as none; an empty node string prints as an empty
		// value.
		if (null == msaManagerNode) {
		    myOutPrintWriter.println(valueNoneLabel);
		} else {
		    myOutPrintWriter.println(msaManagerNode);
		}
	    }

	    // print the toolbox enabled field
	    myOutPrintWriter.println(toolboxEnabledLabel
		    + aTool.getToolBoxEnabled());

	    // print the schedulable field only when the tool is not schedulable
	    if ( !aTool.isSchedulable() ) {
		myOutPrintWriter.println(schedulableLabel
			+ aTool.isSchedulable());
	    }
	    
	    // print the job logging field only when job logging is disabled
	    if ( !aTool.isJobLogEnabled() ) { 
		myOutPrintWriter.println(jobLoggingLabel
			+ aTool.isJobLogEnabled());
	    }
	    
	    // Print the toolbox(es) the tool is a member of
	    MxObjectID[] toolboxIDList = aTool.getToolBoxes();
	    // The toolbox list is printed only when the array exists, is non-empty and its first entry
	    // is non-null. The first name goes on the label line and later names are indented by
	    // emptyLabel, one per line. A null name is printed as <unknown> only for later entries,
	    // not for the first.
	    if (null != toolboxIDList && 0 < toolboxIDList.length
		    && null != toolboxIDList[0]) {
		myOutPrintWriter.print(toolboxesLabel);

		MxToolBoxName toolboxName = (MxToolBoxName) (toolboxIDList[0])
			.getObjectName();
		myOutPrintWriter.println(toolboxName);

		for (int j = 1; j < toolboxIDList.length; j++) {
		    myOutPrintWriter.print(emptyLabel);
		    toolboxName = (MxToolBoxName) toolboxIDList[j]
			    .getObjectName();
		    if (null == toolboxName) {
			myOutPrintWriter.println(valueUnknownLabel);
		    } else {
			myOutPrintWriter.println(toolboxName);
		    }
		}
	    }

	    // print the included OS
	    myOutPrintWriter.print(includesOSLabel);
	    // A null filter means that no filter is set, and it is printed as the none label.
	    // Otherwise the filter's own toString text is printed.
	    MxToolFilter includes = aTool.getIncludeOSFilter();
	    if (null == includes) {
		myOutPrintWriter.println(valueNoneLabel);
	    } else {
		myOutPrintWriter.println(includes.toString());
	    }

	    // print the included Hardware
	    myOutPrintWriter.print(includesHardwareLabel);
	    includes = aTool.getIncludeHardwareFilter();
	    if (null == includes) {
		myOutPrintWriter.println(valueNoneLabel);
	    } else {
		myOutPrintWriter.println(includes.toString());
	    }

	    // print the included protocol
	    myOutPrintWriter.print(includesProtocolLabel);
	    includes = aTool.getIncludeProtocolFilter();
	    if (null == includes) {
		myOutPrintWriter.println(valueNoneLabel);
	    } else {
		myOutPrintWriter.println(includes.toString());
	    }

	    // print the client attributes for tool
	    myOutPrintWriter.print(clientAttributeListLabel);
	    MxNameValuePair[] nameValuePairList = aTool.getClientAttributes();

	    // Each attribute is printed on one line: the name, then the value, each preceded by the
	    // indent leader.
	    if (nameValuePairList.length > 0) {
		myOutPrintWriter.println();
		for (int i = 0; i < nameValuePairList.length; i++) {
		    MxNameValuePair pair = nameValuePairList[i];
		    myOutPrintWriter.print(emptyLabel);
		    myOutPrintWriter.print(clientAttributeNameLabel);
		    myOutPrintWriter.print(pair.getName());
		    myOutPrintWriter.print(emptyLabel);
		    myOutPrintWriter.print(clientAttributeValueLabel);
		    myOutPrintWriter.println(pair.getValue());
		}
	    } else {
		myOutPrintWriter.println(valueNoneLabel);
	    }

	    // print a blank line so that the groups of tool details can be
	    // visually separated
	    myOutPrintWriter.println();

	    // flush the output stream so that each tool's data is output
	    // before the next tool is processed
	    myOutPrintWriter.flush();
	}
	DEBUG.exit(METHOD_NAME);
    }

    /**
     * formatAndOutputParameterList()
     * 
     * Given an array of parameters, format the output by leader, prompt,
     * required parameter. Example:
     * "                         Prompt: <prompt> : <required, optional>"
     * 
     * @param parameterList
     *            An array of parameter objects
     */
    private void formatAndOutputParameterList(MxParameter[] parameterList) {
	// The trace name differs from the method's own name, so trace output shows
	// formatToolParameter.
	final String METHOD_NAME = "formatToolParameter(MxParameter[])";
	DEBUG.enter(METHOD_NAME);

	String valueNoneLabel = myBundle.getString("MXTOOL_VALUE_NONE_LABEL",
		VALUE_NONE_LABEL);

	String promptLabel = myBundle.getString("MXTOOL_PROMPT_LABEL",
		PROMPT_LABEL);

	String requiredLabel = myBundle.getString("MXTOOL_REQUIRED_LABEL",
		REQUIRED_LABEL);

	String optionalLabel = myBundle.getString("MXTOOL_OPTIONAL_LABEL",
		OPTIONAL_LABEL);

	String emptyLabel = myBundle.getString("MXTOOL_EMPTY_LABEL",
		EMPTY_LABEL);

	for (int i = 0; i < parameterList.length; i++) {
	    MxParameter parameter = parameterList[i];
	    String prompt = parameter.getPrompt();
	    boolean required = parameter.getRequired();

	    // print the leader string
	    myOutPrintWriter.print(emptyLabel);

	    // print the prompt
	    myOutPrintWriter.print(promptLabel);

	    // A null or empty prompt is printed as the none label, so every parameter line keeps the
	    // same shape.
	    if ((null != prompt) && (0 != prompt.length())) {
		myOutPrintWriter.print(prompt);
	    } else {
		myOutPrintWriter.print(valueNoneLabel);
	    }

	    // print whether the parameter is required
	    if (required) {
		myOutPrintWriter.print(requiredLabel);
	    } else {
		myOutPrintWriter.print(optionalLabel);
	    }

	    myOutPrintWriter.println();
	}

	DEBUG.exit(METHOD_NAME);
    }

    /**
     * formatAndOutputFilePairList()
     * 
     * Given an array of File Pairs, format the output by leader, source path,
     * destination path. Example:
     * "                         Source path : <sourcePath>"
     * "                         Destination path : <destinationPath>"
     * 
     * @param filePairList
     *            An array of filePair objects
     */
    private void formatAndOutputFilePairList(MxFileCopyPair[] filePairList) {
	// The trace name differs from the method's own name, so trace output shows formatFilePair.
	final String METHOD_NAME = "formatFilePair(MxFileCopyPair[])";
	DEBUG.enter(METHOD_NAME);

	String sourcePathLabel = myBundle.getString("MXTOOL_SOURCE_PATH_LABEL",
		SOURCE_PATH_LABEL);

	String destinationPathLabel = myBundle.getString(
		"MXTOOL_DESTINATION_PATH_LABEL", DESTINATION_PATH_LABEL);
	String emptyLabel = myBundle.getString("MXTOOL_EMPTY_LABEL",
		EMPTY_LABEL);

	for (int i = 0; i < filePairList.length; i++) {
	    MxFileCopyPair filePair = filePairList[i];
	    // The source and destination paths must be non-null, because toString is called on them
	    // directly.
	    String source = filePair.getSourcePath().toString();
	    String destination = filePair.getDestinationPath().toString();

	    // The zero-based position of the pair is passed to MessageFormat, so a localized label may
	    // contain {0} to number the pairs, for example "Source path {0}: " prints as "Source path
	    // 0: " for the first pair. The default labels have no placeholder, so the index does not
	    // appear. Any single quote in a bundle string is taken as MessageFormat quoting and is not
	    // printed literally.
	    Integer index = new Integer(i);
	    Object[] msgFormatParmList = { index };

	    // format the index into the source and destination labels
	    String sourceLabel = MessageFormat.format(sourcePathLabel,
		    msgFormatParmList);

	    String destLabel = MessageFormat.format(destinationPathLabel,
		    msgFormatParmList);

	    // print the leader string
	    myOutPrintWriter.print(emptyLabel);

	    // print the source
	    myOutPrintWriter.print(sourceLabel);
	    myOutPrintWriter.println(source);

	    // print the leader string
	    myOutPrintWriter.print(emptyLabel);

	    // print the destination
	    myOutPrintWriter.print(destLabel);
	    myOutPrintWriter.println(destination);
	}

	DEBUG.exit(METHOD_NAME);
    }
}
