#!/usr/bin/env bash
# Unpacks the Android libraries (.aar) that Maven copied to target/aars, puts their classes on the
# build's classpath, and runs aapt to make target/res.apk and the R classes of the app and of each
# library. Robolectric finds the resources through test_config.properties.
# Usage: scripts/aapt.sh <app package> <framework-res.apk>
set -euo pipefail
pkg=$1
framework=$2
top=$(pwd)
target=$top/target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
rm -rf "$gen" && mkdir -p "$gen"

res=(-S "$top/src/main/res")
libs=()
for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# Android libraries that only the tests use (Robolectric's androidx.test) go to the test classes.
for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] && [ ! -e "$target/aars/$(basename "$aar")" ] || continue
    unzip -q -o -p "$aar" classes.jar > "$target/test-aar.jar"
    unzip -q -o "$target/test-aar.jar" -d "$target/test-classes" -x 'META-INF/*'
    rm -f "$target/test-aar.jar"
done

assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")

run_aapt() {
    aapt package -f -M "$top/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" --auto-add-overlay \
        -I "$framework" "$@"
}

mkdir -p "$gen/app"
run_aapt -F "$target/res.apk" -J "$gen/app"
for lib in $(printf '%s\n' "${libs[@]}" | sort -u); do
    [ "$lib" = "$pkg" ] && continue
    mkdir -p "$gen/$lib"
    run_aapt --custom-package "$lib" -J "$gen/$lib"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
