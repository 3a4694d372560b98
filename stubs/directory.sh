#!/usr/bin/env bash
# Stand-in for the LDAP directory: UnboundID's in-memory directory server (InMemoryDirectoryServerTool,
# from com.unboundid:unboundid-ldapsdk) with the data of stubs/directory.ldif, without schema checking.
# It runs until stopped (Ctrl-C): plain LDAP on port 389, and LDAPS on port 636 with stubs/directory.p12.
# The tool serves one port per process, so each port is a process of its own with its own copy of the
# data: a change made through one port is not seen through the other.
# Ports below 1024 need root.
#
# stubs/directory.p12 (store password changeit) was made once with:
#   keytool -genkeypair -alias directory -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
#     -ext san=dns:localhost -keystore stubs/directory.p12 -storetype PKCS12 -storepass changeit
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.6 -DoutputDirectory=target/stubs
run="java -cp target/stubs/unboundid-ldapsdk-7.0.6.jar com.unboundid.ldap.listener.InMemoryDirectoryServerTool
    --baseDN o=telecom --ldifFile stubs/directory.ldif"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
$run --port 389 &
$run --port 636 --useSSL --keyStorePath stubs/directory.p12 --keyStorePassword changeit --keyStoreType PKCS12 &
wait -n
