#!/bin/sh
# Stand-in for the PGHA control program of the agent's installation: it appends the action it is
# asked for, with its arguments and options, to the log named by -l.
# Usage: pgha_control.sh -i path -l log -u user -p port -t trigger action [args...]
while getopts i:l:u:p:t: opt; do
  case $opt in
    i) path=$OPTARG ;;
    l) log=$OPTARG ;;
    u) user=$OPTARG ;;
    p) port=$OPTARG ;;
    t) trigger=$OPTARG ;;
    *) exit 2 ;;
  esac
done
shift $((OPTIND - 1))
[ $# -gt 0 ] || { echo "no action given" >&2; exit 2; }
action=$1
shift
echo "$(date '+%Y-%m-%d %H:%M:%S') action=$action args=[$*] path=$path user=$user port=$port trigger=$trigger" >> "$log"
