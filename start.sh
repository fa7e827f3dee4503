#!/usr/bin/env bash
# Starts the host stand-in (stubs/) with the built plugin on a server folder (default: run/), the
# payment gateway stand-in on. Build first: mvn -B verify (or mvn -B package -DskipTests).
set -euo pipefail
cd "$(dirname "$0")"
DIR="${1:-run}"
GW=stubs/src/main/resources/gateway
mkdir -p "$DIR/plugins/YuPay/pems" "$DIR/plugins/YuPay/certs"
cp payment/target/YuPay-*.jar "$DIR/plugins/"
[ -f "$DIR/host.yml" ] || printf 'gateway: true\n' > "$DIR/host.yml"
[ -f "$DIR/plugins/YuPay/config.yml" ] || cp "$GW/config-sample.yml" "$DIR/plugins/YuPay/config.yml"
cp -n "$GW/apiclient_key.pem" "$GW/pub_key.pem" "$DIR/plugins/YuPay/pems/"
cp -n "$GW"/*.crt "$DIR/plugins/YuPay/certs/"
exec java -jar stubs/target/stubs-1.0.0-host.jar "$DIR"
