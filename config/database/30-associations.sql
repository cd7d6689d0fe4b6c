-- Association store (NodeAssociationsManager and the association handlers)

-- links between devices: devicekey1 is linked to devicekey2 by associationtype
-- (the handlers read columns 1..3 by position)
CREATE TABLE IF NOT EXISTS device_associations (
    devicekey1 INT NOT NULL,
    devicekey2 INT NOT NULL,
    associationtype VARCHAR(64) NOT NULL,
    PRIMARY KEY (devicekey1, devicekey2, associationtype)
);

-- enclosure order in a rack: the right neighbour is the one below, the left the one above, -1 none
CREATE TABLE IF NOT EXISTS rackTopology (
    Encl_DeviceKey INT NOT NULL PRIMARY KEY,
    Right_Neighbor_DeviceKey INT NOT NULL,
    Left_Neighbor_DeviceKey INT NOT NULL
);

-- the rack and enclosure each contained device sits in (-1 none), written when its associations are stored
CREATE TABLE IF NOT EXISTS devContainerAndRole (
    DeviceKey INT NOT NULL PRIMARY KEY,
    Role VARCHAR(64) NOT NULL,
    RackDeviceKey INT NOT NULL,
    RackName VARCHAR(255) NOT NULL,
    EnclosureDeviceKey INT NOT NULL,
    EnclosureName VARCHAR(255) NOT NULL
);

-- slot and dimension data of a blade, switch or enclosure, Source being the association type that set it
CREATE TABLE IF NOT EXISTS deviceDimensions (
    DeviceKey INT NOT NULL PRIMARY KEY,
    Source VARCHAR(64) NOT NULL,
    SlotNumber INT NOT NULL,
    MmHeight INT NOT NULL,
    MmWidth INT NOT NULL,
    MmDepth INT NOT NULL,
    NumBladeSlotsUsed INT NOT NULL,
    NumBladeSlotsUsedXDir INT NOT NULL,
    NumBladeSlotsUsedYDir INT NOT NULL,
    MaxNumItems INT NOT NULL,
    MaxNumItemsXDir INT NOT NULL,
    MaxNumItemsYDir INT NOT NULL,
    SwitchApis INT NOT NULL,
    HasLeftSwitch BOOLEAN NOT NULL,
    HasRightSwitch BOOLEAN NOT NULL,
    HasLeftSwitchSlot BOOLEAN NOT NULL,
    HasRightSwitchSlot BOOLEAN NOT NULL
);
