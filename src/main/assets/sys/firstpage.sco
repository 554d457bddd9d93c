***lits 0
***exts 0
***vrbs 5
 sysFictive0 script dialog mime !!!sysLastPage
***stmt _0000(^0001,^0002,^0003) 0 -1 2 4
, ^0001 ^0002 ^0003
_0000 {0
***stmt ^0004=^0001 1 -1 -1 4
= ^0004 ^0001
***stmt _0008 0 0 -1 1003
:
