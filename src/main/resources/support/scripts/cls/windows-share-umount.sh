#!/bin/bash
# Unmounts a share mount folder made by windows-share-mount.sh and removes the folder.
# Usage: windows-share-umount.sh <mount folder>
# Exits 16 when the mount is busy; on other failures prints "windows-share-umount-error:<reason>".
dir=$1
if mountpoint -q "$dir"; then
   if ! out=$(umount "$dir" 2>&1); then
      case "$out" in *busy*) echo "$out"; exit 16;; esac
      echo "windows-share-umount-error:cannot unmount $dir: $(echo $out)"; exit 1
   fi
fi
rmdir "$dir" 2>/dev/null || [ ! -e "$dir" ] || { echo "windows-share-umount-error:cannot remove $dir"; exit 1; }
exit 0
