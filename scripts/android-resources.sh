#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied into target/aar: their classes go into target/classes
# (test-only ones into target/test-classes). Then Debian's aapt builds R for the app and each library,
# and the resource APK target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
resources=()
packages=()
for scope in main test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    mkdir -p "$classes"
    for aar in target/aar/"$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e target/aar/main/"$name".aar ] && continue
        dir=target/aar/unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
        done
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && resources+=(-S "$dir/res")
        [ -f "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
