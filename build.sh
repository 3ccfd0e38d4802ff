#!/usr/bin/env bash
# Run by Maven before compiling, in place of Android's Gradle plugin: installs Capacitor, puts the
# AARs' classes in target/classes, merges the assets and builds the resources and R classes.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf $out/aar-unpacked $out/assets $out/r
mkdir -p $out/aar-unpacked $out/assets $out/r $out/classes
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $out/classes
  if [ -d "$dir/res" ]; then
    # aapt 1 takes ids only as <item type="id">
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml"
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
cp -r src/main/assets/. $cap/assets/. $out/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $out/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_ -J $out/r --extra-packages $packages
# The app's own R.java is in src/main/java.
rm $out/r/com/melsabex/app/R.java
