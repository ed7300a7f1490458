#!/bin/sh
# Installs from Debian what the Maven build needs: aapt 1 + the API 29 framework-res.apk it links
# against, and the DejaVu fonts (res/font/manrope.ttf is a copy of DejaVu Sans). Safe to run twice.
set -e
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
   || [ ! -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends aapt android-framework-res fonts-dejavu-core >/dev/null
fi
aapt version
