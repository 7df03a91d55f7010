-- Schema of the content library service (PostgreSQL), for the entities in com.vmware.cl.model.
-- Applied at every start; each statement leaves an existing schema as it is.

CREATE SEQUENCE IF NOT EXISTS cl_sq_dirty_marker_id;

CREATE TABLE IF NOT EXISTS cl_dirty_marker (
    id bigint PRIMARY KEY,
    provider_id varchar(128) NOT NULL,
    resource_id varchar(1024) NOT NULL,
    binding_class varchar(128) NOT NULL,
    change_type varchar(16) NOT NULL,
    time_stamp timestamp NOT NULL,
    owner text,
    permission_assigned boolean NOT NULL,
    opaque_data bytea
);
CREATE INDEX IF NOT EXISTS cl_ix_dirty_marker_timestamp ON cl_dirty_marker (time_stamp);

CREATE TABLE IF NOT EXISTS cl_storage (
    id varchar(255) PRIMARY KEY,
    type varchar(255) NOT NULL,
    storageuri varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS cl_file (
    id varchar(255) PRIMARY KEY,
    href varchar(255),
    filesize bigint,
    name varchar(255),
    uniquename varchar(255),
    ondisk boolean NOT NULL,
    checksum varchar(255),
    version bigint NOT NULL,
    generationnum bigint,
    storagepolicy varchar(255),
    storageid varchar(255) CONSTRAINT fk_file_storage_id REFERENCES cl_storage (id)
);

CREATE TABLE IF NOT EXISTS cl_file_version (
    libraryitemversionid varchar(255) NOT NULL,
    fileid varchar(255) NOT NULL,
    PRIMARY KEY (fileid, libraryitemversionid)
);

CREATE TABLE IF NOT EXISTS cl_library (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    type varchar(255) NOT NULL,
    optimizedremotepublish boolean,
    description varchar(255),
    creationdate timestamp NOT NULL,
    lastmodifieddate timestamp NOT NULL,
    lastsyncdate timestamp,
    serverguid varchar(255) NOT NULL,
    published boolean NOT NULL,
    publishauthmethod varchar(255),
    publishurl varchar(255),
    publishusername varchar(255),
    publishpassword varchar(255),
    persistjsonenabled boolean NOT NULL,
    autosyncenabled boolean NOT NULL,
    subscriptionauthmethod varchar(255),
    subscriptionondemand boolean NOT NULL,
    subscriptionurl varchar(255),
    subscriptionusername varchar(255),
    subscriptionpassword varchar(255),
    subscriptionsslthumbprint varchar(255),
    version bigint NOT NULL,
    contentversion bigint NOT NULL,
    sourcelibraryid varchar(255),
    subscriptionid varchar(255)
);

CREATE TABLE IF NOT EXISTS cl_library_storage (
    library_id varchar(255) NOT NULL CONSTRAINT fk_library_id REFERENCES cl_library (id),
    storage_id varchar(255) NOT NULL CONSTRAINT fk_storage_id REFERENCES cl_storage (id),
    PRIMARY KEY (library_id, storage_id)
);

CREATE TABLE IF NOT EXISTS cl_libraryitem (
    id varchar(255) PRIMARY KEY,
    libraryid varchar(255) NOT NULL,
    name varchar(255) NOT NULL,
    type varchar(255) NOT NULL,
    itempath varchar(255),
    creationdate timestamp NOT NULL,
    lastmodifieddate timestamp,
    lastsyncdate timestamp
);

CREATE TABLE IF NOT EXISTS cl_libraryitemversion (
    id varchar(255) PRIMARY KEY,
    libraryitemid varchar(255) NOT NULL,
    description varchar(255),
    name varchar(255) NOT NULL,
    databaseversion bigint NOT NULL,
    contentversion bigint NOT NULL,
    metadataversion bigint NOT NULL,
    metadatagenerationnum bigint,
    backwardcompatibilityversion varchar(255),
    creationdate timestamp NOT NULL,
    lastmodifieddate timestamp,
    sourceid varchar(255),
    typeadapterdata text,
    filesize bigint
);

CREATE TABLE IF NOT EXISTS cl_metadata (
    id varchar(255) PRIMARY KEY,
    entityid varchar(255) NOT NULL,
    metadata_key varchar(256) NOT NULL,
    metadata_value varchar(2048)
);

CREATE TABLE IF NOT EXISTS cl_type_adapter (
    id varchar(255) PRIMARY KEY,
    versionid varchar(255) NOT NULL,
    type_adapter_key varchar(255) NOT NULL,
    type_adapter_value varchar(255)
);

CREATE TABLE IF NOT EXISTS cl_orphan_file (
    id varchar(255) PRIMARY KEY,
    libraryid varchar(255),
    libraryitemid varchar(255),
    storageuri varchar(255),
    href varchar(255),
    uniquename varchar(255),
    status varchar(255) NOT NULL,
    filesize bigint
);

CREATE TABLE IF NOT EXISTS cl_subscription (
    id varchar(255) PRIMARY KEY,
    publishedlibraryid varchar(255) NOT NULL,
    subscribedlibraryid varchar(255) NOT NULL,
    subscribedlibraryname varchar(255) NOT NULL,
    subscriber_vcenter_hostname varchar(255),
    subscriber_vcenter_https_port bigint,
    subscriber_server_guid varchar(255) NOT NULL,
    folderid varchar(255),
    clusterid varchar(255),
    resourcepoolid varchar(255),
    hostid varchar(255),
    networkid varchar(255)
);

CREATE TABLE IF NOT EXISTS cl_update_session_file (
    sessionid varchar(255) NOT NULL,
    filename varchar(255) NOT NULL,
    libraryid varchar(255) NOT NULL,
    libraryitemid varchar(255) NOT NULL,
    fileuniquename varchar(255) NOT NULL,
    filestorageuri varchar(255) NOT NULL,
    filetransferstatus varchar(255),
    filesize bigint NOT NULL,
    creationdate timestamp NOT NULL,
    PRIMARY KEY (filename, sessionid)
);

CREATE TABLE IF NOT EXISTS cl_virtual_center (
    id varchar(255) PRIMARY KEY,
    serverurl varchar(255) NOT NULL,
    username varchar(255) NOT NULL,
    password varchar(255) NOT NULL,
    version varchar(255) NOT NULL,
    sslthumbprint varchar(255) NOT NULL,
    connected boolean NOT NULL,
    creationdate timestamp NOT NULL,
    lastmodifieddate timestamp NOT NULL,
    lastconnecteddate timestamp NOT NULL
);

CREATE TABLE IF NOT EXISTS cl_replication_group (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    description varchar(255),
    version bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS cl_replication_group_member (
    id varchar(255) PRIMARY KEY,
    groupid varchar(255) NOT NULL,
    master boolean NOT NULL,
    masterlibraryid varchar(255),
    clsendpoint varchar(255),
    lastreplicationdate timestamp
);
CREATE UNIQUE INDEX IF NOT EXISTS cl_ix_group_member_master ON cl_replication_group_member (groupid) WHERE master;

CREATE TABLE IF NOT EXISTS cl_repl_group_member_storage (
    id varchar(255) PRIMARY KEY,
    memberid varchar(255) NOT NULL CONSTRAINT fk_member_id REFERENCES cl_replication_group_member (id),
    storageuri varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS cl_repl_group_library_status (
    id varchar(255) PRIMARY KEY,
    memberid varchar(255),
    libraryid varchar(255),
    state varchar(255),
    replicaerror varchar(255)
);

-- A library with counts of its items (templates are OVF and VM template items) and the size of
-- their latest versions.
CREATE OR REPLACE VIEW cl_librarywithitems_view AS
SELECT l.*,
    CASE WHEN l.publishpassword IS NULL THEN 'false' ELSE 'true' END AS passwordprotected,
    (SELECT count(*) FROM cl_libraryitem i
        WHERE i.libraryid = l.id AND i.type IN ('ovf', 'vm-template')) AS numberoftemplates,
    (SELECT count(*) FROM cl_libraryitem i
        WHERE i.libraryid = l.id AND i.type NOT IN ('ovf', 'vm-template')) AS numberofother,
    (SELECT coalesce(sum(v.filesize), 0)::bigint FROM cl_libraryitem i
        JOIN cl_libraryitemversion v ON v.id = (SELECT lv.id FROM cl_libraryitemversion lv
            WHERE lv.libraryitemid = i.id ORDER BY lv.creationdate DESC LIMIT 1)
        WHERE i.libraryid = l.id) AS filesizeinbytes
FROM cl_library l;

-- An item with its latest version (the newest by creation date) and the cached state of its files.
CREATE OR REPLACE VIEW cl_libraryitemversionfile_view AS
SELECT i.id, i.libraryid, v.id AS libraryitemversionid, v.name, i.type, v.sourceid,
    i.creationdate, i.lastmodifieddate, i.lastsyncdate, v.description, v.databaseversion,
    v.contentversion, v.metadataversion, v.filesize,
    (SELECT count(*)::integer FROM cl_file_version fv JOIN cl_file f ON f.id = fv.fileid
        WHERE fv.libraryitemversionid = v.id AND f.ondisk) AS numfilescached,
    (SELECT count(*)::integer FROM cl_file_version fv JOIN cl_file f ON f.id = fv.fileid
        WHERE fv.libraryitemversionid = v.id AND NOT f.ondisk) AS numfilesnotcached,
    NOT EXISTS (SELECT 1 FROM cl_file_version fv JOIN cl_file f ON f.id = fv.fileid
        WHERE fv.libraryitemversionid = v.id AND NOT f.ondisk) AS cached,
    i.type AS libraryitemtype, CAST(NULL AS varchar) AS itemmenutype,
    CAST(NULL AS varchar) AS itemtype, CAST(NULL AS varchar) AS libraryitemguestos,
    CAST(NULL AS varchar) AS isvapptemplate, v.typeadapterdata
FROM cl_libraryitem i
JOIN cl_libraryitemversion v ON v.id = (SELECT lv.id FROM cl_libraryitemversion lv
    WHERE lv.libraryitemid = i.id ORDER BY lv.creationdate DESC LIMIT 1);

-- VM template items; their template details are not known to this service.
CREATE OR REPLACE VIEW cl_item_vmtx_template_view AS
SELECT i.id AS libraryitemid, CAST(NULL AS varchar) AS guestosdescription,
    CAST(NULL AS varchar) AS vmtxtemplateid
FROM cl_libraryitem i
WHERE i.type = 'vm-template';
