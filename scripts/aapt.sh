#!/bin/bash
# Unpacks the libraries' AARs (classes into the class path, resources into aapt2) and links the app's
# resources with aapt2 against Debian's framework-res.apk: R classes for the app and the libraries,
# and target/resources.ap_ for Robolectric. Called by Maven in generate-sources.
set -e
build="$1"; gen="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
work="$build/aar-work"
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$build/classes" "$build/test-classes"
unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$work/$name"
    unzip -qo "$aar" -d "$dir"
    if [ -s "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" || true; fi
  done
}
unpack "$build/aars" "$build/classes"
unpack "$build/test-aars" "$build/test-classes"
links=(); packages=()
for aar in "$build"/aars/*.aar; do
  dir="$work/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
    links+=(-R "$dir.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$pkg" != "ru.ok.android.sdk" ] && packages+=("$pkg")
  fi
done
aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"
# The OK SDK's R.java of the first commit keeps the ids the released app had: pin them.
sed -n 's/^ *public static final class \([a-z]*\) .*/T \1/p; s/^ *public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/F \1 \2/p' \
  "$root/src/main/java/ru/ok/android/sdk/R.java" |
  while read -r kind name value; do
    if [ "$kind" = T ]; then type=$name; else printf 'net.torvibex.android:%s/%s = 0x%08x\n' "$type" "$name" "$value"; fi
  done > "$work/stable-ids.txt"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$root/src/main/AndroidManifest.xml" \
  -o "$build/resources.ap_" --java "$gen" --auto-add-overlay --stable-ids "$work/stable-ids.txt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${links[@]}" -R "$work/app.zip"
