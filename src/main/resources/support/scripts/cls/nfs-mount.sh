#!/bin/bash
# Mounts an NFS export on a folder of this machine as a library's storage backing.
# Usage: nfs-mount.sh <mount root>/ <mount folder name> <server>:<export path> [nfs|nfs4]
# Prints the mount folder (root + name) on success; on failure prints
# "nfs-mount-error:<reason>" and exits non-zero.
root=$1 name=$2 share=$3 type=${4:-nfs}
dir="$root$name"
fail() { echo "nfs-mount-error:$1"; exit 1; }
[ -n "$root" ] && [ -n "$name" ] && [ -n "$share" ] || fail "usage: $0 <root>/ <name> <server>:<path> [nfs|nfs4]"
mkdir -p "$dir" || fail "cannot create mount folder $dir"
if ! mountpoint -q "$dir"; then
   if ! out=$(mount -t "$type" "$share" "$dir" 2>&1); then
      rmdir "$dir" 2>/dev/null
      fail "cannot mount $share on $dir: $(echo $out)"
   fi
fi
echo "$dir"
