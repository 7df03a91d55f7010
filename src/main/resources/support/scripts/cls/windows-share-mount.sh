#!/bin/bash
# Mounts a Windows (SMB) share on a folder of this machine as a library's storage backing.
# Usage: windows-share-mount.sh <mount root>/ <mount folder name> //<server>/<share>[/<path>]
# Prints the mount folder (root + name) on success; on failure prints
# "windows-share-mount-error:<reason>" and exits non-zero.
root=$1 name=$2 share=$3
dir="$root$name"
fail() { echo "windows-share-mount-error:$1"; exit 1; }
[ -n "$root" ] && [ -n "$name" ] && [ -n "$share" ] || fail "usage: $0 <root>/ <name> //<server>/<share>"
mkdir -p "$dir" || fail "cannot create mount folder $dir"
if ! mountpoint -q "$dir"; then
   if ! out=$(mount -t cifs "$share" "$dir" -o guest 2>&1 </dev/null); then
      rmdir "$dir" 2>/dev/null
      fail "cannot mount $share on $dir: $(echo $out)"
   fi
fi
echo "$dir"
