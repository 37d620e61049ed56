#!/bin/bash
# Build step (run by Maven): unpacks the AARs, puts their classes on the class path and makes R
# and the resource apk with Debian's aapt, with the AARs' res as overlays.
set -e
cd target
S=() P=()
for aar in $(find aar -name '*.aar'); do
  d=${aar%.aar} out=classes
  [[ $aar == aar/androidx/* ]] && out=test-classes # androidx.test, the tests' own
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $out
  if [ $out = classes ] && [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
mkdir -p r
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J r -F resources.ap_
