-- Stand-in for a table of the database the project copies from: "CTOH"."SAMPLE", with a column of
-- each type the copy takes (the dictionary type is in each comment). start-db.sh applies it as
-- the CTOH role; it recreates the table each time.
SET client_min_messages = warning;
DROP TABLE IF EXISTS "CTOH"."SAMPLE";
CREATE TABLE "CTOH"."SAMPLE" (
    "ID" numeric(10, 0) PRIMARY KEY,          -- NUMBER(10,0)
    "NAME" varchar(40),                       -- VARCHAR2
    "CODE" char(5),                           -- CHAR
    "AMOUNT" numeric(12, 2),                  -- NUMBER(12,2)
    "BORN" timestamp(0),                      -- DATE
    "SEEN" timestamp(6),                      -- TIMESTAMP(6)
    "RAWDATA" bytea,                          -- RAW
    "BLOBDATA" public.blob,                   -- BLOB
    "NOTES" text,                             -- CLOB
    "RATIO" real,                             -- BINARY_FLOAT
    "SCORE" double precision,                 -- BINARY_DOUBLE
    "TERM" interval year to month,            -- INTERVAL YEAR TO MONTH
    "SPAN" interval day to second             -- INTERVAL DAY TO SECOND
);

INSERT INTO "CTOH"."SAMPLE" VALUES
    (1, 'alpha', 'A1', 12345.67, '2020-01-02 03:04:05', '2020-01-02 03:04:05.123456',
     '\x00ff10', '\xdeadbeef', 'a short clob', 1.5, 3.141592653589793,
     '1 year 2 months', '3 days 04:05:06.789'),
    (2, 'Grüße aus Köln, 東京', 'ÄÖÜ', -0.01, '1999-12-31 23:59:59', '1970-01-01 00:00:00',
     '\x01', '\x0102030405', 'Ünïcödé clob: ßø ∑ 😀', -2.25, 1e-10,
     '-5 months', '-1 days -02:00:00'),
    (3, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    (4, 'max values', 'ZZZZZ', 9999999999.99, '9999-12-31 23:59:59',
     '9999-12-31 23:59:59.999999', '\x7f', '\x00', repeat('long clob ', 20), 3.4e38, 1.7e308,
     '99 years 11 months', '99 days 23:59:59.999999'),
    (5, 'zero', '0', 0, '1900-01-01 00:00:00', '2000-02-29 12:00:00.5', NULL, NULL, 'x', 0, 0,
     '0 months', '0 seconds');
