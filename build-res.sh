#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{compile,test} onto Maven's class paths, then makes R (app and libraries) and the
# resource apk target/resources.ap_ that Robolectric loads, with Debian's aapt.
set -e
T=target
PKGS=""
RES=""
for scope in compile test; do
  out=$T/classes
  if [ $scope = test ]; then out=$T/test-classes; fi
  mkdir -p $out
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$scope/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ $scope = test ]; then continue; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="$PKGS${PKGS:+:}$pkg" ;; esac
    if [ -d "$d/res" ]; then
      # aapt1 dialect: no <id name="x"/> and no android:lStar (API 31)
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
      RES="$RES -S $d/res"
    fi
  done
done
mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/aapt --extra-packages "$PKGS"
