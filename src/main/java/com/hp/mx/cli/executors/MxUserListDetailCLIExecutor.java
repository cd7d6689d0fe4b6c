/*
 * Prints a multi-line detail block for each user, in place of the bare names printed by the
 * superclass listing, and reuses that class's lookup in execute. Every label and value word is
 * first resolved from the shared message bundle, with an English constant as fallback. Each user
 * is then written as label and value pairs, with pager settings only when present, followed by a
 * blank line and a flush. Privilege objects and pager parity codes are turned into words, and the
 * stored creation and modification times are shown in the default locale's date-time format.
 */
package com.hp.mx.cli.executors;

import com.hp.mx.core.subjects.MxSubjectPrivilege;
import com.hp.mx.core.subjects.usermanager.MxPagerInfo;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.utilities.debug.MxTracer;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This is the executor for a listDetail command from the commandline.
 */

public class MxUserListDetailCLIExecutor extends MxUserListCLIExecutor
{
    /**
     * The tracer is named by a fixed string rather than by the class object the other executors
     * pass, so renaming the class leaves the tracer name unchanged.
     */
    private static final String TRACER_NAME = "MxUserListDetailCLIExecutor";
    private static final MxTracer DEBUG = new MxTracer(TRACER_NAME);

    // English defaults for the i18n labels
    private final static String NAME_LABEL
                                    = "User name:          ";
    /**
     * Each English label is padded with spaces to twenty characters, e.g. "Description:" is 12
     * characters plus 8 spaces, so the values line up in one column.
     */
    private final static String DESCRIPTION_LABEL
                                    = "Description:        ";
    private final static String RIGHTS_LABEL
                                    = "Config Rights:      ";
    private final static String FULL_NAME_LABEL
                                    = "Full name:          ";
    private final static String PHONE_NUMBER_LABEL
                                    = "Phone number:       ";
    private final static String EMAIL_ADDRESS_LABEL
                                    = "Email address:      ";
    private final static String CREATEDTIME_LABEL
                                    = "Creation time:      ";
    private final static String CREATEDBY_LABEL
                                    = "Created by:         ";
    private final static String MODIFIEDTIME_LABEL
                                    = "Modification time:  ";
    private final static String MODIFIEDBY_LABEL
                                    = "Modified by:        ";

    /**
     * These pager labels are printed only for users that have pager information.
     */
    private final static String PAGER_DATABIT_LABEL
                                    = "Pager data bits:    ";
    private final static String PAGER_STOPBIT_LABEL
                                    = "Pager stop bits:    ";
    private final static String PAGER_PARITYBIT_LABEL
                                    = "Pager parity bit:   ";
    private final static String PAGER_PHONENUM_LABEL
                                    = "Pager phone number: ";
    private final static String PAGER_PIN_LABEL
                                    = "Pager PIN:          ";
    private final static String PAGER_MSGLEN_LABEL
                                    = "Pager msg length:   ";
    private final static String PAGER_BAUDRT_LABEL
                                    = "Pager baud rate:    ";

    /**
     * The IP range labels are printed for every user, after the pager block.
     */
    private final static String IPRANGE_INCL_LABEL
                                    = "IP Ranges Included: ";
    private final static String IPRANGE_EXCL_LABEL
                                    = "IP Ranges Excluded: ";

    /**
     * Words that replace the parity codes "E" and "O"; any other code is shown with the no-parity
     * word.
     */
    protected final static String EVEN_PARITY_VALUE_LABEL = "even";
    protected final static String ODD_PARITY_VALUE_LABEL = "odd";
    protected final static String NO_PARITY_VALUE_LABEL = "none";

