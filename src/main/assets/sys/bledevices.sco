***lits 0
***exts 0
***vrbs 4
 sysFictive0 CLICK agent !!!sysLastBleAgent
***stmt _0000() 0 -1 -1 7
,
_0000 {0
***stmt _0001(1,999,^0002) 0 -1 3 7
, 1 999 ^0002
_0001 {0
***stmt ^0003=^0002 1 -1 -1 7
= ^0003 ^0002
***stmt _0008 0 1 -1 1004
:
