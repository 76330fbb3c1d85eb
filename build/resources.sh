#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths (the
# test-only monitor's on the test one) and links the app's resources with those of the AndroidX
# libraries whose code reads its own R, into target/app.apk and R.java, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d $t/aar/$n
  out=$t/classes
  [ "$n" = monitor ] && out=$t/test-classes
  [ -f $t/aar/$n/classes.jar ] && unzip -qo $t/aar/$n/classes.jar -d $out -x 'META-INF/*'
done
res=(-S src/main/res)
pkgs=
for n in activity core lifecycle-runtime lifecycle-viewmodel savedstate swiperefreshlayout coordinatorlayout; do
  d=$t/aar/$n/res
  [ -d $d ] || continue
  # aapt v1 knows no <id name="x"/> and cannot resolve android:lStar (API 31) against framework-res.
  find $d -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
  res+=(-S $d)
  pkgs+=$(sed -nE 's/.*package="([^"]+)".*/\1/p' $t/aar/$n/AndroidManifest.xml | head -1):
done
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay --extra-packages "${pkgs%:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.apk
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