    /*
     * Format and output the info of each user from user list to screen using
     * the following format:
     *
     * name:                NAME
     * config rights:       RIGHTS
     * full name:           FULLNAME
     * phone number:        PHONENUMBER
     * email address:       EMAILADDRESS
     * description:         DESCRIPTION
     * creation time:       CREATEDTIME
     * created by:          CREATEDBY
     * modification time:   MODIFIEDTIME
     * modified by:         MODIFIEDBY
     * pager data bits:     PAGER_DATABIT
     * pager stop bits:     PAGER_STOPBIT
     * pager parity bit:    PAGER_PARITYBIT
     * pager phone number:  PAGER_PHONENUMBER
     * pager PIN:           PAGER_PIN
     * pager msg length:    PAGER_MSGLENGTH
     * pager baud rate:     PAGER_BAUDRATE
     * IP ranges included:  IPRANGE_INCL
     * IP ranges excluded:  IPRANGE_EXCL
     *
     * @param userList      the list of user objects
     */
    protected void formatAndOutputList(List userList)
    {
        final String METHOD_NAME = "formatAndOutputList(List)";
        DEBUG.enter(METHOD_NAME);
        // Checked only when the JVM runs with assertions enabled; otherwise a null list fails at
        // the iterator call below.
        assert userList != null;

        // Get i18n key/value pair for output labels.
        // Use English constants as default.
        String nameLabel
                = myBundle.getString(
                            "MXUSER_NAME_LABEL",
                            NAME_LABEL);
        // All labels are fetched once, before the loop, so a long list needs no more bundle
        // lookups than a single user.
        String descriptionLabel
                = myBundle.getString(
                            "MXUSER_DESCRIPTION_LABEL",
                            DESCRIPTION_LABEL);
        String rightsLabel
                = myBundle.getString(
                            "MXUSER_RIGHTS_LABEL",
                            RIGHTS_LABEL);
        String fullNameLabel
                = myBundle.getString(
                            "MXUSER_FULL_NAME_LABEL",
                            FULL_NAME_LABEL);
        String phoneNumberLabel
                = myBundle.getString(
                            "MXUSER_PHONE_NUMBER_LABEL",
                            PHONE_NUMBER_LABEL);
        String emailAddressLabel
                = myBundle.getString(
                            "MXUSER_EMAIL_ADDRESS_LABEL",
                            EMAIL_ADDRESS_LABEL);
        String createdTimeLabel
                = myBundle.getString(
                            "MXUSER_CREATEDTIME_LABEL",
                            CREATEDTIME_LABEL);
        String createdByLabel
                = myBundle.getString(
                            "MXUSER_CREATEDBY_LABEL",
                            CREATEDBY_LABEL);
        String modifiedTimeLabel
                = myBundle.getString(
                            "MXUSER_MODIFIEDTIME_LABEL",
                            MODIFIEDTIME_LABEL);
        String modifiedByLabel
                = myBundle.getString(
                            "MXUSER_MODIFIEDBY_LABEL",
                            MODIFIEDBY_LABEL);

        // Privilege words also come from the bundle, falling back on the constants inherited from
        // MxUserListCLIExecutor.
        String debugValue
                = myBundle.getString("MXUSER_DEBUG_RIGHTS_VALUE_LABEL",
                                             DEBUG_RIGHTS_VALUE_LABEL);
        String fullValue
                = myBundle.getString("MXUSER_FULL_RIGHTS_VALUE_LABEL",
                                             FULL_RIGHTS_VALUE_LABEL);
        String limitedValue
                = myBundle.getString("MXUSER_LIMITED_RIGHTS_VALUE_LABEL",
                                             LIMITED_RIGHTS_VALUE_LABEL);
        String noneValue
                = myBundle.getString("MXUSER_NO_RIGHTS_VALUE_LABEL",
                                             NO_RIGHTS_VALUE_LABEL);

        String pagerDatabitLabel
                = myBundle.getString(
                            "MXUSER_PAGER_DATABIT_LABEL",
                            PAGER_DATABIT_LABEL);
        String pagerStopbitLabel
                = myBundle.getString(
                            "MXUSER_PAGER_STOPBIT_LABEL",
                            PAGER_STOPBIT_LABEL);
        String pagerParityLabel
                = myBundle.getString(
                            "MXUSER_PAGER_PARITYBIT_LABEL",
                            PAGER_PARITYBIT_LABEL);
        String pagerPhoneNumLabel
                = myBundle.getString(
                            "MXUSER_PAGER_PHONENUM_LABEL",
                            PAGER_PHONENUM_LABEL);
        String pagerPINLabel
                = myBundle.getString(
                            "MXUSER_PAGER_PIN_LABEL",
                            PAGER_PIN_LABEL);
        String pagerMsgLenLabel
                = myBundle.getString(
                            "MXUSER_PAGER_MSGLEN_LABEL",
                            PAGER_MSGLEN_LABEL);
        String pagerBaudRateLabel
                = myBundle.getString(
                            "MXUSER_PAGER_BAUDRT_LABEL",
                            PAGER_BAUDRT_LABEL);

        String ipRangeInclLabel
                = myBundle.getString(
                            "MXUSER_IPRANGE_INCL_LABEL",
                            IPRANGE_INCL_LABEL);
        String ipRangeExclLabel
                = myBundle.getString(
                            "MXUSER_IPRANGE_EXCL_LABEL",
                            IPRANGE_EXCL_LABEL);

        String evenParityValue
                = myBundle.getString("MXUSER_EVEN_PARITY_VALUE_LABEL",
                                             EVEN_PARITY_VALUE_LABEL);
        String oddParityValue
                = myBundle.getString("MXUSER_ODD_PARITY_VALUE_LABEL",
                                             ODD_PARITY_VALUE_LABEL);
        String noParityValue
                = myBundle.getString("MXUSER_NO_PARITY_VALUE_LABEL",
                                             NO_PARITY_VALUE_LABEL);

        // Get a DateFormat
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        // The date-time format created above uses the default locale and style, and it is reused
        // for both timestamps of every user.
        Iterator iter = userList.iterator();

        // print the selected user information from the list
        while (iter.hasNext()) {

            MxUser nextUser = (MxUser)iter.next();

            // Each field is written as the label via print and then the value via println, so the
            // label's trailing spaces separate the two on one line.
            myOutPrintWriter.print(nameLabel);
            myOutPrintWriter.println(nextUser.getName());

            myOutPrintWriter.print(rightsLabel);
            MxSubjectPrivilege privilege = nextUser.getPrivilege();
            // The privilege is matched with equals against the four known constants in order; any
            // other value prints an English text with its privilege code and does not go through
            // the bundle.
            if (privilege.equals(MxSubjectPrivilege.DEBUG_RIGHTS)) {
                myOutPrintWriter.println(debugValue);
            } else if (privilege.equals(MxSubjectPrivilege.FULL_RIGHTS)) {
                myOutPrintWriter.println(fullValue);
            } else if (privilege.equals(MxSubjectPrivilege.LIMITED_RIGHTS)) {
                myOutPrintWriter.println(limitedValue);
            } else if (privilege.equals(MxSubjectPrivilege.NO_RIGHTS)) {
                myOutPrintWriter.println(noneValue);
            } else { // This shouldn't happen!
                myOutPrintWriter.println("Unknown privilege: " + privilege.getPrivilegeCode());
            }

            myOutPrintWriter.print(fullNameLabel);
            // println writes a null value as the text "null", so an unset field appears that way
            // rather than as an empty line.
            myOutPrintWriter.println(nextUser.getFullName());

            myOutPrintWriter.print(phoneNumberLabel);
            myOutPrintWriter.println(nextUser.getTelephoneNumber());

            myOutPrintWriter.print(emailAddressLabel);
            myOutPrintWriter.println(nextUser.getEmailAddress());

            myOutPrintWriter.print(descriptionLabel);
            myOutPrintWriter.println(nextUser.getDescription());

            myOutPrintWriter.print(createdTimeLabel);
            long createdTime = nextUser.getCreatedTime();
            // The stored time is passed to Date as milliseconds since the epoch; for example, 0
            // prints as the epoch instant shown in the local time zone.
            myOutPrintWriter.println(dateFormat.format(new Date(createdTime)));

            myOutPrintWriter.print(createdByLabel);
            // For users added through MxUserAddCLIExecutor, creator and modifier both hold the
            // name of the user who ran that command.
            String createdByName = nextUser.getCreatedBy();
            myOutPrintWriter.println(createdByName);

            myOutPrintWriter.print(modifiedTimeLabel);
            long modifiedTime = nextUser.getModifiedTime();
            myOutPrintWriter.println(dateFormat.format(new Date(modifiedTime)));

            myOutPrintWriter.print(modifiedByLabel);
            String modifiedByName = nextUser.getModifiedBy();
            myOutPrintWriter.println(modifiedByName);

            MxPagerInfo pagerInfo = nextUser.getPagerInfo();
            // Users without pager information skip all seven pager lines, so record lengths can
            // differ from one user to the next.
            if (pagerInfo != null) {
                myOutPrintWriter.print(pagerDatabitLabel);
                // Pager values are strings and are printed exactly as returned, with no unit or
                // range check.
                String pagerDatabit = pagerInfo.getDataBit();
                myOutPrintWriter.println(pagerDatabit);

                myOutPrintWriter.print(pagerStopbitLabel);
                String pagerStopbit = pagerInfo.getStopBit();
                myOutPrintWriter.println(pagerStopbit);

                myOutPrintWriter.print(pagerParityLabel);
                String pagerParity = pagerInfo.getParityBit();
                // Parity starts as the no-parity word and only the exact uppercase codes "E" and
                // "O" change it, so "e" or "N" both print the no-parity word.
                String pagerParityValue = noParityValue;
                if (pagerParity.equals("E")) {
                    pagerParityValue = evenParityValue;
                } else if (pagerParity.equals("O")) {
                    pagerParityValue = oddParityValue;
                }
                myOutPrintWriter.println(pagerParityValue);

                myOutPrintWriter.print(pagerPhoneNumLabel);
                String pagerPhoneNum = pagerInfo.getPhoneNumber();
                myOutPrintWriter.println(pagerPhoneNum);

                myOutPrintWriter.print(pagerPINLabel);
                String pagerPIN = pagerInfo.getPinNumber();
                myOutPrintWriter.println(pagerPIN);

                myOutPrintWriter.print(pagerMsgLenLabel);
                String pagerMsgLen = pagerInfo.getMsgLength();
                myOutPrintWriter.println(pagerMsgLen);

                myOutPrintWriter.print(pagerBaudRateLabel);
                String pagerBaudRate = pagerInfo.getBaudRate();
                myOutPrintWriter.println(pagerBaudRate);
            }

            myOutPrintWriter.print(ipRangeInclLabel);
            // The inclusion and exclusion ranges are printed as the single strings the user object
            // returns, without any parsing.
            String ipRangeIncl = nextUser.getIPLoginInclusionRanges();
            myOutPrintWriter.println(ipRangeIncl);

            myOutPrintWriter.print(ipRangeExclLabel);
            String ipRangeExcl = nextUser.getIPLoginExclusionRanges();
            myOutPrintWriter.println(ipRangeExcl);

            // Formats are important; empty line is used to separate user objects
            myOutPrintWriter.println();

            // Flushing after each record writes it out before the next user is formatted, so
            // earlier records already appear if a later user fails.
            myOutPrintWriter.flush();
        }

        DEBUG.exit(METHOD_NAME);
    }

}
