#!/usr/bin/env bash
# Run by the Maven build (initialize): Maven puts no AAR on a class path, so each AAR that
# copy-dependencies left in target/aars is unzipped and its classes.jar merged into target/classes
# (test-only AARs into target/test-classes). Then aapt makes R for de.alberex.convoy.car and
# androidx.car.app and the resource package that Robolectric reads.
set -e
aars=target/aars
mkdir -p $aars/unpacked target/classes target/test-classes target/generated-sources/r
for aar in $aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/unpacked/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  out=target/test-classes
  [ -f "$aars/main/$name.aar" ] && out=target/classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $aars/unpacked/app-1.7.0/res -A src/main/assets \
  --custom-package de.alberex.convoy.car --extra-packages androidx.car.app \
  -J target/generated-sources/r -F target/resources.ap_
