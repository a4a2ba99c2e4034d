-- Tables of the fi route that the plug-ins write to with SQL.
CREATE TABLE IF NOT EXISTS t_fgptas_attachtemplate (
    fid BIGINT PRIMARY KEY,
    fisneedsync CHAR(1) DEFAULT '0'
);
