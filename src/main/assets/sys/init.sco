***lits 2
FenroTia
1.0
***exts 0
***vrbs 3
 sysFictive0 !!!sysAppName !!!sysVersionString
***stmt _0000() 0 -1 3 4
,
_0000 {0
***stmt ^0001=~0 1 -1 -1 4
= ^0001 ~0
***stmt ^0002=~1 1 -1 -1 5
= ^0002 ~1
***stmt _0008 0 0 -1 1004
:
