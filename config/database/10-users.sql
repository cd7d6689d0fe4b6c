-- Users of the management server (MxUserClient). privilege: 0 none, 1 limited, 2 full, 3 debug.
-- The pager columns are null when the user has no pager. authsource names the user given with -C.
CREATE TABLE IF NOT EXISTS mxusers (
    name VARCHAR(64) PRIMARY KEY,
    description VARCHAR(1024) NOT NULL,
    privilege INT NOT NULL,
    fullname VARCHAR(256) NOT NULL,
    telephone VARCHAR(64) NOT NULL,
    email VARCHAR(256) NOT NULL,
    pager_databit VARCHAR(16),
    pager_stopbit VARCHAR(16),
    pager_paritybit VARCHAR(16),
    pager_phone VARCHAR(64),
    pager_pin VARCHAR(64),
    pager_msglength VARCHAR(16),
    pager_baudrate VARCHAR(16),
    ip_inclusion VARCHAR(1024) NOT NULL,
    ip_exclusion VARCHAR(1024) NOT NULL,
    createdby VARCHAR(64) NOT NULL,
    createdtime BIGINT NOT NULL,
    modifiedby VARCHAR(64) NOT NULL,
    modifiedtime BIGINT NOT NULL,
    authsource VARCHAR(64)
)
