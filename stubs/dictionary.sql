-- Stand-in for the data dictionary and the DBMS_PARALLEL_EXECUTE package of the database the
-- project copies tables from, on PostgreSQL. start-db.sh applies it as superuser to the database;
-- it can be applied again. Names are lower case, so the project's unquoted names (DUAL,
-- ALL_TABLES, ...) find them in schema public. Owners are schema names and table names are
-- relation names, case kept.

SET client_min_messages = warning;

-- The BLOB type of the stand-in: a column of this domain is listed as BLOB.
DO $$
BEGIN
    IF to_regtype('public.blob') IS NULL THEN
        CREATE DOMAIN public.blob AS bytea;
    END IF;
END
$$;

CREATE OR REPLACE VIEW public.dual AS
SELECT 'X'::varchar(1) AS dummy;

CREATE OR REPLACE VIEW public.all_tables AS
SELECT n.nspname::text AS owner,
       c.relname::text AS table_name,
       CASE WHEN c.reltuples >= 0 THEN c.reltuples::bigint END AS num_rows
FROM pg_class c
JOIN pg_namespace n ON n.oid = c.relnamespace
WHERE c.relkind IN ('r', 'p')
  AND has_any_column_privilege(c.oid, 'SELECT');

-- The dictionary's description of a column type: a domain counts as its base type, except blob.
CREATE OR REPLACE FUNCTION public.dictionary_column_type(
    typid oid, typmod integer,
    OUT data_type text, OUT data_length integer, OUT char_length integer,
    OUT data_precision integer, OUT data_scale integer)
LANGUAGE plpgsql STABLE AS $$
DECLARE
    base oid := typid;
    mod integer := typmod;
    ft text;
    n integer;
    s integer;
BEGIN
    WHILE base <> 'public.blob'::regtype
          AND (SELECT typtype = 'd' FROM pg_type WHERE oid = base) LOOP
        SELECT typbasetype, CASE WHEN mod < 0 THEN typtypmod ELSE mod END
        INTO base, mod FROM pg_type WHERE oid = base;
    END LOOP;
    ft := format_type(base, mod);
    n := substring(ft FROM '\((\d+)')::integer;
    s := substring(ft FROM '\(\d+,(\d+)\)')::integer;
    IF base = 'public.blob'::regtype THEN
        data_type := 'BLOB'; data_length := 4000;
    ELSIF base = 'numeric'::regtype THEN
        data_type := 'NUMBER'; data_length := 22; data_precision := n; data_scale := s;
    ELSIF base IN ('int2'::regtype, 'int4'::regtype, 'int8'::regtype) THEN
        data_type := 'NUMBER'; data_length := 22; data_scale := 0;
        data_precision := CASE base WHEN 'int2'::regtype THEN 5
                                    WHEN 'int4'::regtype THEN 10 ELSE 19 END;
    ELSIF base IN ('varchar'::regtype, 'bpchar'::regtype) AND n IS NOT NULL THEN
        data_type := CASE base WHEN 'varchar'::regtype THEN 'VARCHAR2' ELSE 'CHAR' END;
        char_length := n; data_length := 4 * n;
    ELSIF base IN ('text'::regtype, 'varchar'::regtype, 'bpchar'::regtype) THEN
        data_type := 'CLOB'; data_length := 4000;
    ELSIF base = 'bytea'::regtype THEN
        data_type := 'RAW'; data_length := 2000;
    ELSIF base = 'timestamp'::regtype AND n = 0 THEN
        data_type := 'DATE'; data_length := 7;
    ELSIF base = 'timestamp'::regtype THEN
        data_type := 'TIMESTAMP'; data_length := 11; data_scale := coalesce(n, 6);
    ELSIF base = 'timestamptz'::regtype THEN
        data_type := 'TIMESTAMP WITH TIME ZONE'; data_length := 13; data_scale := coalesce(n, 6);
    ELSIF base = 'float4'::regtype THEN
        data_type := 'BINARY_FLOAT'; data_length := 4;
    ELSIF base = 'float8'::regtype THEN
        data_type := 'BINARY_DOUBLE'; data_length := 8;
    ELSIF ft = 'interval year to month' THEN
        data_type := 'INTERVAL YEAR TO MONTH'; data_length := 5;
        data_precision := 9; data_scale := 0;
    ELSIF ft LIKE 'interval day to second%' THEN
        data_type := 'INTERVAL DAY TO SECOND'; data_length := 11;
        data_precision := 9; data_scale := coalesce(n, 6);
    ELSIF base = 'tid'::regtype THEN
        data_type := 'ROWID'; data_length := 10;
    ELSE
        data_type := upper(ft);
    END IF;
