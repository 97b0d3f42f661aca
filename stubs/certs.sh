#!/usr/bin/env bash
# Stand-in support: makes with keytool, in directory $1 (default /tmp/tms), the certificates a run needs:
#   standin/server.p12  the TLS key of the APNs and CCS stand-ins (CN=localhost)
#   standin/trust.p12   a trust store holding that certificate (for the CCS client: javax.net.ssl.trustStore)
#   cert/ios-app.p12    an iOS app's push certificate (a development CN, as SSLChecker reads it)
# All with the password "changeit". Existing files are kept.
set -euo pipefail
dir=${1:-/tmp/tms}
mkdir -p "$dir/standin" "$dir/cert"
if [ ! -f "$dir/standin/server.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$dir/standin/server.p12" \
        -storepass changeit -keypass changeit
    rm -f "$dir/standin/trust.p12"
fi
if [ ! -f "$dir/standin/trust.p12" ]; then
    keytool -exportcert -alias standin -keystore "$dir/standin/server.p12" -storepass changeit -file "$dir/standin/server.cer"
    keytool -importcert -noprompt -alias standin -file "$dir/standin/server.cer" -storetype PKCS12 \
        -keystore "$dir/standin/trust.p12" -storepass changeit
fi
if [ ! -f "$dir/cert/ios-app.p12" ]; then
    keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=Apple Development IOS Push Services: com.zaltelio.app, OU=TEST, O=Zaltelio, C=KR" \
        -storetype PKCS12 -keystore "$dir/cert/ios-app.p12" -storepass changeit -keypass changeit
fi
