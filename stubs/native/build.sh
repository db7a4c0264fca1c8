#!/usr/bin/env bash
# STAND-IN for the native PKCS#11 library: builds build/libdypkcs11.so (the JNI glue, from C) and
# build/SoftToken.class (the software token it calls), and writes build/classpath, the packages
# the token uses (the test classpath). Needs the library compiled first (mvn -q compile), gcc, a
# JDK and Maven.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p build
mvn -B -q -f ../../pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
	-Dmdep.includeScope=test -Dmdep.outputFile="$PWD/build/classpath"
javac -cp "../../target/classes:$(cat build/classpath)" -d build SoftToken.java
gcc -shared -fPIC -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o build/libdypkcs11.so dypkcs11.c
