#!/usr/bin/env bash
# Host settings for the stub Nimsy API server (stubs/com/elremex/stub/StubApiServer.kt):
# a self-signed certificate for the two hosts the app names, a trust store holding it, and a hosts
# file that points both names at this machine. The runs pass them as -Djdk.net.hosts.file and
# -Djavax.net.ssl.trustStore; the app's URLs stay as they are.
set -euo pipefail
dir=$1 address=${2:-127.0.0.1}
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
printf "%s vpn-api.example telemetry.example\n" "$address" > "$dir/hosts"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -dname "CN=vpn-api.example" -ext "SAN=dns:vpn-api.example,dns:telemetry.example" \
  -keystore "$dir/server.p12" -storepass nimsy-stub -keypass nimsy-stub -noprompt
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass nimsy-stub -file "$dir/stub.cer"
keytool -importcert -alias stub -file "$dir/stub.cer" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass nimsy-stub -noprompt
