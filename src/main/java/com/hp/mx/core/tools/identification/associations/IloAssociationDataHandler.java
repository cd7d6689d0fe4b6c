package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.DeviceUrl;
import com.hp.mx.core.nodemanager.DeviceUrlType;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.nodemanager.NodeUrlTypeManager;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.mgmtproc.MgmtProcessorParser;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;

public class IloAssociationDataHandler extends RackEnclosureTopologyHandler
{
  // Need this member to point to the server at the other end of the
  // Mgmt proc to Server association.
  private int associatedDeviceKey;
  private String rackName;
  private String rUid;
  private String enclSerNo;
  private String enclUuid;
  private String enclosureName;
  private int maxNumBladesX;
  private int maxNumBladesY;
  private int numSlotsX;
  private int numSlotsY;
  private int bladeSlot;
  private int bladeHeight;
  private int bladeWidth;
  private int bladeDepth;
  private int maxNumBlades;
  private String associationType;
  private Vector topology;
  private int serverEnclosureIndex;
  private MxNode theServerDevice;
  private NodeAssociations myServerNodeAssociations;
  private NodeAssociations myEnclosureNodeAssociations;

  // Calls the parent constructor and sets up the default field values.
  public IloAssociationDataHandler(MxNode d)
  {
    super(d);
    associatedDeviceKey = 0;
    rackName = null;
    rUid = null;
    enclSerNo = null;
    enclUuid = null;
    enclosureName = null;
    numSlotsX = -1;
    numSlotsY = -1;
    bladeSlot = -1;
    bladeHeight = -1;
    bladeWidth = -1;
    bladeDepth = -1;
    maxNumBlades = 0;
    maxNumBladesX = 0;
    maxNumBladesY = 1;
    associationType = "";
    topology = new Vector();
    serverEnclosureIndex = -1;
    theServerDevice = null;
    myServerNodeAssociations = null;
    myEnclosureNodeAssociations = null;
  }

