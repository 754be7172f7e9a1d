#!/bin/sh
# Stand-in for a PGHA metric script of the agent's installation: prints the number of lines of
# the file named by its argument, and exits 1 when it cannot be read.
[ -r "$1" ] || exit 1
wc -l < "$1"
