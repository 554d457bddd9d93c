***lits 2
<p><a href='@devices/devlist.scr?@devices/devlist.dlg?list?text/html'>Devices</a></p>
<p><a href='@sys/chpass.scr?@sys/chpass.dlg?password?text/html'>Change Password</a></p>
***exts 0
***vrbs 5
 sysFictive0 script dialog mime !!!sysLastPage
***stmt _0000(^0001,^0002,^0003) 0 -1 4 5
, ^0001 ^0002 ^0003
_0000 {0
***stmt ^0004=^0001 1 -1 -1 5
= ^0004 ^0001
***stmt _0017(~0) 1 -1 -1 6
_0017 ~0
***stmt _0017(~1) 1 -1 -1 7
_0017 ~1
***stmt _0008 0 0 -1 1005
:
