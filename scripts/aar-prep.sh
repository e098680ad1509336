#!/usr/bin/env bash
# Unpacks AAR dependencies and compiles all Android resources with Debian's aapt (v1).
# Usage: aar-prep.sh <basedir> <builddir> <package> <framework-res.apk> <AndroidManifest.xml>
# Inputs written by maven-dependency-plugin:build-classpath:
#   <builddir>/aar-main.txt  AARs in compile/runtime scope (Maven resolution order)
#   <builddir>/aar-all.txt   AARs in every scope (test-only ones = all minus main)
set -euo pipefail
BASEDIR=$1; BUILD=$2; PKG=$3; FRAMEWORK=$4; MANIFEST=$5
AARS="$BUILD/aars"; GEN="$BUILD/generated-sources/aapt"; CLASSES="$BUILD/classes"; TCLASSES="$BUILD/test-classes"
mkdir -p "$AARS" "$GEN" "$CLASSES" "$TCLASSES/com/android/tools"

split() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN < <(split "$BUILD/aar-main.txt")
mapfile -t ALL  < <(split "$BUILD/aar-all.txt")

unpack() { # <aar> <classes-dir>  -> echoes unpack dir
  local aar=$1 dest=$2 dir="$AARS/$(basename "$1" .aar)"
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ] || [ "$0" -nt "$dir/.stamp" ] || [ ! -e "$dest/.aar-$(basename "$aar")" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    # aapt v1 does not know aapt2's short form <id name="x"/>: rewrite to <item type="id" name="x"/>
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.stamp" "$dest/.aar-$(basename "$aar")"
  fi
  echo "$dir"
}

# When the set of AARs changed since the last run, start from empty class dirs so that classes of an
# AAR version no longer used do not linger (the compiler recompiles the project's own sources).
LIST=$(printf '%s\n' "${ALL[@]}")
if [ -f "$BUILD/aar-prep.list" ] && [ "$LIST" != "$(cat "$BUILD/aar-prep.list")" ]; then
  echo "aar-prep: AAR set changed, wiping $CLASSES $TCLASSES $AARS"
  rm -rf "$CLASSES" "$TCLASSES" "$AARS"; mkdir -p "$AARS" "$CLASSES" "$TCLASSES/com/android/tools"
fi
printf '%s\n' "$LIST" > "$BUILD/aar-prep.list"

SARGS=()
SARGS+=(-S "$BASEDIR/src/main/res")
PKGS=()
for aar in "${MAIN[@]}"; do
  dir=$(unpack "$aar" "$CLASSES")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then SARGS+=(-S "$dir/res"); fi
  p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS+=("$p")
done
for aar in "${ALL[@]}"; do
  case " ${MAIN[*]} " in *" $aar "*) continue;; esac
  unpack "$aar" "$TCLASSES" >/dev/null
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
AARGS=()
[ -d "$BASEDIR/src/main/assets" ] && AARGS+=(-A "$BASEDIR/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${SARGS[@]}" "${AARGS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" -F "$BUILD/resources.ap_"

# Robolectric reads this from the test class path (same file the Android Gradle plugin writes).
cat > "$TCLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$BUILD/resources.ap_
android_custom_package=$PKG
PROPS
echo "aar-prep: ${#MAIN[@]} main AARs, $(( ${#ALL[@]} - ${#MAIN[@]} )) test-only AARs, ${#PKGS[@]} packages, $(( ${#SARGS[@]} / 2 )) res dirs"
