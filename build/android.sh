#!/usr/bin/env bash
# What an Android build needs and Maven can't do, run by pom.xml in generate-sources:
# the AARs unpacked onto the class path,
# R and the resource package made by Debian's aapt, the AIDL interfaces' Java made by its aidl,
# the bundled database from its schema, the native player stand-in, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AARs: classes onto the class path, res to aapt, packages for their R classes.
mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
res=() packages=()
unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir"
    fi
    if [ ! -f "$2/.aar-$name" ]; then
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        touch "$2/.aar-$name"
    fi
    # Kotlin finds a library's top-level functions (core-ktx's extensions) through its module file.
    unzip -q -n "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# Assets, with the bundled database made from its schema.
rm -rf "$T/assets"
mkdir -p "$T/assets/databases"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets"
if [ -f src/main/database/NyArchives.sql ]; then
    sqlite3 "$T/assets/databases/NyArchives.sqlite" < src/main/database/NyArchives.sql
fi

# R and the resource package.
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$T/assets" -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/nyarchives.ap_"

# The player service's interfaces, generated from their AIDL by Debian's aidl.
rm -rf "$T/generated-sources/aidl"
aidl --lang=java -I src/main/aidl -o "$T/generated-sources/aidl" $(find src/main/aidl -name 'I*.aidl')

# The native library that PritaTecService loads: a stand-in (stubs/pritatec).
if [ -f stubs/pritatec/pritatec.c ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    mkdir -p "$T/native"
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
        stubs/pritatec/pritatec.c -o "$T/native/libpritatec.so" -lpthread
fi

# Robolectric reads the resources of a Maven build from here.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/nyarchives.ap_
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$T/assets
android_custom_package=com.evviren.nyarchives
PROPS
