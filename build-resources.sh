#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths and builds the
# resources with Debian's aapt into target/resources.apk and the R classes, as BUILD.md describes.
set -euo pipefail
cap=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/assets $t/lstar/res/values $t/generated-sources/r

res_args=()
packages=com.getcapacitor.android
for aar in $t/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    into=$t/test-classes
    [ -f "$t/aars/main/$name.aar" ] && into=$t/classes
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$into"
    done
    [ "$into" = $t/classes ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done

# androidx.core declares android:lStar (API 31), which framework-res.apk (API 29) lacks.
cat > $t/lstar/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > $t/lstar/res/values/attrs.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

cp -r "$cap/assets/." src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" \
    "${res_args[@]}" -A $t/assets -I $framework -I $t/lstar.apk -J $t/generated-sources/r \
    --extra-packages "$packages" -F $t/resources.apk 2> >(grep -v "^ResourceType W" >&2)
# The app's own R.java is the hand-written one in src/main/java.
rm $t/generated-sources/r/com/jalrotor/app/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.jalrotor.app
EOF
