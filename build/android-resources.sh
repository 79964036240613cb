#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries that
# maven-dependency-plugin copied to target/android-libs, puts their classes on the
# class path (target/classes), runs aapt over the app's and the libraries' resources
# and writes the test_config.properties that points Robolectric at the result.
set -e
T=target
LIBS=$T/android-libs
OUT=$T/android-unpacked
GEN=$T/generated-sources
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT" "$GEN/r" "$GEN/libraries"
mkdir -p "$OUT" "$GEN/r" "$GEN/libraries" $T/classes $T/test-classes/com/android/tools
RES_ARGS=()
PACKAGES=()
for lib in "$LIBS"/*.aar "$LIBS"/*.apklib; do
    [ -e "$lib" ] || continue
    name=$(basename "$lib")
    dir="$OUT/${name%.*}"
    mkdir -p "$dir"
    unzip -q -o "$lib" -d "$dir" -x 'libs/*'
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# viewpagerindicator ships sources: only these two compile against this SDK, and only they are used.
VPI="$OUT/com.viewpagerindicator.library/src/com/viewpagerindicator"
mkdir -p "$GEN/libraries/com/viewpagerindicator"
cp "$VPI/CirclePageIndicator.java" "$VPI/PageIndicator.java" "$GEN/libraries/com/viewpagerindicator/"

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" -J "$GEN/r" --extra-packages "$EXTRA" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.selrivex.chargejuice
PROPS
