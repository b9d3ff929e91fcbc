#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpack the AARs, run aapt, build the engine stand-in's
# empty libraries, and make the room-service stand-in's certificate, trust store and hosts file.
# Usage: tools/android.sh <build dir> <framework-res.apk>
set -euo pipefail
T=$1
FRAMEWORK=$2

rm -rf "$T/aar" && mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt"
res_args=()
packages=()
for aar in "$T"/aar-files/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$T/classes" && jar xf "$jar")
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
    --extra-packages "$extra"

mkdir -p "$T/native"
for lib in zmf mtc; do
    gcc -shared -fPIC -o "$T/native/lib$lib.so" stubs/native/empty.c
done

R="$T/roomservice"
if [ ! -f "$R/trust.p12" ]; then
    rm -rf "$R" && mkdir -p "$R"
    keytool -genkeypair -alias live-service -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=live-service.example" -ext "SAN=dns:live-service.example" \
        -keystore "$R/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias live-service -keystore "$R/server.p12" -storepass changeit \
        -file "$R/server.cer"
    keytool -importcert -noprompt -alias live-service -file "$R/server.cer" \
        -keystore "$R/trust.p12" -storetype PKCS12 -storepass changeit
fi
echo "127.0.0.1 live-service.example localhost $(hostname)" > "$R/hosts"
