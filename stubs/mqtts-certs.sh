#!/usr/bin/env bash
# Stand-in for the MQTTS broker's certificate authority: makes, at run time, a CA, a server certificate for
# 127.0.0.1/localhost (for mosquitto's TLS listener), a client certificate, and the Java stores MqttsConnector
# reads (truststore.p12 with the CA, keystore.p12 with the client key). No key is kept in the repository.
# Usage: stubs/mqtts-certs.sh DIR [STORE_PASSWORD]
# Prints the agent settings: truststore.path/password and keystore.path/password, Base64-encoded as MqttsConnector
# reads them, and the mosquitto listener lines.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
pass=${2:-changeit}
cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=test CA" -keyout ca.key -out ca.crt 2>/dev/null
for who in server client; do
  openssl req -newkey rsa:2048 -nodes -subj "/CN=$who" -keyout $who.key -out $who.csr 2>/dev/null
  openssl x509 -req -in $who.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 2 -out $who.crt \
    -extfile <(echo "subjectAltName=IP:127.0.0.1,DNS:localhost") 2>/dev/null
done
rm -f truststore.p12 keystore.p12
keytool -importcert -noprompt -alias ca -file ca.crt -keystore truststore.p12 -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
openssl pkcs12 -export -name client -inkey client.key -in client.crt -certfile ca.crt -out keystore.p12 -passout "pass:$pass"
# mosquitto drops to its own user when started as root
chmod a+rx "$dir"; chmod a+r ./*
b64() { printf %s "$1" | base64 -w0; }
cat <<OUT
truststore.path=$(b64 "$dir/truststore.p12")
truststore.password=$(b64 "$pass")
keystore.path=$(b64 "$dir/keystore.p12")
keystore.password=$(b64 "$pass")
# mosquitto listener lines:
cafile $dir/ca.crt
certfile $dir/server.crt
keyfile $dir/server.key
require_certificate true
OUT
