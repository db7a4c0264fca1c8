#!/usr/bin/env bash
# STAND-IN for the native PKCS#11 library: builds build/libdypkcs11.so (the JNI glue, from C) and
# build/SoftToken.class (the software token it calls). Needs the library compiled first
# (mvn -q compile), gcc and a JDK.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p build
javac -cp ../../target/classes -d build SoftToken.java
gcc -shared -fPIC -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o build/libdypkcs11.so dypkcs11.c
