#!/bin/bash
# Android resources for Maven + Robolectric (no Android SDK, no Gradle); run by the pom in generate-sources:
#   bash tools/android-res.sh <basedir> <build dir>
# Reads <build dir>/aars.txt (every AAR, ':'-separated), unpacks each AAR under aar/ with its classes into
# classes/, runs Debian's aapt for R.java (generated-sources/r) and resources.ap_, and writes the
# test_config.properties that points Robolectric at them. Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
base=$(cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }
manifest="$base/src/main/AndroidManifest.xml"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

# aapt1 rejects some aapt2-era syntax in AndroidX/material res: rewrite the unpacked copy into aapt1 syntax.
fix_res() {
  local res=$1
  # dirs for API > 29 use attrs/colors that API-29 framework-res lacks (android:lStar, @android:color/system_*):
  # drop them; on sdk 35 Robolectric then resolves the lower-API variants
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
       -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  find "$res" -path '*/values*/*.xml' -exec sed -i -E \
       -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
       -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
       -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
       {} +
  # forward references (@id/x used before the @+id/x that declares it)
  find "$res" -path '*/layout*/*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
}

# a changed dependency set leaves stale classes behind: start over
if ! cmp -s "$out/aars.txt" "$out/aar/.aars.txt" 2>/dev/null; then
  rm -rf "$out/aar" "$out/classes"
fi
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"

res_args=(-S "$base/src/main/res")
libs=()   # "package R.txt" of every AAR whose code uses its own R class (non-empty R.txt)
IFS=: read -ra aars < "$out/aars.txt" || true
for f in "${aars[@]}"; do
  [ -n "$f" ] || continue
  d="$out/aar/$(basename "$f" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out/classes"; fi
    done
    if [ -d "$d/res" ]; then fix_res "$d/res"; fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt")
  fi
done
rm -f "$out/classes/META-INF/MANIFEST.MF"   # left by the jars, not ours
cmp -s "$out/aars.txt" "$out/aar/.aars.txt" || cp "$out/aars.txt" "$out/aar/.aars.txt"

# Robolectric 4.18 reads these three keys (assets travel inside the .ap_)
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF

asset_args=(); if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets"); fi
gen="$out/generated-sources/r"; ap="$out/resources.ap_"
# nothing changed since the last run: keep R.java untouched so javac can skip
if [ -f "$ap" ] && [ -d "$gen" ] && [ -z "$(find "$manifest" "$base/src/main/res" "${asset_args[@]:1}" \
     "$out/aar/.aars.txt" "$0" -newer "$ap" -print -quit 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$gen" "$out/rtxt"; mkdir -p "$gen" "$out/rtxt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$FRAMEWORK" "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" --output-text-symbols "$out/rtxt" -F "$ap" > "$out/aapt.log" 2>&1 \
  || { cat "$out/aapt.log" >&2; rm -f "$ap"; exit 1; }

# R class of each library package: the names from its own R.txt, the final ids from the app's R.txt
# (what the Android Gradle plugin does; one R with every id per package would be ~2.5 MB of Java each)
for l in "${libs[@]}"; do
  lp=${l%% *}; rtxt=${l#* }
  [ -n "$lp" ] && [ "$lp" != "$pkg" ] && [ ! -f "$gen/${lp//.//}/R.java" ] || continue
  mkdir -p "$gen/${lp//.//}"
  awk -v pkg="$lp" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; arr[k] = ($1 == "int[]"); next }
    FNR == 1  { print "package " pkg ";\n\npublic final class R {" }
    { k = $2 " " $3; if (!(k in val)) next
      if ($2 != cur) { if (cur != "") print "  }"; cur = $2; print "  public static final class " cur " {" }
      print "    public static final int" (arr[k] ? "[]" : "") " " $3 " = " val[k] ";" }
    END { if (cur != "") print "  }"; print "}" }' "$out/rtxt/R.txt" "$rtxt" > "$gen/${lp//.//}/R.java"
done
