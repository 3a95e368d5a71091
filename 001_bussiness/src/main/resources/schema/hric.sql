-- The project's own tables that its SQL reads and writes (t_hric_*), with the columns that SQL uses.
-- The stand-in platform loads every schema/*.sql on the classpath into its database at first use.

-- Public parameters (CooperativeDomainServiceImpl).
CREATE TABLE IF NOT EXISTS t_hric_publicparameter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fparameterjson NCLOB,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fmodifierid BIGINT DEFAULT 0 NOT NULL
);

-- Asynchronous tasks (InitAsyncTaskEntityServiceImpl): status '20' is finished.
CREATE TABLE IF NOT EXISTS t_hric_asynctask (
    fid BIGINT NOT NULL PRIMARY KEY,
    fobjnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    ftasksceneid BIGINT DEFAULT 0 NOT NULL,
    fstatus VARCHAR(10) DEFAULT ' ' NOT NULL,
    fendtime TIMESTAMP,
    fparams_tag NCLOB
);

-- Execution tasks of an init task (InitExecTaskServiceHelper): fpid is the parent task.
CREATE TABLE IF NOT EXISTS t_hric_exectask (
    fid BIGINT NOT NULL PRIMARY KEY,
    fpid BIGINT DEFAULT 0 NOT NULL,
    ftaskstatus VARCHAR(10) DEFAULT ' ' NOT NULL,
    fcount INT DEFAULT 0 NOT NULL
);

-- Multi-select base data fields: fid is the owning object, fbasedataid the selected one.
CREATE TABLE IF NOT EXISTS t_hric_implitemgroup (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbasedataid BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS t_hric_bizsubarearange (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbasedataid BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS t_hric_grouprange (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbasedataid BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS t_hric_pretask (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbasedataid BIGINT DEFAULT 0 NOT NULL
);

-- Version records (SchScheduleEntityServiceImpl, entity hric_verrecord).
CREATE TABLE IF NOT EXISTS t_hric_verrecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fhrversion VARCHAR(50) DEFAULT ' ' NOT NULL,
    fcreatetime TIMESTAMP
);
