#!/usr/bin/env bash
# Run by the build in target/: puts the support AARs' classes on the class path, makes R.java and
# the resource table with aapt, and tells Robolectric where they are. $1 is the project folder.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
for f in aars/*.aar; do
  n=$(basename "$f" .aar); rm -rf "aars/$n"; unzip -q -o "$f" -d "aars/$n"
  if [ -f "aars/$n/classes.jar" ]; then unzip -q -o "aars/$n/classes.jar" -x 'META-INF/*' -d classes; fi
done
s=aars/com.android.support
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$base/stubs/res" -S $s.appcompat-v7/res -S $s.support-compat/res \
  -S $s.preference-v7/res -S $s.recyclerview-v7/res -S $s.coordinatorlayout/res \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.preference:android.support.v7.recyclerview:android.support.coordinatorlayout \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mivorio.dev640283.app692965\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
