#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs copied to target/aar/{main,test}: their classes.jar
# into target/classes or target/test-classes; packages src/main/res with the main AARs' res using
# Debian's aapt into target/resources.ap_ (for Robolectric) and target/generated-sources/r (the AARs'
# R classes); fails when an id in the hand-written R.java differs from aapt's.
set -euo pipefail
T=target GEN=target/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$scope/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 1 knows neither the short <id/> tag nor android:lStar (absent from its framework)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
rm -rf $GEN; mkdir -p $GEN
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $GEN -F $T/resources.ap_
# type/name=value of each id; the app's R is the hand-written one, aapt's copy only checks it
ids() { awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
  match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-f]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); print c "/" s }' "$1" | sort; }
app=$GEN/com/valmerel/colorpick/R.java
drift=$(comm -23 <(ids src/main/java/com/valmerel/colorpick/R.java) <(ids $app))
if [ -n "$drift" ]; then echo "R.java ids differ from aapt's ($app):"; echo "$drift"; exit 1; fi
rm $app
