#!/bin/sh
# Builds the native stand-ins into $1 (default target/native): the JNI bridge
# libnative_retro_bridge.so that NativeRetroCore loads, and the stand-in libretro core copied
# under the core file names NativeRetroCore.resolveCore looks for. Needs gcc and a JDK
# (JAVA_HOME, else the JDK of the javac on PATH) for the JNI headers.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
bridge="$out/libnative_retro_bridge.so"
core="$out/libretro_standin_core.so"
if [ ! -f "$bridge" ] || [ "$here/native_retro_bridge.c" -nt "$bridge" ] || [ "$here/libretro_min.h" -nt "$bridge" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        "$here/native_retro_bridge.c" -o "$bridge" -ldl -lpthread
fi
if [ ! -f "$core" ] || [ "$here/standin_core.c" -nt "$core" ] || [ "$here/libretro_min.h" -nt "$core" ]; then
    gcc -shared -fPIC -O2 -Wall "$here/standin_core.c" -o "$core"
fi
for name in libsnes9x_libretro_android.so libgenesis_plus_gx_libretro_android.so \
            libmgba_libretro_android.so libpcsx_rearmed_libretro_android.so; do
    cp "$core" "$out/$name"
done
