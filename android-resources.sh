#!/bin/sh
# Called by Maven before compiling: unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path, makes R and target/resources.ap_ with Debian's aapt, and tells
# Robolectric where the resource table and the manifest are.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/generated-test-resources/com/android/tools
res="-S src/main/res"
packages=""
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # unzip exits with 11 for a classes.jar that holds nothing but META-INF
    unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*' || [ $? -eq 11 ]
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml $res --auto-add-overlay \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > $t/generated-test-resources/com/android/tools/test_config.properties
