/*
 * Builds MxTool objects from XML definition files with JDOM. getTools lists the tools folder,
 * readFile parses each .xml file in path order, and readTool picks the subclass from the type
 * attribute. It fills that subclass's own fields, then the command fields through readCommand,
 * then the fields common to every type. The helpers text, attribute, flag, time and filter each
 * read one child or attribute and supply the defaults. The first bad file stops the whole listing
 * with an MxException naming that file, and no partial list is returned; otherwise the result is a
 * fresh Vector sorted by tool name.
 */
package com.hp.mx.core.toolmanager;

import com.hp.mx.core.objectmodel.MxNameValuePair;
import com.hp.mx.core.objectmodel.MxObjectID;
import com.hp.mx.core.subjects.usermanager.MxUserName;
import com.hp.mx.core.toolboxmanager.MxToolBoxName;
import com.hp.mx.core.toolmanager.filter.MxToolFilter;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxPathProperty;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads the tools from the tool definition files, config/tools/*.xml under the home. A file is
 * a <tools> element holding <tool name="..." type="WEB|AUTOMATION|MSA|SSA|APPLAUNCH"> elements.
 * Every type takes: description, category, revision, comment, defaultTarget, displayHandler,
 * executedBy, owner, createdBy, createdTime and modifiedTime ("yyyy-MM-dd HH:mm:ss", UTC),
 * modifiedBy, toolboxEnabled, schedulable, jobLogging (true/false), toolbox (repeatable),
 * osFilter, hardwareFilter, protocolFilter (comma-separated values),
 * parameter prompt="" required="true|false" and clientAttribute name="" value="" (repeatable).
 * MSA, SSA, APPLAUNCH: commandLine, commandType, shell, logOutput, envVar name="" value=""
 * (repeatable); SSA: copyFile source="" destination="" (repeatable); MSA: msaManagerNode;
 * APPLAUNCH: alertDriven, appParameters. WEB: mainURL, smallURL, statusURL, currentURL,
 * acceptsTargets, targetFormat. AUTOMATION: messageID.
 */
public class MxToolManager
{
    private static final DebugSubsystem DEBUG = DebugOutput.getDebugSubsystem("tools", "tool definitions");

