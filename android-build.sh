#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path (their classes go to
# target/classes) and links their resources with the app's (src/main/res) by Debian's aapt2,
# which writes R.java for every package and the resource table Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/flat $T/asset-dirs $T/generated-sources/r
mkdir -p $T/aar-x $T/flat $T/classes $T/generated-sources/r
packages=()
libs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    libs+=($T/flat/$name.zip)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R $T/flat/app.zip -A src/main/assets \
  --java $T/generated-sources/r ${extra:+--extra-packages "$extra"} -o $T/app.ap_
# Robolectric lists an asset folder only through the archive's directory entries, which aapt2
# does not write: add one for each folder under src/main/assets.
(cd src/main && find assets -type d) | while read -r d; do mkdir -p "$T/asset-dirs/$d"; done
(cd $T/asset-dirs && jar uf0M ../app.ap_ assets)
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.aldalix.xnzx
PROPS
