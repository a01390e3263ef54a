#!/usr/bin/env bash
# Stand-in for the Oracle data warehouse: starts a PostgreSQL of its own on this machine
# (Debian's package, installed where missing), on localhost port $WAREHOUSE_PORT (default 5433)
# with trust authentication, and loads stubs/warehouse.sql into its database wareuser.
# Idempotent: a running server is kept, the schema is loaded anew.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${WAREHOUSE_PORT:-5433}"
data="${WAREHOUSE_DATA:-/tmp/sao-warehouse}"

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql
fi
bin="$(dirname "$(ls /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -1)")"
as_owner() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ ! -s "$data/PG_VERSION" ]; then
  mkdir -p "$data"
  [ "$(id -u)" != 0 ] || chown postgres: "$data"
  as_owner "$bin/initdb" -D "$data" -U postgres -A trust >/dev/null
fi
# A copied or rebooted machine may keep a postmaster.pid whose PID now names another process:
# only a server that answers counts as running.
if ! "$bin/pg_isready" -q -h localhost -p "$port"; then
  rm -f "$data/postmaster.pid"
  as_owner "$bin/pg_ctl" -D "$data" -w -l "$data/server.log" \
    -o "-p $port -k $data -c listen_addresses=localhost" start >/dev/null
fi
psql -q -h localhost -p "$port" -U postgres -d postgres -v ON_ERROR_STOP=1 -f "$here/warehouse.sql"
echo "warehouse stand-in: PostgreSQL on localhost:$port, database wareuser"
