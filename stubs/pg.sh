#!/usr/bin/env bash
# Stand-in for the help-desk server's bundled database: a local PostgreSQL cluster for the sample
# installation (stubs/home). `start` makes it when absent (port 55432, the role and the databases
# servicedesk and servicedesk_dest with pgcrypto); `stop` ends it. Idempotent.
set -eu
PGPORT="${PGPORT:-55432}"
# The cluster lives in <SDP_PGSQL>/data, as the bundled database does in <root>/pgsql/data.
PGDATA_DIR="${SDP_PGSQL:-${TMPDIR:-/tmp}/sdp-pgsql}/data"
PGBIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
[ -x "$PGBIN/pg_ctl" ] || PGBIN="$(dirname "$(command -v pg_ctl)")"
DB_USER=sdpadmin
DB_PASS=sdpadmin

as_pg() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

case "${1:-}" in
  start)
    if [ ! -s "$PGDATA_DIR/PG_VERSION" ]; then
      mkdir -p "$PGDATA_DIR"
      [ "$(id -u)" = 0 ] && chown postgres "$PGDATA_DIR"
      pwfile="$(mktemp)"; echo "$DB_PASS" > "$pwfile"; chmod 644 "$pwfile"
      as_pg "$PGBIN/initdb" -D "$PGDATA_DIR" -U postgres --auth-local=trust --auth-host=scram-sha-256 \
        --pwfile="$pwfile" -E UTF8 --locale=C >/dev/null
      rm -f "$pwfile"
    fi
    if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" status >/dev/null 2>&1; then
      as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -l "$PGDATA_DIR/server.log" -w \
        -o "-p $PGPORT -k $PGDATA_DIR -c listen_addresses=localhost" start >/dev/null
    fi
    psql_pg() { PGOPTIONS="-c client_min_messages=warning" as_pg "$PGBIN/psql" -h "$PGDATA_DIR" -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
    if [ -z "$(psql_pg -d postgres -c "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" ]; then
      psql_pg -d postgres -c "CREATE ROLE $DB_USER LOGIN SUPERUSER PASSWORD '$DB_PASS'"
    fi
    for db in servicedesk servicedesk_dest; do
      if [ -z "$(psql_pg -d postgres -c "SELECT 1 FROM pg_database WHERE datname='$db'")" ]; then
        psql_pg -d postgres -c "CREATE DATABASE $db OWNER $DB_USER LC_COLLATE 'C' LC_CTYPE 'C' TEMPLATE template0"
      fi
      psql_pg -d "$db" -c "CREATE EXTENSION IF NOT EXISTS pgcrypto"
    done
    echo "PostgreSQL is running on localhost:$PGPORT ($PGDATA_DIR)"
    ;;
  stop)
    if [ -s "$PGDATA_DIR/PG_VERSION" ]; then
      as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -m fast stop >/dev/null 2>&1 || true
    fi
    echo "PostgreSQL stopped"
    ;;
  *)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
