global !!!sysAppName 1
0 FenroTia
