#!/bin/bash
# Fetches the test portrait that the PD tests draw their photos from: skimage's astronaut.png
# (public domain), taken from Debian's python3-skimage package without installing it. It lands in
# target/test-photo/astronaut.png, and nothing of it is committed.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/test-photo
[ -f "$out/astronaut.png" ] && exit 0
tmp=$(mktemp -d); chmod 755 "$tmp"
(cd "$tmp" && apt-get download python3-skimage >/dev/null && dpkg -x python3-skimage_*.deb unpacked)
mkdir -p "$out"
cp "$(find "$tmp/unpacked" -path '*skimage/data/astronaut.png' | head -1)" "$out/astronaut.png"
rm -rf "$tmp"
