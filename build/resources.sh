#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes (the class
# path of both compilers), their resources with the app's through Debian's aapt, which writes the R
# classes and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_dirs=(src/main/res)
support_dirs=()
packages=(com.velbevex.arventosdk com.velbevex.mapsearchview)
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null || true
        if [ -d "$dir/res" ]; then
            # aapt 10 reads neither <id name=".."/> nor format= on android: attrs in a styleable,
            # and wants @+id where a layout names an id that no values file declares.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$name" in
        # The support library's resources clash with androidx's; only what androidx lacks joins (below).
        com.android.support.*)
            [ -d "$dir/res" ] && support_dirs+=("$dir/res")
            packages+=("$package") ;;
        *)
            [ -d "$dir/res" ] && res_dirs+=("$dir/res")
            # androidx.cardview.R is the project's own file, with its fixed ids.
            [ "$package" != androidx.cardview ] && packages+=("$package") ;;
    esac
done
# "type name" of each resource in the given res dirs: files, then single-line values.
resource_names() {
    find "$@" -mindepth 2 -maxdepth 2 -type f ! -path '*/values*' -printf '%h %f\n' |
        sed -E 's#.*/([a-z]+)[^/ ]* ([^.]*).*#\1 \2#'
    find "$@" -path '*/values*' -name '*.xml' -exec grep -ohE '<[a-z-]+ name="[^"]*"' {} + |
        sed -E 's#<([a-z-]+) name="([^"]*)"#\1 \2#'
}
# The support library's files and plain values that androidx lacks (material-dialogs' support classes
# use some) join from a copy in target/support-res.
support=$target/support-res
rm -rf "$support"
if [ ${#support_dirs[@]} -gt 0 ]; then
    resource_names "${res_dirs[@]}" | sort -u > "$target/resource-names"
    find "${support_dirs[@]}" -mindepth 2 -maxdepth 2 -type f ! -path '*/values*' | awk -v out="$support" '
        NR == FNR { known[$0]; next }
        { n = split($0, part, "/"); type = part[n - 1]; name = part[n]; sub(/-.*/, "", type); sub(/\..*/, "", name)
          if (!((type " " name) in known)) system("mkdir -p " out "/" part[n - 1] " && cp -n " $0 " " out "/" part[n - 1]) }
    ' "$target/resource-names" -
    find "${support_dirs[@]}" -path '*/values*' -name '*.xml' -exec awk -v out="$support" '
        NR == FNR { known[$0]; next }
        FNR == 1 { n = split(FILENAME, part, "/"); dir = part[n - 1] }
        /^ *<(color|dimen|bool|integer|string) name="[^"]*">[^<]*<\// {
            match($0, /<[a-z]+ name="[^"]*"/); name = substr($0, RSTART + 1, RLENGTH - 2)
            sub(/ name="/, " ", name)
            if (!(name in known) && !((dir, name) in seen)) { seen[dir, name]; values[dir] = values[dir] $0 "\n" }
        }
        END { for (dir in values) { system("mkdir -p " out "/" dir)
              printf "<resources>\n%s</resources>\n", values[dir] > (out "/" dir "/values.xml") } }
    ' "$target/resource-names" {} +
    [ -d "$support" ] && res_dirs+=("$support")
fi
res_args=()
for dir in "${res_dirs[@]}"; do res_args+=(-S "$dir"); done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_args[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.velbevex.mydrive
PROPS
