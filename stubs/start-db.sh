#!/usr/bin/env bash
# Starts the stand-in for the database the project copies tables from: a local PostgreSQL cluster
# with a login role, a database, a schema named like the role, the dictionary of dictionary.sql
# and the sample table of sample.sql. Safe to run again. Settings come from the environment:
#   CTOH_DB_HOST (localhost), CTOH_DB_PORT (5432), CTOH_DB_NAME (ctoh), CTOH_DB_USER (CTOH),
#   CTOH_DB_PASSWORD (ctoh)
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
CTOH_DB_HOST=${CTOH_DB_HOST:-localhost}
CTOH_DB_PORT=${CTOH_DB_PORT:-5432}
CTOH_DB_NAME=${CTOH_DB_NAME:-ctoh}
CTOH_DB_USER=${CTOH_DB_USER:-CTOH}
CTOH_DB_PASSWORD=${CTOH_DB_PASSWORD:-ctoh}

# Runs a command as root: directly when root, else through sudo.
as_root() {
    if [ "$(id -u)" -eq 0 ]; then
        "$@"
    else
        sudo "$@"
    fi
}

# Runs a command as the postgres OS user, from a directory that user can enter.
as_postgres() {
    if [ "$(id -u)" -eq 0 ]; then
        (cd / && runuser -u postgres -- "$@")
    else
        (cd / && sudo -u postgres "$@")
    fi
}

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    as_root env DEBIAN_FRONTEND=noninteractive apt-get update
    as_root env DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

# The cluster on the port, else a new one ("main" when there is none at all).
cluster=$(pg_lsclusters -h | awk -v port="$CTOH_DB_PORT" '$3 == port && !seen { print $1, $2; seen = 1 }')
if [ -z "$cluster" ]; then
    version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
    name=main
    if [ -n "$(pg_lsclusters -h)" ]; then
        name=ctoh
    fi
    as_root pg_createcluster --port "$CTOH_DB_PORT" --encoding UTF8 --locale C "$version" "$name"
    cluster="$version $name"
fi
read -r version name <<<"$cluster"
status=$(pg_lsclusters -h | awk -v v="$version" -v n="$name" '$1 == v && $2 == n { print $4 }')
if [ "$status" != online ]; then
    as_root pg_ctlcluster "$version" "$name" start
fi

for _ in $(seq 1 60); do
    if pg_isready -q -h "$CTOH_DB_HOST" -p "$CTOH_DB_PORT"; then
        break
    fi
    sleep 1
done
if ! pg_isready -q -h "$CTOH_DB_HOST" -p "$CTOH_DB_PORT"; then
    echo "PostgreSQL on $CTOH_DB_HOST:$CTOH_DB_PORT does not accept connections" >&2
    exit 1
fi

psql_admin() {
    as_postgres psql -X -q -v ON_ERROR_STOP=1 -p "$CTOH_DB_PORT" \
        -v role="$CTOH_DB_USER" -v password="$CTOH_DB_PASSWORD" -v db="$CTOH_DB_NAME" "$@"
}

psql_admin -d postgres <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'role')
WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'role', :'password') \gexec
SELECT format('CREATE DATABASE %I OWNER %I ENCODING %L LC_COLLATE %L LC_CTYPE %L TEMPLATE template0',
              :'db', :'role', 'UTF8', 'C', 'C')
WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL

psql_admin -d "$CTOH_DB_NAME" <<'SQL'
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS :"role" AUTHORIZATION :"role";
SQL
psql_admin -d "$CTOH_DB_NAME" <"$HERE/dictionary.sql"

PGPASSWORD=$CTOH_DB_PASSWORD psql -X -q -v ON_ERROR_STOP=1 -h "$CTOH_DB_HOST" \
    -p "$CTOH_DB_PORT" -U "$CTOH_DB_USER" -d "$CTOH_DB_NAME" -f "$HERE/sample.sql"

echo "Database ready: host=$CTOH_DB_HOST port=$CTOH_DB_PORT database=$CTOH_DB_NAME" \
    "user=$CTOH_DB_USER password=$CTOH_DB_PASSWORD (cluster $version $name)"
echo "URL: jdbc:oracle:thin:@//$CTOH_DB_HOST:$CTOH_DB_PORT/$CTOH_DB_NAME"
