#!/bin/bash
# Unmounts an NFS mount folder made by nfs-mount.sh and removes the folder.
# Usage: nfs-umount.sh <mount folder>
# Exits 16 when the mount is busy; on other failures prints "nfs-umount-error:<reason>".
dir=$1
if mountpoint -q "$dir"; then
   if ! out=$(umount "$dir" 2>&1); then
      case "$out" in *busy*) echo "$out"; exit 16;; esac
      echo "nfs-umount-error:cannot unmount $dir: $(echo $out)"; exit 1
   fi
fi
rmdir "$dir" 2>/dev/null || [ ! -e "$dir" ] || { echo "nfs-umount-error:cannot remove $dir"; exit 1; }
exit 0
