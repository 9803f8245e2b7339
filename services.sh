#!/usr/bin/env bash
# Starts what the client needs on this machine: PostgreSQL (Debian's package) with the role, database
# and schema named in config.ini, and one Apache Kafka broker (from Maven Central) on localhost:9092.
# Harmless to run again: it installs, creates and starts only what is missing.
set -euo pipefail
cd "$(dirname "$0")"

ini() { sed -n "s/^$1 *= *//p" config.ini; }
DBUSER=$(ini dbuser)
DBPASS=$(ini dbpass)
DBNAME=$(ini dbname)

# PostgreSQL: install only when no server is there, start the cluster unless it runs.
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
read -r version cluster status < <(pg_lsclusters -h | awk '{print $1, $2, $4}' | head -n 1)
if [ "$status" != online ]; then
    pg_ctlcluster --skip-systemctl-redirect "$version" "$cluster" start
fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v user="$DBUSER" -v pass="$DBPASS" -v db="$DBNAME" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'pass')
    WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
    WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'db') \gexec
SQL
PGPASSWORD="$DBPASS" PGOPTIONS=--client-min-messages=warning psql -q -v ON_ERROR_STOP=1 -h localhost -U "$DBUSER" -d "$DBNAME" -f schema.sql

# Kafka: one KRaft node, unless a broker already answers on localhost:9092.
broker_up() { (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; }
if ! broker_up; then
    cd kafka
    mkdir -p run
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=run/classpath
    cp=$(cat run/classpath)
    if [ ! -f run/data/meta.properties ]; then
        java -cp "$cp" kafka.tools.StorageTool format \
            -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c server.properties
    fi
    nohup java -cp "$cp" kafka.Kafka server.properties >run/broker.log 2>&1 </dev/null &
    for _ in $(seq 120); do
        broker_up && break
        sleep 1
    done
    broker_up || { echo "Kafka broker did not start, see kafka/run/broker.log" >&2; exit 1; }
fi
