#!/bin/sh
# Stand-in for the EMI framework's job script (bin/job.sh of its installation).
# Usage: job.sh [metrics file] [input file...]
# Counts the lines of each input file, one error for each that cannot be read, and records the
# run in the metrics file (standard output when none is named).
metrics=${1:-/dev/stdout}
[ $# -gt 0 ] && shift
echo "lastStartTime=$(date +%s%3N)" > "$metrics"
errors=0
lines=0
for f in "$@"; do
  if [ -r "$f" ]; then lines=$((lines + $(wc -l < "$f"))); else errors=$((errors + 1)); fi
done
# the job's run time, long enough for it to be seen running
sleep 2
{
  echo "lastEndTime=$(date +%s%3N)"
  echo "returnCode=$([ $errors -eq 0 ] && echo 0 || echo 1)"
  echo "errorCount=$errors"
  echo "lineCount=$lines"
} >> "$metrics"
