-- Stand-in for the host product's tables in schema public that this library reads and writes,
-- with only the columns that the library names. The product's installer owns the real ones; the
-- ac schema is made by ACSchemaDao.createSchemaAndTables(). Loading this file drops and remakes
-- them empty.
DROP TABLE IF EXISTS public.trinityuser, public.trinityuserpwd, public.rolemember,
    public.trinityconfig, public.disconfig, public.auditing, public.disschedule;

CREATE TABLE public.trinityuser (
    useruid character(36) PRIMARY KEY,
    userid character varying(255) NOT NULL,
    usertype character varying(10),
    password character varying(4096),
    activate character varying(1),
    createduseruid character(36),
    ssoid character varying(255),
    localaccount character varying(1),
    onlyforexecution character varying(1),
    pwdchangetime character varying(32),
    lastupdatetime timestamp without time zone
);

CREATE TABLE public.trinityuserpwd (
    useruid character(36) NOT NULL,
    lastupdatetime character varying(32) NOT NULL,
    password character varying(4096),
    PRIMARY KEY (useruid, lastupdatetime)
);

CREATE TABLE public.rolemember (
    roleuid character(36) NOT NULL,
    useruid character(36) NOT NULL,
    lastupdatetime timestamp without time zone,
    PRIMARY KEY (roleuid, useruid)
);

CREATE TABLE public.trinityconfig (
    versionid character varying(36) PRIMARY KEY,
    authmode character varying(1),
    ldapserver character varying(1024),
    defaultdomain character varying(1024),
    pwdenforce character varying(1),
    pwdlevel character varying(1),
    pwdminlen integer,
    pwdcycle integer,
    pwdexpireday integer
);

CREATE TABLE public.disconfig (
    module character varying(64) NOT NULL,
    configname character varying(255) NOT NULL,
    "value" text,
    PRIMARY KEY (module, configname)
);

CREATE TABLE public.auditing (
    auditingid character varying(36) PRIMARY KEY,
    module character varying(64) NOT NULL,
    userid character varying(255) NOT NULL,
    action character varying(64) NOT NULL,
    targettype character varying(64),
    parameteruid character varying(255),
    parameterdescription text,
    level character varying(1) NOT NULL,
    ip character varying(64) NOT NULL,
    "timestamp" timestamp without time zone
);

CREATE TABLE public.disschedule (
    scheduleuuid character varying(36) PRIMARY KEY,
    jobname character varying(255),
    description text,
    activate character varying(1),
    jobgroup character varying(255),
    cronexpression character varying(255),
    jobtype character varying(64),
    xmldata text
);
