#!/bin/sh
# Runs @TYPE@ job '@JOBID@' @MODE@; written by -conv from conf/templates/_script.sh
exec "@APP_HOME@/bin/connector.sh" @TYPE@ @JOBID@ @MODE@ "$@"
