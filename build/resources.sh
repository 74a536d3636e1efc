#!/bin/sh
# Unpacks the AARs Maven copied to target/aar, puts their classes on the class path, and links the app's
# and the libraries' resources with Debian's aapt (v1): R for every package, and the resource package
# that Robolectric reads through com/android/tools/test_config.properties.
set -e
T=$(pwd)/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # <aar> <classes dir>
    d=$T/aar/x/$(basename "$1" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}
for f in "$T"/aar/test/*.aar; do unpack "$f" "$T/test-classes"; done
S="-S src/main/res"; P=""
for f in "$T"/aar/main/*.aar; do
    unpack "$f" "$T/classes"
    [ -d "$d/res" ] || continue
    # NOTES.md: the four rewrites that let old aapt read the libraries' resources
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S="$S -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ "$pkg" = androidx.recyclerview ] || P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -I "$FW" \
    -J "$T/generated-sources/r" --extra-packages "${P#:}" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" \
    "$(pwd)/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
