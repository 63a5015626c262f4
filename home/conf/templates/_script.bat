@echo off
rem Runs @TYPE@ job @JOBID@ @MODE@; written by -conv from conf/templates/_script.bat
java --add-exports java.base/sun.nio.fs=ALL-UNNAMED -cp "@APP_HOME@\lib\*" com.alsarel.connector.Main @TYPE@ @JOBID@ @MODE@ %*