END
$$;

CREATE OR REPLACE VIEW public.all_tab_columns AS
SELECT n.nspname::text AS owner,
       c.relname::text AS table_name,
       a.attname::text AS column_name,
       a.attnum::integer AS column_id,
       t.data_type, t.data_length, t.char_length, t.data_precision, t.data_scale,
       CASE WHEN t.data_type IN ('VARCHAR2', 'CHAR', 'CLOB') THEN 'CHAR_CS' END
           AS character_set_name
FROM pg_attribute a
JOIN pg_class c ON c.oid = a.attrelid
JOIN pg_namespace n ON n.oid = c.relnamespace
CROSS JOIN LATERAL public.dictionary_column_type(a.atttypid, a.atttypmod) t
WHERE c.relkind IN ('r', 'p', 'v', 'm', 'f')
  AND a.attnum > 0
  AND NOT a.attisdropped
  AND has_any_column_privilege(c.oid, 'SELECT');

CREATE OR REPLACE VIEW public.nls_database_parameters AS
SELECT parameter, value
FROM (VALUES ('NLS_CHARACTERSET', 'AL32UTF8'),
             ('NLS_RDBMS_VERSION', current_setting('server_version'))) AS v (parameter, value);

-- The partitions of partitioned tables: each is a table of its own, named by its relname.
CREATE OR REPLACE VIEW public.all_tab_partitions AS
SELECT n.nspname::text AS table_owner,
       p.relname::text AS table_name,
       c.relname::text AS partition_name
FROM pg_inherits i
JOIN pg_class p ON p.oid = i.inhparent AND p.relkind = 'p'
JOIN pg_namespace n ON n.oid = p.relnamespace
JOIN pg_class c ON c.oid = i.inhrelid
WHERE has_any_column_privilege(p.oid, 'SELECT');

GRANT SELECT ON public.dual, public.all_tables, public.all_tab_columns,
    public.nls_database_parameters, public.all_tab_partitions TO PUBLIC;

-- DBMS_PARALLEL_EXECUTE: tasks, and chunks of a table as ranges of row addresses (ctid). Its
-- procedures run with the caller's rights; each user sees and changes only its own tasks.
CREATE SCHEMA IF NOT EXISTS dbms_parallel_execute;
GRANT USAGE ON SCHEMA dbms_parallel_execute TO PUBLIC;

CREATE SEQUENCE IF NOT EXISTS dbms_parallel_execute.task_seq;
GRANT USAGE, SELECT ON SEQUENCE dbms_parallel_execute.task_seq TO PUBLIC;

CREATE TABLE IF NOT EXISTS dbms_parallel_execute.tasks (
    owner text NOT NULL DEFAULT current_user,
    task_name text NOT NULL,
    comment text,
    PRIMARY KEY (owner, task_name)
);

CREATE TABLE IF NOT EXISTS dbms_parallel_execute.chunks (
    owner text NOT NULL DEFAULT current_user,
    task_name text NOT NULL,
    chunk_id bigint NOT NULL,
    start_rowid tid NOT NULL,
    end_rowid tid NOT NULL,
    PRIMARY KEY (owner, task_name, chunk_id),
    FOREIGN KEY (owner, task_name) REFERENCES dbms_parallel_execute.tasks ON DELETE CASCADE
);

GRANT SELECT, INSERT, DELETE
    ON dbms_parallel_execute.tasks, dbms_parallel_execute.chunks TO PUBLIC;
ALTER TABLE dbms_parallel_execute.tasks ENABLE ROW LEVEL SECURITY;
ALTER TABLE dbms_parallel_execute.chunks ENABLE ROW LEVEL SECURITY;
DROP POLICY IF EXISTS own_tasks ON dbms_parallel_execute.tasks;
CREATE POLICY own_tasks ON dbms_parallel_execute.tasks
    USING (owner = current_user) WITH CHECK (owner = current_user);
