#!/bin/sh
# Builds each native stand-in here, NAME.c, into OUT/libNAME.so with the machine's gcc against the
# JDK's JNI headers. Usage: build.sh OUT JAVA_HOME (the Maven build runs it in its compile phase).
set -e
mkdir -p "$1"
for c in "$(dirname "$0")"/*.c; do
	gcc -shared -fPIC -O2 -Wall -I"$2/include" -I"$2/include/linux" -o "$1/lib$(basename "$c" .c).so" "$c" -lpthread
done
