#!/bin/sh
# Build step (generate-sources), run by the pom: unpacks the served AARs and apklib (classes into
# target/classes, res to aapt), makes R with Debian's aapt, and writes Robolectric's test config.
# usage: sh aapt.sh <target dir> <framework-res.apk>
set -e
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
r=$target/generated-sources/r
cd "$target"
mkdir -p "$r" classes test-classes/com/android/tools
for lib in stickylistheaders pulltorefresh facebook; do
    mkdir -p lib/$lib && (cd lib/$lib && unzip -qo ../../aar/$lib.a*)
done
(cd classes && unzip -qo ../lib/stickylistheaders/classes.jar -x 'META-INF/*' \
    && unzip -qo ../lib/facebook/classes.jar -x 'META-INF/*')
(cd test-classes && unzip -qo ../aar/monitor.aar classes.jar && unzip -qo classes.jar && rm classes.jar)
aapt package -f -m -J "$r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S lib/stickylistheaders/res -S lib/pulltorefresh/res -S lib/facebook/res \
    --auto-add-overlay -A "$base/src/main/assets" \
    --extra-packages se.emilsjolander.stickylistheaders:com.handmark.pulltorefresh.library:com.facebook.android \
    -I "$framework" -F resources.ap_
# aapt writes im/hipe/Manifest.java for the manifest's <permission>; the checked-in one stays.
rm -f "$r/im/hipe/Manifest.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=im.hipe\n' \
    "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
