#!/usr/bin/env bash
# Makes the AARs' R classes and the resource table Robolectric reads with Debian's aapt.
# Usage: aar-resources.sh AAR_DIR MANIFEST R_OUT RESOURCES_APK
# aapt 1 wants <item type="id" .../> where the AARs write <id .../>, and its framework (API 29)
# has no android:lStar, so those are rewritten and dropped in the extracted copies.
set -euo pipefail
cd "$1"
S=()
P=""
for a in *.aar; do
  d=${a%.aar}
  [[ $(unzip -l "$a") == *' res/'*.xml* ]] || continue
  rm -rf "$d/res"
  unzip -oq "$a" 'res/*' AndroidManifest.xml -d "$d"
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  S+=(-S "$d/res")
  P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p "$3"
aapt package -f -m -M "$2" -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" \
  --auto-add-overlay --extra-packages "${P#:}" -J "$3" -F "$4"
