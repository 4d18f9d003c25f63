#!/bin/bash
# Unpacks AARs, merges AAR classes into the class-output dirs, compiles resources with
# Debian's aapt (v1) and writes Robolectric's test_config.properties.
# Usage: build-res.sh <basedir> <app-package> [framework-res.apk]
set -euo pipefail
shopt -s nullglob
BASE=$1; APP_PKG=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target
# JDK tools of the JDK that runs Maven (exec passes JDK_BIN=${java.home}/bin); else from PATH
JAR=${JDK_BIN:+$JDK_BIN/}jar; JAVAC=${JDK_BIN:+$JDK_BIN/}javac
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. unpack AARs (copied by maven-dependency-plugin) and put their classes on the class path
rm -rf "$T/aars" "$T/lib-res" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/lib-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
unpack() {  # <aar> <classes-dest>
  local n; n=$(basename "$1" .aar); mkdir -p "$T/aars/$n"
  (cd "$T/aars/$n" && "$JAR" xf "$1")
  for j in "$T/aars/$n/classes.jar" "$T/aars/$n"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && "$JAR" xf "$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}
for f in "$T"/aar-files/main/*.aar; do unpack "$f" "$T/classes"; done
for f in "$T"/aar-files/test/*.aar; do unpack "$f" "$T/test-classes"; done

# 2. library res: copy + mechanical aapt2 -> aapt1 rewrites; collect R packages
S_ARGS=(); PKGS=()
for d in "$T"/aars/*; do
  n=$(basename "$d")
  [ -f "$T/aar-files/main/$n.aar" ] || continue
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$T/lib-res/$n"
    # values: <id name=x/> -> <item type="id" name=x/>; no format= on android: attrs inside styleables;
    # <dimen>30%</dimen> -> <item type="dimen">30%</item>
    find "$T/lib-res/$n" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
    # other XML: aapt1 rejects forward references, so every @id/x becomes @+id/x
    find "$T/lib-res/$n" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # aapt2 <macro> (material >= 1.9): inline every @macro/NAME, then drop the definitions
    if grep -rqs '<macro name=' "$T/lib-res/$n"; then
      grep -rhos '<macro name="[^"]*">[^<]*</macro>' "$T/lib-res/$n" \
        | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s~@macro/\1([^A-Za-z0-9_]|$)~\2\\1~g#' > "$T/lib-res/$n.macros.sed"
      find "$T/lib-res/$n" -path '*/values*/*.xml' -exec sed -i '/<macro name=/d' {} +
      for _ in 1 2 3; do find "$T/lib-res/$n" -name '*.xml' -exec sed -i -E -f "$T/lib-res/$n.macros.sed" {} +; done
      if grep -rqs '@macro/' "$T/lib-res/$n"; then echo "unresolved @macro in $n" >&2; exit 1; fi
    fi
    S_ARGS+=(-S "$T/lib-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # R classes that the project commits itself are not generated
    case " ${COMMITTED_R_PACKAGES:-} " in *" $p "*) ;; *) PKGS+=("$p");; esac
  fi
done

# 3. framework extension (newer android: attrs at their real ids)
mkdir -p "$T/fwext"
aapt package -f -x -M "$BASE/android/fwext/AndroidManifest.xml" -S "$BASE/android/fwext/res" -F "$T/fwext/fwext.apk"

# 3b. the app's res is compiled from a copy that pins each resource it defines to the id of the
# committed R classes (kr/velretec/pda/R.java; dimen and id of androidx/recyclerview/R.java)
APPRES=$T/app-res
rm -rf "$APPRES"; cp -r "$BASE/src/main/res" "$APPRES"
defined() {  # <type> <name> <res dirs...>: does res define it?
  local t=$1 n=$2; shift 2
  case $t in
    string|color|dimen) grep -rqs "<$t name=\"$n\"" --include='*.xml' "${@/%//values}" ;;
    style) grep -rqs "<style name=\"${n//_/.}\"" --include='*.xml' "${@/%//values}" ;;
    id) grep -rqs -e "\"@+id/$n\"" -e "type=\"id\" name=\"$n\"" -e "name=\"$n\" type=\"id\"" --include='*.xml' "$@" ;;
    layout|drawable|xml) compgen -G "$1/$t*/$n.*" >/dev/null ;;
    *) return 1 ;;
  esac
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  pins() {  # <R.java> <types> <res dirs...>
    local r=$1 types=$2; shift 2
    awk '/static final class/ {t=$5} $3 == "int" && $5 == "=" {sub(";", "", $6); print t, $4, $6}' "$r" |
    while read -r t n v; do
      case " $types " in *" $t "*) ;; *) continue;; esac
      defined "$t" "$n" "$@" || continue
      [ "$t" = id ] && [ "$*" = "$APPRES" ] && echo "  <item type=\"id\" name=\"$n\"/>"
      [ "$t" = style ] && n=${n//_/.}
      printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$t" "$n" "$v"
    done
  }
  pins "$BASE/src/main/java/${APP_PKG//.//}/R.java" "string layout id drawable style color xml dimen" "$APPRES"
  pins "$BASE/src/main/java/androidx/recyclerview/R.java" "dimen id" "$T"/lib-res/recyclerview-*
  echo '</resources>'
} > "$APPRES/values/public.xml"

# 4. compile app + library resources
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -f "$T/resources.ap_"
set +e
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$APPRES" "${S_ARGS[@]}" \
  -I "$FW" -I "$T/fwext/fwext.apk" \
  --extra-packages "$EXTRA" --max-res-version 30 \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" > "$T/aapt.log" 2>&1
rc=$?
set -e
# the two "entry count" warnings come from the fwext overlay and are expected
grep -v 'ResTable_typeSpec entry count inconsistent\|is beyond type entryCount' "$T/aapt.log" >&2 || true
[ $rc -eq 0 ] && [ -f "$T/resources.ap_" ] || { echo "aapt failed (exit $rc)" >&2; exit 1; }
# the app's own R (and any other committed R) is hand-maintained: drop aapt's copy
rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"
for p in ${COMMITTED_R_PACKAGES:-}; do rm -f "$T/generated-sources/r/${p//.//}/R.java"; done

# library R classes are compiled here (24 x ~2 MB of source; javac ~6 s) so that kotlinc/javac
# only see them as classes in target/classes
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
if [ -s "$T/r-sources.txt" ]; then
  "$JAVAC" -nowarn -encoding UTF-8 --release 8 -d "$T/classes" @"$T/r-sources.txt" > "$T/javac-r.log" 2>&1 \
    || { cat "$T/javac-r.log" >&2; echo "javac of library R failed" >&2; exit 1; }
fi

# 5. Robolectric binary-resources config
mkdir -p "$T/test-classes/com/android/tools" "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages, $(ls "$T"/aar-files/main | wc -l) AARs"
