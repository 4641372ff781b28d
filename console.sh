#!/bin/bash
# Builds the stand-in device and the API, then starts the console (device/test/BaseInterfaceTest)
# on the stand-in, in 001_jseapi, where its verifyCert step finds test/Cert.cer, test/chain and
# test/crl.crl. Type the device ids (0, 1, 2) and Q at its prompt, or pipe them in.
set -e
cd "$(dirname "$0")"
make -s -C stubs >&2
mvn -B -q install -DskipTests >&2
mvn -B -q -pl 001_jseapi dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
cd 001_jseapi
exec java -cp "target/classes:$(cat target/classpath.txt)" \
  -Djna.library.path=../stubs/build -Djava.library.path=../stubs/build \
  --add-exports java.xml.crypto/com.sun.org.apache.xml.internal.security.utils=ALL-UNNAMED \
  --add-exports java.xml.crypto/com.sun.org.apache.xml.internal.security.exceptions=ALL-UNNAMED \
  com.brineza.jseapi.device.test.BaseInterfaceTest
