#!/usr/bin/env bash
# Android's build for Maven: each AAR's classes go on the class path (target/classes) and its res/
# into Debian's aapt, which compiles them with the app's resources into R.java and a resources apk.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
args=()
packages=com.dordanor.base
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && unzip -qqo "$jar")
    done
    if [ -d "$aar/res" ]; then
        args+=(-S "$aar/res")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
    fi
done
# The app runs as com.dordanor.full (BuildConfig.APPLICATION_ID); its R stays in com.dordanor.
sed 's/package="com.dordanor"/package="com.dordanor.full"/' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    --rename-manifest-package com.dordanor.full \
    -S "$base/src/main/res" "${args[@]}" --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" -A "$base/src/main/assets"
# aapt writes a Manifest.java for declared permissions; the sources hold com.dordanor.Manifest
rm -f "$target/generated-sources/r/com/dordanor/Manifest.java"
