/*
 * Turns an XML user file into MxUser objects with JDOM: getObjectList checks the root and each
 * child, readUser maps each known child element to a setter, and readPager does the same inside
 * the pager block. Any error stops the whole read with an MxException, so the caller gets every
 * user or none. Values are the trimmed element text; only the privilege is checked in this class,
 * and the pager values go to MxPagerInfo setters as strings.
 */
package com.hp.mx.utilities.xml;

import com.hp.mx.core.subjects.MxSubjectPrivilege;
import com.hp.mx.core.subjects.usermanager.MxPagerInfo;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.core.subjects.usermanager.MxUserName;
import com.hp.mx.exceptions.MxException;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Reads an XML user file (mxuser -f) into MxUser objects, in file order. The file:
 * <pre>
 * &lt;users&gt;
 *   &lt;user&gt;
 *     &lt;name&gt;jdoe&lt;/name&gt;                       required
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;privilege&gt;full&lt;/privilege&gt;             none, limited (default), full or debug
 *     &lt;fullName&gt;, &lt;telephoneNumber&gt;, &lt;emailAddress&gt;,
 *     &lt;ipLoginInclusionRanges&gt;, &lt;ipLoginExclusionRanges&gt;
 *     &lt;pager&gt;                                   optional, with &lt;dataBit&gt;, &lt;stopBit&gt;,
 *       ...                                     &lt;parityBit&gt; (E, O or N), &lt;phoneNumber&gt;,
 *     &lt;/pager&gt;                                  &lt;pinNumber&gt;, &lt;msgLength&gt;, &lt;baudRate&gt;
 *   &lt;/user&gt;
 * &lt;/users&gt;
 * </pre>
 * Creator and modifier are not read: the add command stamps them.
 */
public class MxXMLUserBinder
{
    /**
     * The users of the file; MxException on a file that is not such XML, an unknown element or
     * an invalid value, naming the user it is in.
     */
    public List getObjectList(Reader reader) throws MxException
    {
        Element root;
        try {
            // A plain SAXBuilder does not validate against a DTD; parse and read errors keep their
            // cause in the MxException.
            root = new SAXBuilder().build(reader).getRootElement();
        } catch (JDOMException e) {
            throw new MxException("Invalid XML user file: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MxException("Cannot read the XML user file: " + e.getMessage(), e);
        }
        // The root name is compared exactly, so <Users> is rejected.
        if (!root.getName().equals("users")) {
            throw new MxException("Invalid XML user file: the root element must be <users>, not <" + root.getName() + ">");
        }
        Vector users = new Vector();
        // getChildren yields only child elements, so text and comments between the users are
        // ignored.
        Iterator iter = root.getChildren().iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            if (!element.getName().equals("user")) {
                throw new MxException("Invalid XML user file: unknown element <" + element.getName() + "> in <users>");
            }
            // Positions count from 1: the third <user> is named "user 3" in messages.
            users.add(readUser(element, users.size() + 1));
        }
        return users;
    }

    private MxUser readUser(Element element, int position) throws MxException
    {
        String where = "user " + position + " of the XML user file";
        // Checked first because MxUser is built from the name; an empty <name/> passes this test
        // and gives an empty name.
        if (element.getChild("name") == null) {
            throw new MxException("No <name> in " + where);
        }
        // getChild takes the first <name>; the loop below skips every <name>, so a second one is
        // ignored.
        MxUser user = new MxUser(new MxUserName(element.getChildTextTrim("name")), null, null);
        Iterator iter = element.getChildren().iterator();
        while (iter.hasNext()) {
            Element field = (Element) iter.next();
            String name = field.getName();
            // getTextTrim removes only the surrounding whitespace, so inner spaces in a full name
            // stay.
            String value = field.getTextTrim();
            if (name.equals("name")) {
                // read above
            } else if (name.equals("description")) {
                user.setDescription(value);
            } else if (name.equals("privilege")) {
                MxSubjectPrivilege privilege = MxSubjectPrivilege.getByName(value);
                // A value getByName does not know ends the read with the accepted names in the
                // message.
                if (privilege == null) {
                    throw new MxException("Invalid privilege \"" + value + "\" in " + where
                        + ": use none, limited, full or debug");
                }
                user.setPrivilege(privilege);
            } else if (name.equals("fullName")) {
                user.setFullName(value);
            } else if (name.equals("telephoneNumber")) {
                user.setTelephoneNumber(value);
            } else if (name.equals("emailAddress")) {
                user.setEmailAddress(value);
            } else if (name.equals("ipLoginInclusionRanges")) {
                user.setIPLoginInclusionRanges(value);
            } else if (name.equals("ipLoginExclusionRanges")) {
                user.setIPLoginExclusionRanges(value);
            } else if (name.equals("pager")) {
                // The user's position text is passed along so a pager error names the user it is
                // in.
                user.setPagerInfo(readPager(field, where));
            } else {
                throw new MxException("Unknown element <" + name + "> in " + where);
            }
        }
        return user;
    }

    private MxPagerInfo readPager(Element element, String where) throws MxException
    {
        MxPagerInfo pager = new MxPagerInfo();
        Iterator iter = element.getChildren().iterator();
        while (iter.hasNext()) {
            Element field = (Element) iter.next();
            String name = field.getName();
            String value = field.getTextTrim();
            // Pager children may come in any order; each is matched by name alone.
            if (name.equals("dataBit")) {
                pager.setDataBit(value);
            } else if (name.equals("stopBit")) {
                pager.setStopBit(value);
            } else if (name.equals("parityBit")) {
                pager.setParityBit(value);
            } else if (name.equals("phoneNumber")) {
                pager.setPhoneNumber(value);
            } else if (name.equals("pinNumber")) {
                pager.setPinNumber(value);
            } else if (name.equals("msgLength")) {
                pager.setMsgLength(value);
            } else if (name.equals("baudRate")) {
                pager.setBaudRate(value);
            } else {
                // An unknown pager element fails the whole file, as an unknown user element does.
                throw new MxException("Unknown element <" + name + "> in the pager of " + where);
            }
        }
        return pager;
    }
}
