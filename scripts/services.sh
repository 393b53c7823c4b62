#!/usr/bin/env bash
# Starts the two real servers the feeds read, on this machine, and loads the sample data:
#   MariaDB (Debian's package) on localhost:3306 with db/schema.sql and db/sample.sql;
#   Solr 4.10.4 (its webapp from Maven Central, run by jetty-runner) on localhost:8983 with the
#   Solr home solr/ and the jobs of solr/sample-jobs.json, dated from today.
# Run it again and it keeps the running servers and loads the same data.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN="$ROOT/.services"
SOLR_URL=http://localhost:8983/solr/rn0
mkdir -p "$RUN/lib"

# --- MariaDB ---
if ! command -v mysqld_safe >/dev/null || ! command -v curl >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server curl >/dev/null
fi
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  setsid nohup mysqld_safe >"$RUN/mariadb.log" 2>&1 < /dev/null &
  for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql < db/schema.sql
mysql < db/sample.sql

# --- Solr ---
if ! curl -sf "$SOLR_URL/select?q=*:*&rows=0" >/dev/null; then
  fetch() { mvn -q -B -Dstyle.color=never dependency:copy -Dartifact="$1" -DoutputDirectory="$2" -Dmdep.stripVersion=true; }
  [ -f "$RUN/solr.war" ] || fetch org.apache.solr:solr:4.10.4:war "$RUN"
  [ -f "$RUN/jetty-runner.jar" ] || fetch org.eclipse.jetty:jetty-runner:9.4.53.v20231009 "$RUN"
  for a in slf4j-api jcl-over-slf4j slf4j-simple; do
    [ -f "$RUN/lib/$a.jar" ] || fetch "org.slf4j:$a:1.7.6" "$RUN/lib"
  done
  setsid nohup java -Dsolr.solr.home="$ROOT/solr" -jar "$RUN/jetty-runner.jar" --port 8983 \
    --lib "$RUN/lib" --path /solr "$RUN/solr.war" >"$RUN/solr.log" 2>&1 < /dev/null &
  for _ in $(seq 120); do curl -sf "$SOLR_URL/select?q=*:*&rows=0" >/dev/null && break; sleep 1; done
  curl -sf "$SOLR_URL/select?q=*:*&rows=0" >/dev/null || { tail -n 40 "$RUN/solr.log"; exit 1; }
fi
sed -e "s/@TODAY@/$(date +%Y%m%d)/g" -e "s/@TENDAYSAGO@/$(date -d '10 days ago' +%Y%m%d)/g" \
  solr/sample-jobs.json > "$RUN/sample-jobs.json"
curl -sf "$SOLR_URL/update?commit=true" -H 'Content-Type: text/xml' \
  --data-binary '<delete><query>*:*</query></delete>' >/dev/null
curl -sf "$SOLR_URL/update?commit=true" -H 'Content-Type: application/json' \
  --data-binary @"$RUN/sample-jobs.json" >/dev/null
echo "services: MariaDB on localhost:3306 and Solr on $SOLR_URL are up with the sample data"
