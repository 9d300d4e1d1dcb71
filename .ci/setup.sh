#!/usr/bin/env bash
# Setup: the Debian packages the programs and tests need, and the local plotting script.
# Run from the repository root as root: bash .ci/setup.sh
set -euo pipefail
apt-get update -qq
DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends \
    xvfb xauth libgtk-3-0 libwebkit2gtk-4.1-0 fonts-dejavu-core libgl1-mesa-dri maven mariadb-server >/dev/null
if [ ! -f plotly-basic-1.58.5.min.js ]; then
    tmp=$(mktemp -d)
    (cd "$tmp" && npm pack -q plotly.js-basic-dist-min@1.58.5 >/dev/null && tar xzf plotly.js-basic-dist-min-1.58.5.tgz)
    cp "$tmp/package/plotly-basic.min.js" plotly-basic-1.58.5.min.js
    rm -rf "$tmp"
fi
# Local MariaDB for "Load table from database": test database and user (password edelweiss)
service mariadb start >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS edelweiss_test;
    CREATE USER IF NOT EXISTS 'edelweiss'@'localhost' IDENTIFIED BY 'edelweiss';
    GRANT ALL ON edelweiss_test.* TO 'edelweiss'@'localhost';"