DROP POLICY IF EXISTS own_chunks ON dbms_parallel_execute.chunks;
CREATE POLICY own_chunks ON dbms_parallel_execute.chunks
    USING (owner = current_user) WITH CHECK (owner = current_user);

CREATE OR REPLACE VIEW public.user_parallel_execute_chunks AS
SELECT chunk_id, task_name, start_rowid, end_rowid
FROM dbms_parallel_execute.chunks
WHERE owner = current_user;
GRANT SELECT ON public.user_parallel_execute_chunks TO PUBLIC;

-- Dropped first: an earlier version of this file gave their parameters defaults, which a
-- CREATE OR REPLACE cannot remove.
DROP FUNCTION IF EXISTS dbms_parallel_execute.generate_task_name(text);
DROP PROCEDURE IF EXISTS dbms_parallel_execute.create_task(text, text);

CREATE OR REPLACE FUNCTION dbms_parallel_execute.generate_task_name(
    prefix text)
RETURNS text
LANGUAGE sql VOLATILE AS $$
    SELECT coalesce(prefix, 'TASK$_') || nextval('dbms_parallel_execute.task_seq');
$$;

CREATE OR REPLACE PROCEDURE dbms_parallel_execute.create_task(
    task_name text, comment text)
LANGUAGE sql AS $$
    INSERT INTO dbms_parallel_execute.tasks (task_name, comment)
    VALUES (create_task.task_name, create_task.comment);
$$;

-- Chunks of the table: by_row, runs of chunk_size rows in ctid order, each from its first to its
-- last ctid; else runs of chunk_size pages, each from (first page, 0) to (last page, 65535). An
-- empty table gets no chunks, and so does a partitioned one, which has no table-wide ctid: the
-- project then reads it in a single split.
CREATE OR REPLACE PROCEDURE dbms_parallel_execute.create_chunks_by_rowid(
    task_name text, table_owner text, table_name text, by_row boolean, chunk_size bigint)
LANGUAGE plpgsql AS $$
DECLARE
    rel regclass := format('%I.%I', table_owner, table_name)::regclass;
    has_rows boolean;
    pages bigint;
BEGIN
    IF chunk_size IS NULL OR chunk_size < 1 THEN
        RAISE EXCEPTION 'chunk_size must be positive, not %', chunk_size;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM dbms_parallel_execute.tasks t
                   WHERE t.owner = current_user AND t.task_name = create_chunks_by_rowid.task_name)
    THEN
        RAISE EXCEPTION 'task % does not exist', task_name;
    END IF;
    EXECUTE format('SELECT EXISTS (SELECT 1 FROM %I.%I)', table_owner, table_name)
        INTO has_rows;
    IF NOT has_rows OR (SELECT relkind = 'p' FROM pg_class WHERE oid = rel) THEN
        RETURN;
    END IF;
    IF by_row THEN
        EXECUTE format(
            'INSERT INTO dbms_parallel_execute.chunks (task_name, chunk_id, start_rowid, end_rowid)'
            ' SELECT $1, chunk, min(ctid), max(ctid)'
            ' FROM (SELECT ctid, (row_number() OVER (ORDER BY ctid) - 1) / $2 AS chunk'
            '       FROM %I.%I) r'
            ' GROUP BY chunk', table_owner, table_name)
            USING task_name, chunk_size;
    ELSE
        pages := pg_relation_size(rel) / current_setting('block_size')::bigint;
        INSERT INTO dbms_parallel_execute.chunks (task_name, chunk_id, start_rowid, end_rowid)
        SELECT create_chunks_by_rowid.task_name, first_page / chunk_size,
               format('(%s,0)', first_page)::tid,
               format('(%s,65535)', least(first_page + chunk_size - 1, pages - 1))::tid
        FROM generate_series(0::bigint, pages - 1, chunk_size) AS first_page;
    END IF;
END
$$;

CREATE OR REPLACE PROCEDURE dbms_parallel_execute.drop_chunks(task_name text)
LANGUAGE sql AS $$
    DELETE FROM dbms_parallel_execute.chunks c
    WHERE c.owner = current_user AND c.task_name = drop_chunks.task_name;
$$;

CREATE OR REPLACE PROCEDURE dbms_parallel_execute.drop_task(task_name text)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM dbms_parallel_execute.tasks t
    WHERE t.owner = current_user AND t.task_name = drop_task.task_name;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'task % does not exist', task_name;
    END IF;
END
$$;
