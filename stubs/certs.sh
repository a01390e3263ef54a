#!/usr/bin/env bash
# Makes the certificates for running the web application over HTTPS with client certificates,
# in stubs/certs (or $1): a test CA; the server's key store server.p12 (localhost) and the trust
# store truststore.p12 (the CA) that stubs/jetty-https.xml reads; client certificates signed by
# the CA, jdoe (subject e-mail jdoe@mit.edu) and noemail (no e-mail), as PEM files for curl
# (NAME.pem, NAME.key) and key stores for Java (NAME.p12). Store passwords: changeit.
set -euo pipefail
out="${1:-$(cd "$(dirname "$0")" && pwd)/certs}"
mkdir -p "$out"
cd "$out"
[ -s truststore.p12 ] && [ -s jdoe.p12 ] && [ -s noemail.p12 ] && [ -s server.p12 ] && exit 0

openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/O=SAO Test/CN=SAO Test CA" \
  -keyout ca.key -out ca.pem 2>/dev/null
sign() { # name subject [extension]
  openssl req -newkey rsa:2048 -nodes -subj "$2" -keyout "$1.key" -out "$1.csr" 2>/dev/null
  openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 \
    ${3:+-extfile <(printf '%s\n' "$3")} -out "$1.pem" 2>/dev/null
  openssl pkcs12 -export -name "$1" -in "$1.pem" -inkey "$1.key" -certfile ca.pem \
    -passout pass:changeit -out "$1.p12"
  rm -f "$1.csr"
}
sign server "/O=SAO Test/CN=localhost" "subjectAltName=DNS:localhost,IP:127.0.0.1"
sign jdoe "/O=MIT/CN=John Doe/emailAddress=jdoe@mit.edu"
sign noemail "/O=MIT/CN=No Email"
rm -f truststore.p12
keytool -importcert -noprompt -alias ca -file ca.pem -keystore truststore.p12 \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "certificates in $out"
