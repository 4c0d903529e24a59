#!/bin/bash
# Starts the project's own MariaDB server on 127.0.0.1:3306 (data under target/mariadb) and creates
# the database and user that Config.yml's defaults name. Installs mariadb-server when missing; a
# server of the project's own that already runs is left alone.
set -e
cd "$(dirname "$0")"
command -v mariadbd >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server; }
dir=$PWD/target/mariadb
client="--no-defaults --user=root --socket=$dir/mariadb.sock"
if ! mariadb-admin $client ping >/dev/null 2>&1; then
	options="--no-defaults --user=root --datadir=$dir/data"
	mkdir -p "$dir"
	[ -d "$dir/data/mysql" ] || mariadb-install-db $options >"$dir/install.log"
	setsid mariadbd $options --socket="$dir/mariadb.sock" --pid-file="$dir/mariadb.pid" --bind-address=127.0.0.1 \
		--port=3306 --skip-name-resolve --log-error="$dir/error.log" </dev/null >/dev/null 2>&1 &
	for i in $(seq 60); do mariadb-admin $client ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
mariadb $client -e "CREATE DATABASE IF NOT EXISTS reports;
	CREATE USER IF NOT EXISTS 'reports'@'127.0.0.1' IDENTIFIED BY 'reports';
	GRANT ALL ON reports.* TO 'reports'@'127.0.0.1';"