  public void getAssociationData(MxNode d, DeviceIdentificationData idInfo)
  {
    boolean haveWriteLock = false;
    try
    {
      DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "IN The ILOASSOCIATIONDATAHANDLER....");

      // This class currently simply handles the Gromit to Server
      // associations.
      if (!d.getDeviceType().equals("MgmtProc") || d.getModel().toLowerCase().indexOf("integrated lights-out") == -1
                                                && d.getModel().toLowerCase().indexOf("remote insight lights-out edition ii") == -1)
      {
        DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,
                        "IN The ILOASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
        cleanUpAssociationData(d);
        return;
      }

      DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,
                      "IN The ILOASSOCIATIONDATAHANDLER.... - Getting the new associations");
      DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,
                      "ILO : Finished getting the node associations object.");

      // make url and then get the data from the mgmt proc

      MgmtProcessorParser mpp = null;
      String xmlData = null;
      String workingAddress = d.getWorkingAddress();
      if (workingAddress == null)
      {
        DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,
                        "IloAssociationDataHandler : Working Address is null for device : " + d.getDeviceName());
        return;
      }

      mpp = new MgmtProcessorParser();

      DeviceUrlType dUrlType = NodeUrlTypeManager.getDefaultManager().getUrlTypeByRootName("compaq.hmmd.MANAGEMENTPROCESSOR");
      DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, "The durl returned a durl type");
      StringBuffer urlName = new StringBuffer();

      DeviceUrl du = NodeUrlManager.getDefaultManager().getDeviceUrlByBase(d.getDeviceKey(), dUrlType);

      if (du == null)
      {
        DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, "DU is still null");
      }
      if (du != null)
      {
        String urlInfo = du.getUrlInfo();
        // Three URL forms are possible: a full http URL, the working address plus the stored path
        // when the path has no "80" in it, or the working address with ":80/" in place of the
        // stored path. If urlInfo is null and fails the first test, the next test throws and the
        // outer catch ends the call.
        if (urlInfo != null && urlInfo.startsWith("http"))
        {
          urlName.append(urlInfo);
        }
        else if (urlInfo.indexOf("80") == -1)
        {

          urlName.append("http://");
          urlName.append(workingAddress);
          urlName.append(urlInfo);
        }
        else
        {
          urlName.append("http://");
          urlName.append(workingAddress);
          urlName.append(":80/");
        }
        // Simulation mode asks for the .asp page. If that returns nothing, the loop below tries
        // again with the plain xmldata page.
        if (MgmtProcessorParser.iLoSimulationDebug.getEnabled())
          urlName.append("xmldata.asp?item=All");
        else
          urlName.append("xmldata?item=All");

        DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, "The HTTP url for getting association data for device " + d.getDeviceName() + " is " + urlName);
        // send the request here for getting data from the mgmt proc.
        xmlData = mpp.sendTheRequest(urlName.toString());
        mpp.setXmlData(xmlData);

        // Try to lock this until we are released
        while (true)
        {
          if (myNodeRelationshipManager.isWriteLockForAssociationsAvailable())
          {
            haveWriteLock = true;
            // Now sets two different things. First the "GROMITTED" association to the server. And the rack, enclosure, topology information

            // This is a good place to get out the mpm xml data for the device.
            if (xmlData != null)
            {
              //parse it and get a root element
              Element rootElement = mpp.getXmlRootElement();

              // Get the Gromit Server data from this dom.
              parseIloSpecificDataFromXml(d, rootElement);

              // Get the rack, enclosure and topology data from here
              parseIloRackEnclosureDataFromXml(d, rootElement);

              // put the rack and enclosure back into the node manger if needed.
              doRackEnclosureDeviceProcessing(d);
            }
            else if (MgmtProcessorParser.iLoSimulationDebug.getEnabled())
            {
              // Try and use the second best url to get the data
              urlName = new StringBuffer();
              du = NodeUrlManager.getDefaultManager().getDeviceUrlByBase(d.getDeviceKey(), dUrlType);
              if (du != null)
              {
                urlInfo = du.getUrlInfo();
                if (urlInfo != null && urlInfo.startsWith("http"))
                {
                  urlName.append(urlInfo);
                }
                else if (urlInfo.indexOf("80") == -1)
                {
                  urlName.append("http://");
                  urlName.append(workingAddress);
                  urlName.append(urlInfo);
                }
                else
                {
                  urlName.append("http://");
                  urlName.append(workingAddress);
                  urlName.append(":80/");
                }
                urlName.append("xmldata?item=All");

                DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, "The 2nd HTTP url for getting association data for device " + d.getDeviceName() + " is "
                                                                                     + urlName);
                // send the request here for getting data from the mgmt proc.
                xmlData = mpp.sendTheRequest(urlName.toString());
                mpp.setXmlData(xmlData);

                if (xmlData != null)
                {
                  //parse it and get a root element
                  Element rootElement = mpp.getXmlRootElement();

                  // Get the Gromit Server data from this dom.
                  parseIloSpecificDataFromXml(d, rootElement);

                  // Get the rack, enclosure and topology data from here
                  parseIloRackEnclosureDataFromXml(d, rootElement);

                  // put the rack and enclosure back into the node manger if needed.
                  doRackEnclosureDeviceProcessing(d);
                }
              }
            }

            // Tell the node associations manager to update this node's
            // entries. This means that all of the other code in this
            // class simply sets various fields and variables here in the
            // class. Then, down here, at the end, the update takes
            // place.
            DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, "About to update node associations from ILO ");
            
            
            // All the parsing above only fills in fields; the associations are written through to
            // the manager here, after the parsing is done.
            this.myNodeRelationshipManager.update(myNodeRelationships);

            /*
             * Since we are updating the database, we need to make sure
             * any changes made to the two associations here make it to
             * the database.
             */
            if (myServerNodeAssociations != null)
              myNodeRelationshipManager.update(myServerNodeAssociations);
            if (myEnclosureNodeAssociations != null)
              myNodeRelationshipManager.update(myEnclosureNodeAssociations);
            DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, " Finished updated node associations from ILO ");
            break;
          }
          else
          {
            // Someone else is updating, wait for a bit
            Thread.sleep(100);
          }
        }
      }
    }
    catch (Exception e)
    {
      DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, "Exception in IloAssociationDataHandler : " + e);
      MgmtProcessorParser.mgmtProcIdentificationDebug.exception(e);
      return;
    }
    finally
    {
      // Whether we throw an exception or not, we need to 
      // make sure that the write lock, when taken, is released.
      if (haveWriteLock)
        myNodeRelationshipManager.releaseWriteLock();
    }
  }

  /**
   * Loads this device's associations directly from the database with sql rather than getting the nodes and then asking the nodes for their associations.
   * Returns null, leaving the cached associations as they are, when the query fails.
   */
  public NodeAssociations loadAssociationDataFromDb(MxNode device)
  {
    final int DEVICE_KEY_COL = 1;
    final int ASSOCIATED_DEVICE_KEY_COL = 2;
    final int ASSOCIATION_TYPE_COL = 3;

    Statement myStatement = null;
    Connection myConnection = null;
    ResultSet myResultSet = null;

    int deviceDbKey = device.getDeviceKey();
    NodeAssociations na = new NodeAssociations(deviceDbKey);

    try
    {
      DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5, "In Loading Device Associations for " + deviceDbKey);

      myConnection = DatabaseManager.getDefaultDatabase().getConnection("DeviceAssociation.loadDeviceAssociations");
      myStatement = myConnection.createStatement();
      // The key is an int, so building the query by concatenation only puts digits into the SQL
      // text.
      myResultSet = myStatement.executeQuery("select * from device_associations where devicekey1=" + deviceDbKey);

      int deviceKey1 = -1;
      int deviceKey2 = -1;

      String associationTypeNumber = null;

      while (myResultSet.next())
      {
        deviceKey1 = myResultSet.getInt(DEVICE_KEY_COL);
        deviceKey2 = myResultSet.getInt(ASSOCIATED_DEVICE_KEY_COL);
        // A null association type throws NullPointerException here. Only SQLException is caught,
        // so the error passes to the caller and the update below is skipped.
        associationTypeNumber = myResultSet.getString(ASSOCIATION_TYPE_COL).trim();

        // Only can get the mgmtproc to server associations here, need
        // to remove this if we want to get other device types
        if (device != null && device.getDeviceType().equals("MgmtProc") && associationTypeNumber.equalsIgnoreCase("MgmtProcToServer_Ilo") && deviceKey1 == deviceDbKey)
          na.setTheAssociation(deviceKey1, deviceKey2, associationTypeNumber, false);

      }
      myResultSet.close();
      myStatement.close();
      myResultSet = null;
      myStatement = null;
      if (BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
        DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "loaded, In container flag is now " + na.inContainer() + " parent " + na.getParent());
    }
    catch (SQLException myException)
    {
      DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5, "Failed to get the vector of devices that have associations " + myException);
      return null;
    }
    finally
    {
      myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
    }

    // we update the manager with this new node associations object
    // we got from the database.
    myNodeRelationshipManager.update(na);

    return na;
  }

  private void parseIloSpecificDataFromXml(MxNode d, Element rootElement)
  {
    try
    {
      // Get model and serial number data
      Element attribute = rootElement.getChild("MP");
      if (attribute != null)
      {
        String productName = attribute.getChildText("PN");
        String serialNumber = attribute.getChildText("SN");
        // set the String attributes in a device.
        d.setModel(productName);
        d.setSerialNumber(serialNumber);
        // Save the updated model and serial number.
        MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), d, false);
      }

      // Get the RIBCL associated device data
      attribute = rootElement.getChild("HSI");
      if (attribute != null)
      {
        String serverUuid = attribute.getChildText("UUID");
        String serverSerialNumber = attribute.getChildText("SBSN");
        // We can check to see the server we are talking with and
        // try to find it and set up the gromit server association
        MxNode associatedDevice = null;
        String iloDisc = GlobalSettings.getProperty("iloDisc_enabled_state", "NOT");
        // Decide which string to use for the server search
        if (serverUuid == null || serverUuid.trim().length() == 0)
          serverUuid = serverSerialNumber;

        associatedDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(serverUuid);
        // If no key is stored for this UUID or serial, the server is looked up by agent UUID. The
        // result is then reloaded read-only by key below.
        if (associatedDeviceKey <= 0)
        {
          try
          {
            associatedDevice = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(serverUuid);
            theServerDevice = associatedDevice;
          }
          catch (MxUndefinedNodeException ex)
          {
            // just don't worry about it if we can't find the node.
          }
          if (associatedDevice != null)
            associatedDeviceKey = associatedDevice.getDeviceKey();
        }
        if (associatedDeviceKey != 0)
        {
          try
          {
            associatedDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(associatedDeviceKey);
            theServerDevice = associatedDevice;
          }
          catch (MxUndefinedNodeException ex)
          {
            associatedDevice = null;
          }
        }

        if (associatedDevice != null && associatedDevice.getDeviceType().equals("Server"))
        {
          // Only set this association if the associated device is a server.
          myNodeRelationships.setTheAssociation(d.getDeviceKey(), associatedDeviceKey, "MgmtProcToServer_Ilo", true);
        }
        else if (associatedDeviceKey <= 0 && iloDisc.equalsIgnoreCase("checked") && d.getModel().toLowerCase().indexOf("integrated lights-out") != -1)
        {
          // Even if we are disconnected, we need to determine if
          // we have a bladed system
          attribute = rootElement.getChild("INFRA");
          String enclName = null;
          if (attribute != null)
            enclName = attribute.getChildText("ENCL");
          if (enclName != null && !enclName.equals(""))
          {
            // create a MxNode to be the server
            theServerDevice = new MxNode();

            theServerDevice.setDeviceName("Serv_" + serverSerialNumber);
            // Must get the current settings
            theServerDevice.setAgentUUID(serverUuid);
            theServerDevice.setDeviceType("Server");
            theServerDevice.setSerialNumber(serverSerialNumber);
            // A snooze time of -3 marks this node as a placeholder.
            if (theServerDevice.getSnoozeTime() != -3)
              theServerDevice.setSnoozeTime(-3);

            // A non-numeric setting throws NumberFormatException. The outer catch logs it and no
            // placeholder is added.
            Integer i = new Integer(GlobalSettings.getProperty("NetworkTimeout", "5"));
            theServerDevice.setSnmpTimeOut(i);
            i = new Integer(GlobalSettings.getProperty("NetworkRetries", "2"));
            theServerDevice.setSnmpRetry(i);

            i = new Integer(GlobalSettings.getProperty("IcmpTimeout", "5"));
            theServerDevice.setIcmpTimeOut(i);
            i = new Integer(GlobalSettings.getProperty("IcmpRetries", "2"));
            theServerDevice.setIcmpRetry(i);

            // mark all of the settings as defaults
            int defaultsMask = 255;
            theServerDevice.setDefaultsMask(true, defaultsMask);

            // add this node to the node manager
            // and database.
            try
            {
              MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), theServerDevice);

              // At this point, we have enough information to set
              // up the gromit to server association also. We have
              // to set it here so that later on when we call
              // setInContainer with a dummy node object, we have
              // a valid parent.
              myNodeRelationships.setTheAssociation(d.getDeviceKey(), theServerDevice.getDeviceKey(), "MgmtProcToServer_Ilo", true);
              this.myServerNodeAssociations = this.myNodeRelationshipManager.getNodeAssociations(theServerDevice.getDeviceKey());
              if (this.myServerNodeAssociations == null)
                this.myServerNodeAssociations = new NodeAssociations(theServerDevice.getDeviceKey());
              // The reverse link is recorded on the server's own associations, which are written
              // in getAssociationData.
              this.myServerNodeAssociations.setTheAssociation(theServerDevice.getDeviceKey(), d.getDeviceKey(), "MgmtProcToServer_Ilo", true);
            }
            catch (Exception ex)
            {
              // TBD need to do some more good error reporting here.
              containerDeviceDebug.exception(ex);
            }
          }
        }
        else
        {
          // The UUID, or else the serial number, is saved on the management processor so the
          // server can be matched on a later pass.
          if (serverUuid != null && serverUuid.trim().length() > 0)
          {
            // Save the UUID in the mgmt proc so next time we look,
            // we can find it.
            d.setSWAttribute(myNodeRelationshipManager.getAssociatedSerialNumberDevicePropertyString(), serverUuid);
          }
          else if (serverSerialNumber != null && serverSerialNumber.trim().length() > 0)
          {
            // Save the SBSN in the mgmt proc so next time we look,
            // we can find it.
            d.setSWAttribute(myNodeRelationshipManager.getAssociatedSerialNumberDevicePropertyString(), serverSerialNumber);
          }
          MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), d, false);
          DebugOutput.log(MgmtProcessorParser.mgmtProcIdentificationDebug, 10, "Failed to set the GROMIT-SERVER association for "
                                                                               + d.getDeviceName());
        }
      }
    }
    catch (Exception e)
    {
      containerDeviceDebug.exception(e);
    }
  }

  private void parseIloRackEnclosureDataFromXml(MxNode d, Element rootElement)
  {
    try
    {
      // Get the rack and enclosure information
      Element attribute = rootElement.getChild("INFRA");
      if (attribute != null)
      {
        rackName = attribute.getChildText("RACK");

        enclosureName = attribute.getChildText("ENCL");
        enclSerNo = attribute.getChildText("ENCL_SN");
        enclUuid = attribute.getChildText("UUID");
        maxNumBladesX = getIntegerValueFromXml(attribute.getChildText("MAX_NUMBER_SLOTS_X"));
        maxNumBladesY = getIntegerValueFromXml(attribute.getChildText("MAX_NUMBER_SLOTS_Y"));

        attribute = attribute.getChild("BLADE");
        if (attribute != null)
        {
          bladeSlot = getIntegerValueFromXml(attribute.getChildText("SLOT"));
          bladeHeight = getIntegerValueFromXml(attribute.getChildText("HMM"));
          bladeWidth = getIntegerValueFromXml(attribute.getChildText("WMM"));
          bladeDepth = getIntegerValueFromXml(attribute.getChildText("DMM"));
          int temp = getIntegerValueFromXml(attribute.getChildText("NUM_SLOTS_X"));
          // A missing NUM_SLOTS_X (-1) or a zero falls back to 1, so a blade always takes up at
          // least one slot across.
          if (temp != 0 && temp != -1)
            numSlotsX = temp;
          else
            numSlotsX = 1;
          numSlotsY = getIntegerValueFromXml(attribute.getChildText("NUM_SLOTS_Y"));
        }
      }

      //Now get the device UI and name information. (This may be the sibling to the rackname data.)
      topology = new Vector();

      String enclSer = null;
      String enclUUIDfrmTplgy = null;
      String leftSerNumber;
      String rgtSerNumber;
      Element icmbAttributes;
      Element childElement;
      Iterator l, k;
      List rkNodes;

      rkNodes = rootElement.getChildren("RK_TPLGY");
      if (rkNodes != null)
      {
        int indexIntoTable = 0;
        l = rkNodes.iterator();
        while (l.hasNext())
        {
          attribute = (Element) l.next();
          rUid = attribute.getChildText("RUID");

          List icmbList = attribute.getChildren("ICMB");

          k = icmbList.iterator();
          while (k.hasNext())
          {
            icmbAttributes = (Element) k.next();

            // Each entry has eleven positions in a fixed order: 0 enclosure UUID, 1 enclosure name
            // (set only for the server's own enclosure), 2 left neighbour name, 3 right neighbour
            // name, 4 and 5 ordering flags, 6 left UUID, 7 right UUID, 8 enclosure serial, 9 left
            // serial, 10 right serial. doRackEnclosureDeviceProcessing reads positions 0 and 8, so
            // the order must stay the same.
            Vector tplgy = new Vector();

            // Now get the information for each of the enclosures in
            // the topology for this bladed system.
            enclSer = icmbAttributes.getAttributeValue("SER");
            enclUUIDfrmTplgy = icmbAttributes.getAttributeValue("UUID");
            // A UUID shorter than 10 characters after trimming is stored as "", just like a
            // missing one.
            if (enclUUIDfrmTplgy != null && enclUUIDfrmTplgy.trim().length() > 0 && enclUUIDfrmTplgy.trim().length() >= 10)
              tplgy.add(enclUUIDfrmTplgy);
            else
              tplgy.add("");

            // The serial match decides which topology entry belongs to this server's enclosure. If
            // more than one ICMB matches, the last one wins. The index counts across all RK_TPLGY
            // elements, so it is the entry's position in the combined topology.
            if ((enclSer != null) && (enclSerNo != null) && (enclSer.equalsIgnoreCase(enclSerNo)))
            {
              serverEnclosureIndex = indexIntoTable;

              DebugOutput.log(containerDeviceDebug, 10, "Server index : " + serverEnclosureIndex + " and Ser no. " + enclSer);
              tplgy.add(enclosureName);
            }
            else
            {
              tplgy.add("");
            }

            // Get left neighbor information.
            childElement = icmbAttributes.getChild("RIGHT");
            String leftNgbrName = childElement.getAttributeValue("NAME");
            if (leftNgbrName != null && leftNgbrName.trim().length() > 0)
              tplgy.add(leftNgbrName);
            else
              tplgy.add("");

            // Get right neighbor information.
            childElement = icmbAttributes.getChild("LEFT");
            String rgtNgbrName = childElement.getAttributeValue("NAME");
            if (rgtNgbrName != null && rgtNgbrName.trim().length() > 0)
              tplgy.add(rgtNgbrName);
            else
              tplgy.add("");

            // Now ordering based on product id. The part after the "x"
            // is read as hex; ids 3 and 5 get the reversed ordering.
            StringTokenizer st = new StringTokenizer(prodIdOf(icmbAttributes), "x");
            String temp = "";
            // Only the text after the first "x" in PROD_ID is parsed, as base 16; a value with no
            // "x" gives an empty string and Integer.valueOf throws, which the outer catch
            // swallows, leaving this and every later ICMB entry out of the topology.
            st.nextToken();
            if (st.hasMoreTokens())
            {
              temp = st.nextToken();
            }
            Integer hexValueProdId = Integer.valueOf(temp, 16);
            // Product ids 3 and 5 put "false" then "true" at positions 4 and 5 of the entry; every
            // other id puts "true" then "false". For example "0x3" gives false/true, while "0x2"
            // and "0xA" give true/false.
            if (hexValueProdId.intValue() == 3 || hexValueProdId.intValue() == 5)
            {
              tplgy.add("false");
              tplgy.add("true");
            }
            else
            {
              tplgy.add("true");
              tplgy.add("false");
            }

            // Get each of the UUIDs.
            // Get the left neighbor's information.
            childElement = icmbAttributes.getChild("RIGHT");
            String leftEnclUuid = childElement.getAttributeValue("UUID");
            if (leftEnclUuid != null && leftEnclUuid.trim().length() > 0 && leftEnclUuid.trim().length() >= 10)
              tplgy.add(leftEnclUuid);
            else
              tplgy.add("");
            leftSerNumber = childElement.getAttributeValue("SER");

            // Get the right neighbor's information.
            childElement = icmbAttributes.getChild("LEFT");
            String rgtEnclUuid = childElement.getAttributeValue("UUID");
            rgtSerNumber = childElement.getAttributeValue("SER");
            if (rgtEnclUuid != null && rgtEnclUuid.trim().length() > 0 && rgtEnclUuid.trim().length() >= 10)
              tplgy.add(rgtEnclUuid);
            else
              tplgy.add("");

            // Get the server enclosure's serial number
            if (enclSer != null)
              tplgy.add(enclSer);
            else
              tplgy.add("");
            // Get the left neighbor's serial number.
            if (leftSerNumber != null)
              tplgy.add(leftSerNumber);
            else
              tplgy.add("");
            // Get the right neighbor's serial number.
            if (rgtSerNumber != null)
              tplgy.add(rgtSerNumber);
            else
              tplgy.add("");

            topology.add(tplgy);
            indexIntoTable++;
          }
        }

      }
    }
    catch (Exception e)
    {
      containerDeviceDebug.exception(e);
    }
  }

  private String prodIdOf(Element icmbAttributes)
  {
    return icmbAttributes.getAttributeValue("PROD_ID");
  }

  private void doRackEnclosureDeviceProcessing(MxNode d)
  {
    try
    {
      DebugOutput.log(containerDeviceDebug, 35, "ILO : In rackEnclosure Device Processing");
      // Just return if the server is not found.
      if (serverEnclosureIndex == -1)
        return;

      // get the enclosure information for this object, must already have
      // set the theServerDevice
      DebugOutput.log(containerDeviceDebug, 35, "ILO : Before storing enclosure information");
      // This must run before setInContainer and the rack lookup, because both use the enclosure
      // associations it returns.
      myEnclosureNodeAssociations = getEnclosureInformation((Vector) topology.elementAt(serverEnclosureIndex), rackName, rUid);

      // Once we storeTopology, we must have the server devicekey.
      // Tell the nodeAssociationsManager about this organization, that everything will be in this object.

      myNodeRelationships.setInContainer(true);

      getRackInformation(rackName, rUid, myEnclosureNodeAssociations.getDeviceKey());
      DebugOutput.log(containerDeviceDebug, 35, "ILO : after storing enclosure and rack information");

      storeTopologyInformation(topology, getTheRackDevice());

      // We also have this maxNumBlades (counting) information.
      if (maxNumBladesX > 0 && maxNumBladesY > 0)
      {
        myEnclosureNodeAssociations.setMaxNumItemsXDir(maxNumBladesX);
        myEnclosureNodeAssociations.setMaxNumItemsYDir(maxNumBladesY);
        myEnclosureNodeAssociations.setMaxNumItems(maxNumBladesX * maxNumBladesY);
      }
      else
        myEnclosureNodeAssociations.setMaxNumItems(maxNumBlades);

      // We also have the server specific information here to
      // set in the node associations object. So lets set as much
      // as we can before we continue.
      int serverDevKey = 0;
      if (theServerDevice != null)
        serverDevKey = theServerDevice.getDeviceKey();
      else
        serverDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(d.getDeviceKey(), "MgmtProcToServer_Ilo");

      if (serverDevKey > 0)
      {
        MxNode serverDev = null;
        try
        {
          serverDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(serverDevKey);
        }
        catch (MxUndefinedNodeException ex)
        {
          DebugOutput.log(containerDeviceDebug, 5, "ILO - ServerToEncl: Unable to retrieve serverDev - " + serverDevKey + " exception: " + ex);
        }

        // Only servers created here as placeholders (named "Serv_" plus the serial) get a
        // ServerToEnclosure link built by this code.
        if (serverDev != null && serverDev.getDeviceName().startsWith("Serv_"))
        {
          int enclDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(serverDevKey, "ServerToEnclosure");

          if (enclDevKey <= 0)
          {
            // Parse the UUID for the server enclosure assuming that the uuid is at top level.
            Vector tpgy = (Vector) topology.get(serverEnclosureIndex);
            if (tpgy != null)
            {
              // Position 0 holds the enclosure UUID and may be "" when the UUID was short or
              // missing; the lookup then falls through to the serial number at position 8.
              String enclUuid = (String) tpgy.get(0);
              MxNode encl = null;

              // Try to get the MxNode based upon enclosure UUID.
              try
              {
                encl = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(enclUuid.trim());
              }
              catch (MxUndefinedNodeException ex)
              {
                DebugOutput.log(containerDeviceDebug, 5, "ILO - ServerToEncl: Unable to retrieve encl by UUID - " + enclUuid + " exception: " + ex);
              }

              // If we didn't find encl based upon UUID, then try to get the node based upon encl serial number.
              if (encl == null)
              {
                String enclSerNo = (String) tpgy.get(8);
                try
                {
                  DebugOutput.log(containerDeviceDebug, 35, "ILO - ServerToEncl: attempting to get enclosure by serial No: " + enclSerNo);
                  encl = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(enclSerNo.trim());
                }
                catch (MxUndefinedNodeException ex)
                {
                  DebugOutput.log(containerDeviceDebug, 35, "ILO - ServerToEncl: attempting to get enclosure from db_deviceinfoex" + enclSerNo);
                  // As a last resort, the enclosure key is looked up by serial number with
                  // selector 14.
                  int enclDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(enclSerNo.trim(), 14);
                  try
                  {
                    encl = MxNodeController.getDefaultControllerNoEx().getNodeByKey(enclDeviceKey);
                    DebugOutput.log(containerDeviceDebug, 35, "ILO - ServerToEncl: enclosure deviceKey = " + enclDeviceKey);
                  }
                  catch (MxUndefinedNodeException ex2)
                  {
                    DebugOutput.log(containerDeviceDebug, 5, "ILO - ServerToEncl: error retrieving enclosure from deviceinfoex - " + ex2);
                  }
                }
              }

              if (encl != null)
              {
                myEnclosureNodeAssociations = myNodeRelationshipManager.getNodeAssociations(encl.getDeviceKey());
                if (myEnclosureNodeAssociations == null)
                  myEnclosureNodeAssociations = new NodeAssociations(encl.getDeviceKey());

                myServerNodeAssociations = myNodeRelationshipManager.getNodeAssociations(serverDevKey);
                if (myServerNodeAssociations == null)
                  myServerNodeAssociations = new NodeAssociations(serverDevKey);

                myServerNodeAssociations.setTheAssociation(serverDevKey, encl.getDeviceKey(), "ServerToEnclosure", false);

                // set other fields too, like blade slot number,
                myServerNodeAssociations.setSlotNumber(bladeSlot);
                // blade width, blade height, blade depth
                myServerNodeAssociations.setMmHeight(bladeHeight);
                myServerNodeAssociations.setMmWidth(bladeWidth);
                myServerNodeAssociations.setMmDepth(bladeDepth);

                // If either slot count is not positive, only the Y count is set, to 1, and the
                // total stays as it was.
                if (numSlotsX > 0 && numSlotsY > 0)
                {
                  myServerNodeAssociations.setNumBladeSlotsUsedXDir(numSlotsX);
                  myServerNodeAssociations.setNumBladeSlotsUsedYDir(numSlotsY);
                  myServerNodeAssociations.setNumBladeSlotsUsed(numSlotsX * numSlotsY);
                }
                else
                {
                  myServerNodeAssociations.setNumBladeSlotsUsedYDir(1);
                }
                myNodeRelationships.setSource(associationType);
                myServerNodeAssociations.setSource(associationType);
                myEnclosureNodeAssociations.setSource(associationType);

                // Add the server to the enclosure's topology tree.
                addDeviceToTopologyTree(myEnclosureNodeAssociations, serverDevKey);
                myServerNodeAssociations.setInContainer(true);
                myServerNodeAssociations.setParent(encl.getDeviceKey());
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      containerDeviceDebug.exception(e);
    }
  }

  /**
   * Returns -1 when the text is absent. Non-numeric text throws NumberFormatException, which ends
   * parsing of the rest of the infrastructure block in the caller.
   */
  private int getIntegerValueFromXml(String intString)
  {
    int intValue = -1;

    if (intString != null)
    {
      intValue = (new Integer(intString)).intValue();
    }
    return intValue;
  }

  public void setAssociationType(String associationType)
  {
    this.associationType = associationType;
  }

  public void cleanUpAssociationData(MxNode d)
  {
    // This removes entries from the database AND the cache for this device and what its associated to.
    myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(), "MgmtProcToServer_Ilo");
  }
}
