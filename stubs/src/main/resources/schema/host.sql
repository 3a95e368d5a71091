-- Part of the stand-in platform: the host's tables that this project's SQL reads.
-- Loaded once into the stand-in's H2 database (kd.bos.standin.Database), with every other
-- schema/*.sql on the classpath.

-- Form and entity designs (MetadataUtils): ftype '2' marks an extension of the design fmasterid.
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fmasterid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fparentid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fversion INT DEFAULT 0 NOT NULL,
    ftype CHAR(1) DEFAULT '0' NOT NULL,
    finheritpath VARCHAR(1000) DEFAULT ' ' NOT NULL,
    fmodifydate TIMESTAMP
);

-- Employment (office) records of the HR person app: the kind of business table a data-fix scene
-- (hric_datafixscene) reads and rewrites through its SQL templates (DataFixServiceImpl).
CREATE TABLE IF NOT EXISTS t_hrpi_empposorgrel (
    fid BIGINT NOT NULL PRIMARY KEY,
    fpersonid BIGINT DEFAULT 0 NOT NULL,
    fstartdate TIMESTAMP,
    fmodifytime TIMESTAMP
);
