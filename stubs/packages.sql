-- Stand-in for the Oracle database's stored packages, in PostgreSQL: one schema a package, one
-- function a call that the code makes, IN parameters in the code's order, then its OUT
-- parameters (the result code, then the texts). The rule engine, the file writers and the
-- activation server are not rebuilt: their functions return 0 and do nothing.

CREATE SCHEMA IF NOT EXISTS file_pkg;
CREATE SCHEMA IF NOT EXISTS ruleapis_pkg1;
CREATE SCHEMA IF NOT EXISTS genconfig_pkg1;
CREATE SCHEMA IF NOT EXISTS genconfig_pkg3;
CREATE SCHEMA IF NOT EXISTS genconfig_pkg5;
CREATE SCHEMA IF NOT EXISTS dns_pkg;
CREATE SCHEMA IF NOT EXISTS activate_pkg;
CREATE SCHEMA IF NOT EXISTS auditlog_pkg;
CREATE SCHEMA IF NOT EXISTS parameter_pkg;
CREATE SCHEMA IF NOT EXISTS integritycheck_pkg;

CREATE TABLE IF NOT EXISTS ACTIVATIONAUDITLOG (
  NETWORKID INTEGER, VERSION INTEGER, TRANID INTEGER, USERNAME VARCHAR(100),
  NODENAME VARCHAR(100), OBJECT VARCHAR(100), TYPE VARCHAR(100), INFO VARCHAR(4000),
  LOGTIME TIMESTAMP
);

CREATE OR REPLACE FUNCTION auditlog_pkg.create_activation_auditlog(p_networkid int, p_version int,
  p_tranid int, p_username varchar, p_nodename varchar, p_object varchar, p_type varchar,
  p_info varchar) RETURNS integer LANGUAGE sql AS $$
  INSERT INTO activationauditlog VALUES (p_networkid, p_version, p_tranid, p_username,
    p_nodename, p_object, p_type, p_info, LOCALTIMESTAMP);
  SELECT 0;
$$;

CREATE OR REPLACE FUNCTION parameter_pkg.get_parameter_value(p_networkid int, p_version int,
  p_tranid int, p_devicetype varchar, p_domain varchar, p_node varchar, p_name varchar,
  OUT rslt integer, OUT value varchar, OUT msg varchar) LANGUAGE sql AS $$
  SELECT CASE WHEN count(*) = 0 THEN 1 ELSE 0 END, max(variablevalue)::varchar, NULL::varchar
  FROM networkvars WHERE networkid = p_networkid AND variablename = p_name;
$$;

CREATE OR REPLACE FUNCTION genconfig_pkg5.get_changed_devices(p_networkid int, p_version int,
  p_tranidbase int, p_tranid int, OUT rslt integer, OUT msg varchar) LANGUAGE plpgsql AS $$
BEGIN
  DELETE FROM nodes WHERE networkid = p_networkid AND version = p_version;
  INSERT INTO nodes (networkid, version, domainname, domainid, nodetype, nodeid, changetype)
  SELECT DISTINCT ON (domainname, domainid, nodetype, nodeid) networkid, version, domainname,
    domainid, nodetype, nodeid, changetype
  FROM nodeinst WHERE networkid = p_networkid AND version = p_version
    AND tranid > p_tranidbase AND tranid <= p_tranid
  ORDER BY domainname, domainid, nodetype, nodeid, seqno DESC;
  rslt := 0;
END $$;

-- 1 where nodes changed between the two transactions, else 0.
CREATE OR REPLACE FUNCTION genconfig_pkg5.check_dns_wrapper(p_networkid int, p_version int,
  p_tranidbase int, p_tranid int, OUT rslt integer, OUT msg varchar) LANGUAGE sql AS $$
  SELECT CASE WHEN EXISTS (SELECT 1 FROM nodeinst WHERE networkid = p_networkid
    AND version = p_version AND tranid > p_tranidbase AND tranid <= p_tranid) THEN 1 ELSE 0 END,
    NULL::varchar;
$$;

CREATE OR REPLACE FUNCTION genconfig_pkg5.check_tacacs_wrapper(p_networkid int, p_version int,
  p_tranidbase int, p_tranid int, OUT rslt integer, OUT msg varchar) LANGUAGE sql AS $$
  SELECT * FROM genconfig_pkg5.check_dns_wrapper(p_networkid, p_version, p_tranidbase, p_tranid);
$$;

CREATE OR REPLACE FUNCTION genconfig_pkg1.creatdir_ifnotexist(p_networkid int, p_version int,
  p_tranid int, p_filetype varchar, p_configfile varchar, OUT rslt integer,
  OUT dirname varchar, OUT basedir varchar, OUT msg varchar) LANGUAGE sql AS $$
  SELECT 0, (p_tranid || '_' || p_filetype)::varchar,
    (SELECT max(variablevalue) FROM networkvars WHERE networkid = p_networkid
      AND variablename = 'CONFIGFILEDIR')::varchar, NULL::varchar;
$$;

-- The stand-ins that only answer success.
CREATE OR REPLACE FUNCTION file_pkg.delete_old_all(int, int, int, OUT rslt integer, OUT msg varchar)
  LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION ruleapis_pkg1.validate_addresses(int, int, OUT rslt integer, OUT msg varchar)
  LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION ruleapis_pkg1.insert_node_info(int, int) RETURNS integer
  LANGUAGE sql AS 'SELECT 0';
CREATE OR REPLACE FUNCTION genconfig_pkg1.generate_node_config_files_new(int, int, int, int,
  varchar, int, varchar, int, varchar, varchar, varchar, OUT rslt integer, OUT msg varchar)
  LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION genconfig_pkg3.generatedel_node_config_new(int, int, int, int,
  varchar, int, varchar, int, varchar, varchar, varchar, varchar, varchar, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION genconfig_pkg3.generatedel_node_config_ndl(int, int, int, int,
  varchar, int, varchar, int, varchar, varchar, varchar, varchar, varchar, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION genconfig_pkg5.insert_trannodes_for_delnodes(int, int, int, int,
  OUT rslt integer, OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION dns_pkg.generate_dns_files(int, int, int, varchar, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION dns_pkg.generate_hosts_files(int, int, int, varchar, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION dns_pkg.generate_tacrad_files(int, int, int, varchar, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION dns_pkg.insert_dns_trannodes(int, int, int, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION dns_pkg.insert_tacacs_trannodes(int, int, int, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION activate_pkg.generate_jobs(int, int, int, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION activate_pkg.activate_tran(int, int, int, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
CREATE OR REPLACE FUNCTION integritycheck_pkg.tran_integrity_rpt(int, int, int, OUT rslt integer,
  OUT msg varchar) LANGUAGE sql AS 'SELECT 0, NULL::varchar';
