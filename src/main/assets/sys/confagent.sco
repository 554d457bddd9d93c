***lits 0
***exts 0
***vrbs 3
 sysFictive0 CLICK !!!sysAgentStopped
***stmt _0000() 0 -1 -1 7
,
_0000 {0
***stmt _0001(1,334) 0 -1 3 7
, 1 334
_0001 {0
***stmt ^0002=^0002+1 1 -1 -1 7
+ ^0002 1
= ^0002 {0
***stmt _0008 0 1 -1 1004
:
