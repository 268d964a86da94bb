#!/usr/bin/env bash
# Links src/main/res with the unpacked AARs' res against Debian's framework-res.apk.
# The committed R.java is the one list of the app's ids: every resource it names that some res folder
# defines is declared public with that id, so aapt hands out exactly those ids.
# Writes target/resources.ap_, the libraries' R classes, and Robolectric's test_config.properties.
# Usage: build/aapt.sh <aar dir> <target dir>; the AARs themselves lie in "<aar dir>-files".
set -euo pipefail
aars=$(realpath -m "$1")
target=$(realpath -m "$2")
for aar in "$aars"-files/*.aar; do
  name=$(basename "$aar" .aar)
  [ "$aars/$name/.unpacked" -nt "$aar" ] && continue
  rm -rf "${aars:?}/$name" && mkdir -p "$aars/$name"
  (cd "$aars/$name" && jar xf "$aar" && touch .unpacked)
done
pkg=br.com.renrabex.taxifonecliente
rjava=src/main/java/br/com/renrabex/taxifonecliente/R.java
framework=/usr/share/android-framework-res/framework-res.apk
public_dir=$target/res-public
gen_all=$target/generated-sources/r-all
gen=$target/generated-sources/r

res_dirs=(src/main/res)
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  res_dirs+=("${dir%/}/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# names defined in any res folder, as "type name" lines
defined=$(
  for res in "${res_dirs[@]}"; do
    [ -d "$res" ] || continue
    find "$res" -mindepth 2 -maxdepth 2 -type f ! -path '*/values*' | awk -F/ '{t=$(NF-1); sub(/-.*/, "", t); n=$NF; sub(/\..*/, "", n); print t, n}'
    find "$res" -path '*/values*' -name '*.xml' -exec cat {} + | tr '\n' ' ' \
      | grep -oE '<(string-array|integer-array|array|string|color|dimen|bool|integer|plurals|fraction|style|attr|item type="[a-z]+")( [^>]*)? name="[^"]+"' \
      | sed -E 's/<item type="([a-z]+)"/<\1/; s/<(string|integer)-array/<array/; s/^<([a-z]+)( [^>]*)? name="([^"]+)"/\1 \3/'
  done | sort -u
)

# Every linked resource gets a public id: R.java's own where defined, the others after R.java's ids of
# their type (new types after R.java's types). So no other resource takes an id of R.java that is not
# defined yet, and attr stays aapt's (v1) first type.
mkdir -p "$public_dir/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '
    FNR == NR { have[$1 " " $2] = 1; names[++count] = $1 " " $2; next }
    /public static final class/ { type = $5 }
    /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
      name = $5; id = $7; sub(/;/, "", id); id += 0
      typeid[type] = int(id / 65536); if (id % 65536 >= next_entry[type]) next_entry[type] = id % 65536 + 1
      if (typeid[type] > max_type) max_type = typeid[type]
      if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
      else if (!((type " " name) in have)) next
      inR[type " " name] = 1
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
    }
    END {
      for (i = 1; i <= count; i++) {
        split(names[i], tn, " "); t = tn[1]
        if (t == "id" || t == "attr" || names[i] in inR || tn[2] ~ /:/) continue
        if (!(t in typeid)) { typeid[t] = ++max_type; next_entry[t] = 0 }
        printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, tn[2], typeid[t] * 65536 + next_entry[t]++
      }
    }' <(echo "$defined") "$rjava"
  echo '</resources>'
} > "$public_dir/values/public.xml"

s_args=()
for res in "${res_dirs[@]}"; do [ -d "$res" ] && s_args+=(-S "$res"); done
a_args=()
[ -d src/main/assets ] && a_args=(-A src/main/assets)
# libraries' assets too (libphonenumber's metadata, read by the country code picker)
for dir in "$aars"/*/; do [ -d "$dir/assets" ] && a_args+=(-A "${dir%/}/assets"); done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$gen_all" "$gen"
mkdir -p "$gen_all" "$gen"
aapt package -f -m -J "$gen_all" -M src/main/AndroidManifest.xml -S "$public_dir" "${s_args[@]}" "${a_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
# the app's own R is the committed one
(cd "$gen_all" && find . -name R.java ! -path "./${pkg//.//}/R.java" -exec cp --parents {} "$gen" \;)

mkdir -p "$target/generated-test-resources/com/android/tools"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$pkg
EOF
