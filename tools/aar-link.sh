#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, mends the three things in their res that Debian's aapt 1
# rejects, and links them with src/main/res in one aapt call into R (target/generated-sources/r) and
# target/resources.ap_, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<declare-styleable/,/<\/declare-styleable>/ {s#<attr format="[^"]*" (name="android:)#<attr \1#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g}' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quaririo.tracker
PROPS
