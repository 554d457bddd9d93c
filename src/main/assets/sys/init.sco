***lits 4
FenroTia
1.0
@data/devices.xml
@data/maps.xml
***exts 0
***vrbs 3
 sysFictive0 !!!sysAppName !!!sysVersionString
***stmt _0000() 0 -1 5 4
,
_0000 {0
***stmt ^0001=~0 1 -1 -1 4
= ^0001 ~0
***stmt ^0002=~1 1 -1 -1 5
= ^0002 ~1
***stmt _0162(~2) 1 -1 -1 6
_0162 ~2
***stmt _0164(~3) 1 -1 -1 7
_0164 ~3
***stmt _0008 0 0 -1 1006
:
