#!/usr/bin/env bash
# Builds the app's JNI library (src/main/cpp) against Debian's OpenCV into target/native/libdocscan_native.so.
# Run by Maven in the compile phase; $1 is the JDK home.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
mkdir -p target/native
shopt -s nullglob
sources=(src/main/cpp/*.cpp)
[ ${#sources[@]} -gt 0 ] || exit 0
g++ -shared -fPIC -O2 -std=c++17 -Wl,-z,defs -I"$java_home/include" -I"$java_home/include/linux" \
    $(pkg-config --cflags opencv4) "${sources[@]}" -o target/native/libdocscan_native.so \
    -lopencv_imgproc -lopencv_core
