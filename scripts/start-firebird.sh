#!/usr/bin/env bash
# Installs Debian's Firebird 3 server where it is missing, (re)starts it on localhost:3050
# and sets the SYSDBA password that the README and the tests use (FIREBIRD_PASSWORD, default masterkey).
set -e
password="${FIREBIRD_PASSWORD:-masterkey}"
if ! command -v fbguard >/dev/null 2>&1 && [ ! -x /usr/sbin/fbguard ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q firebird3.0-server
fi
port_open() { (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; }
# A server left by an earlier run may still be going down: end it, then start afresh.
pkill -x fbguard || true
pkill -x firebird || true
for i in $(seq 1 30); do
    pgrep -x fbguard >/dev/null || pgrep -x firebird >/dev/null || break
    sleep 1
done
pkill -9 -x fbguard || true
pkill -9 -x firebird || true
mkdir -p /run/firebird3.0 && chown firebird:firebird /run/firebird3.0
su -s /bin/sh firebird -c "/usr/sbin/fbguard -daemon -forever"
for i in $(seq 1 30); do
    port_open && break
    sleep 1
done
port_open || { echo "Firebird did not start on localhost:3050" >&2; exit 1; }
. /etc/firebird/3.0/SYSDBA.password
if [ "$ISC_PASSWORD" != "$password" ]; then
    gsec -user SYSDBA -password "$ISC_PASSWORD" -modify SYSDBA -pw "$password"
    sed -i "s/^ISC_PASSWORD=.*/ISC_PASSWORD=\"$password\"/" /etc/firebird/3.0/SYSDBA.password
fi
echo "Firebird is running on localhost:3050 (SYSDBA / $password)"
