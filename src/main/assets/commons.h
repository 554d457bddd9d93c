// Read by the compiler before every script: the event types of when blocks.
#define DCLICK 2
#define RCLICK 4
#define TBLED 7
#define MENU 8
#define TIMER 10
#define CLOSE 11
#define CLICK 1
