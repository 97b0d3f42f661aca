#!/usr/bin/env bash
# scripts/run.sh test  : starts MariaDB and Redis, creates a fresh test database (tms_test, or $TMS_TEST_DB),
#                        builds and runs the tests
# scripts/run.sh start : starts MariaDB and Redis, loads the schema into the database "tms", starts the stand-ins of
#                        stubs/ and the program
set -euo pipefail
cd "$(dirname "$0")/.."

services() {
    if ! mysqladmin ping --silent >/dev/null 2>&1; then
        service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
        for _ in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
    fi
    redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --dir /tmp >/dev/null
    mysql -e "CREATE USER IF NOT EXISTS 'tms'@'localhost' IDENTIFIED BY 'tms';
              GRANT ALL ON \`tms%\`.* TO 'tms'@'localhost';"
}

case "${1:-}" in
test)
    services
    db=${TMS_TEST_DB:-tms_test}
    mysql -e "DROP DATABASE IF EXISTS $db; CREATE DATABASE $db CHARACTER SET utf8mb4;"
    mysql "$db" < src/main/resources/schema.sql
    mvn -B test -Dtest.db="$db"
    ;;
start)
    services
    mysql -e "CREATE DATABASE IF NOT EXISTS tms CHARACTER SET utf8mb4;"
    mysql tms < src/main/resources/schema.sql
    stubs/certs.sh
    mvn -B -q compile exec:help  # also fetches the exec plugin, which the two runs below would race to fetch
    # the stand-ins of stubs/ (GCM HTTP, APNs, GCM CCS), then the program, which trusts their TLS certificate
    mvn -B -q exec:java -Dmain.class=com.zaltelio.tms.stubs.StandIns &
    trap 'kill $! 2>/dev/null' EXIT
    MAVEN_OPTS="-Djavax.net.ssl.trustStore=/tmp/tms/standin/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
        mvn -B -q exec:java
    ;;
*)
    echo "usage: $0 test|start" >&2
    exit 2
    ;;
esac
