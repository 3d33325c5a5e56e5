#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aar (their classes onto the class
# paths) and runs aapt over the app's res/ and the libraries' res/ to write R.java and
# target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    kind=$(basename "$(dirname "$aar")")
    if [ "$kind" = test ] && [ -f "$target/aar/main/$name.aar" ]; then
        continue
    fi
    dir="$target/aar/unpacked/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        if [ "$kind" = main ]; then out="$target/classes"; else out="$target/test-classes"; fi
        unzip -q -o "$dir/classes.jar" -d "$out"
    fi
    if [ "$kind" = main ]; then
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$package" ] && [[ " ${packages[*]-} " != *" $package "* ]]; then
            packages+=("$package")
        fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# aapt writes a Manifest.java for the declared permission; the app keeps its own in src/main/java.
find "$target/generated-sources/r" -name Manifest.java -delete
