#!/usr/bin/env bash
# Makes the certificate of the stand-in servers (stubs/standin/server/Servers.java) on this machine:
# a self-signed key pair whose certificate names every host they answer for, in
# target/standin/keystore.p12 (PKCS12, password "standin"). The servers serve https with it, and the
# JVM that runs the app trusts it (-Djavax.net.ssl.trustStore=target/standin/keystore.p12
# -Djavax.net.ssl.trustStorePassword=standin). Run from anywhere; a new pair replaces the old.
set -euo pipefail
cd "$(dirname "$0")/../.."
mkdir -p target/standin
rm -f target/standin/keystore.p12
hosts=(api.example api-rc.example api-beta.example store.example store-rc.example store-beta.example
       static.example static-beta.example cdn.example sdk-api.example notice.example notice-beta.example)
san=$(printf 'dns:%s,' "${hosts[@]}")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=standin servers" -ext "SAN=${san%,}" \
    -keystore target/standin/keystore.p12 -storetype PKCS12 -storepass standin -keypass standin