    /**
     * HH is the 24-hour clock.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Every tool of every definition file, by name.
     */
    public List getTools() throws MxException
    {
        Vector tools = new Vector();
        // listFiles returns null when the path is not a readable folder, which is reported here
        // instead of returning no tools.
        File[] files = MxPathProperty.getExpandedPath("TOOLS").listFiles();
        if (files == null) {
            throw new MxException("No tool definition folder " + MxPathProperty.getExpandedPath("TOOLS"));
        }
        // Sorting the files by path fixes the reading order. Because the later name sort is
        // stable, tools whose names compare equal keep this file order.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            // The suffix test is case-sensitive, so a file named tools.XML is skipped.
            if (files[i].getName().endsWith(".xml")) {
                readFile(files[i], tools);
            }
        }
        Collections.sort(tools, new Comparator() {
            public int compare(Object a, Object b)
            {
                // Names compare ignoring case, so backup sorts before Cleanup.
                return ((MxTool) a).getName().toString().compareToIgnoreCase(((MxTool) b).getName().toString());
            }
        });
        return tools;
    }

    private void readFile(File file, List tools) throws MxException
    {
        DEBUG.log(1, "reading tools from " + file);
        try {
            Document document = new SAXBuilder().build(file);
            // Only tool elements directly under the root are read; the root's own name is not
            // checked.
            Iterator iter = document.getRootElement().getChildren("tool").iterator();
            while (iter.hasNext()) {
                tools.add(readTool((Element) iter.next()));
            }
        } catch (JDOMException e) {
            throw new MxException("Invalid tool definition file " + file + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MxException("Cannot read tool definition file " + file + ": " + e.getMessage(), e);
        } catch (MxException e) {
            throw new MxException("Invalid tool definition file " + file + ": " + e.getMessage(), e);
        }
    }

    private MxTool readTool(Element element) throws MxException
    {
        String type = element.getAttributeValue("type");
        MxTool tool;
        // Type matching is case-sensitive, so "web" falls through to the unknown-type error, as
        // does a missing type attribute, which that message shows as null.
        if ("WEB".equals(type)) {
            MxWebLaunchTool web = new MxWebLaunchTool();
            web.myMainURL = text(element, "mainURL");
            web.mySmallURL = text(element, "smallURL");
            web.myStatusURL = text(element, "statusURL");
            web.myCurrentURL = text(element, "currentURL");
            web.myAcceptsTargets = flag(element, "acceptsTargets", false);
            web.myTargetFormat = text(element, "targetFormat");
            tool = web;
        } else if ("AUTOMATION".equals(type)) {
            MxAutomationTool automation = new MxAutomationTool();
            automation.myMessageID = text(element, "messageID");
            tool = automation;
        } else if ("MSA".equals(type)) {
            MxMSACommandTool msa = new MxMSACommandTool();
            // Read without text(), so an absent msaManagerNode stays null, the field's no-node
            // value, rather than becoming an empty string.
            msa.myMsaManagerNode = element.getChildTextTrim("msaManagerNode");
            tool = readCommand(element, msa);
        } else if ("SSA".equals(type)) {
            MxSSACommandTool ssa = new MxSSACommandTool();
            List copies = element.getChildren("copyFile");
            ssa.myFiles = new MxFileCopyPair[copies.size()];
            for (int i = 0; i < copies.size(); i++) {
                Element copy = (Element) copies.get(i);
                // Both attributes are required; a copyFile element lacking either throws through
                // attribute().
                ssa.myFiles[i] = new MxFileCopyPair(attribute(copy, "source"), attribute(copy, "destination"));
            }
            tool = readCommand(element, ssa);
        } else if ("APPLAUNCH".equals(type)) {
            MxAppLaunchTool app = new MxAppLaunchTool();
            app.myAlertDriven = flag(element, "alertDriven", false);
            app.myAppParameters = text(element, "appParameters");
            tool = readCommand(element, app);
        } else {
            throw new MxException("tool \"" + element.getAttributeValue("name") + "\" has unknown type \"" + type + "\"");
        }

        // Common fields are filled last, on whichever subclass was built above.
        tool.myName = new MxToolName(element.getAttributeValue("name"));
        tool.myDescription = text(element, "description");
        tool.myToolGroup = text(element, "category");
        tool.myRevision = text(element, "revision");
        tool.myComment = text(element, "comment");
        tool.myDefaultTarget = text(element, "defaultTarget");
        tool.myDisplayHandler = text(element, "displayHandler");
        tool.myExecutedBy = text(element, "executedBy");
        // Presence of the element decides ownership. An empty owner element passes "" to
        // MxUserName, which rejects it, while no owner element leaves the tool unowned.
        if (element.getChild("owner") != null) {
            tool.myOwnedByName = new MxUserName(text(element, "owner"));
        }
        tool.myCreatedBy = text(element, "createdBy");
        tool.myCreatedTime = time(element, "createdTime");
        tool.myModifiedBy = text(element, "modifiedBy");
        tool.myModifiedTime = time(element, "modifiedTime");
        // These three default to true when absent, unlike acceptsTargets, alertDriven and
        // logOutput, which default to false.
        tool.myToolBoxEnabled = flag(element, "toolboxEnabled", true);
        tool.mySchedulable = flag(element, "schedulable", true);
        tool.myJobLogEnabled = flag(element, "jobLogging", true);

        List toolboxes = element.getChildren("toolbox");
        tool.myToolBoxes = new MxObjectID[toolboxes.size()];
        for (int i = 0; i < toolboxes.size(); i++) {
            // Each toolbox name is trimmed; a blank one throws from MxToolBoxName.
            tool.myToolBoxes[i] = new MxObjectID(new MxToolBoxName(((Element) toolboxes.get(i)).getTextTrim()));
        }
        tool.myIncludeOSFilter = filter(element, "osFilter");
        tool.myIncludeHardwareFilter = filter(element, "hardwareFilter");
        tool.myIncludeProtocolFilter = filter(element, "protocolFilter");

        List parameters = element.getChildren("parameter");
        tool.myParameters = new MxParameter[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            Element parameter = (Element) parameters.get(i);
            // A missing prompt becomes "". required is true only for the exact text true. Any
            // other value, including TRUE or a missing attribute, means not required, whereas
            // flag() rejects such text.
            tool.myParameters[i] = new MxParameter(parameter.getAttributeValue("prompt", ""),
                                                   "true".equals(parameter.getAttributeValue("required")));
        }
        List attributes = element.getChildren("clientAttribute");
        tool.myClientAttributes = new MxNameValuePair[attributes.size()];
        for (int i = 0; i < attributes.size(); i++) {
            Element attr = (Element) attributes.get(i);
            // name is required; value defaults to "".
            tool.myClientAttributes[i] = new MxNameValuePair(attribute(attr, "name"), attr.getAttributeValue("value", ""));
        }
        return tool;
    }

    /**
     * Fills the fields every command tool type shares and returns the same object, so readTool can
     * assign the result to tool in one step.
     */
    private MxTool readCommand(Element element, MxCommandTool tool) throws MxException
    {
        tool.myCommandLine = text(element, "commandLine");
        tool.myCommandType = text(element, "commandType");
        tool.myExecutedShell = text(element, "shell");
        tool.mySaveOutputToLog = flag(element, "logOutput", false);
        List vars = element.getChildren("envVar");
        tool.myEnvVars = new MxEnvironmentVariable[vars.size()];
        for (int i = 0; i < vars.size(); i++) {
            Element var = (Element) vars.get(i);
            tool.myEnvVars[i] = new MxEnvironmentVariable(attribute(var, "name"), var.getAttributeValue("value", ""));
        }
        return tool;
    }

    private static String text(Element element, String name)
    {
        // JDOM's getChildTextTrim gives null when there is no such child and trimmed text
        // otherwise, so a missing element and an empty one both read as "".
        String text = element.getChildTextTrim(name);
        return (text == null) ? "" : text;
    }

    private static String attribute(Element element, String name) throws MxException
    {
        String value = element.getAttributeValue(name);
        if (value == null) {
            throw new MxException("<" + element.getName() + "> needs the attribute " + name);
        }
        return value;
    }

    private static boolean flag(Element element, String name, boolean defaultValue) throws MxException
    {
        String text = element.getChildTextTrim(name);
        if (text == null) {
            return defaultValue;
        }
        // The text is trimmed but case-sensitive: " true " gives true, while True or yes throws.
        if (!text.equals("true") && !text.equals("false")) {
            throw new MxException("<" + name + "> must be true or false, not \"" + text + "\"");
        }
        return text.equals("true");
    }

    private static long time(Element element, String name) throws MxException
    {
        String text = element.getChildTextTrim(name);
        if (text == null) {
            // A missing time reads as 0, the same as MxTool's unset value.
            return 0;
        }
        // A new formatter set to UTC, so the text is read as UTC whatever the server's zone. A
        // value one second past the epoch start gives 1000.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            throw new MxException("<" + name + "> must read " + TIME_FORMAT + ", not \"" + text + "\"");
        }
    }

    private static MxToolFilter filter(Element element, String name)
    {
        String text = element.getChildTextTrim(name);
        // Any present element, even an empty one, yields a filter; only an absent element gives
        // null.
        return (text == null) ? null : new MxToolFilter(text);
    }
}
