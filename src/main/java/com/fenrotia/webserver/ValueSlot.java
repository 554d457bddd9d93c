package com.fenrotia.webserver;

//instances are counted in the memory statistics
public final class ValueSlot
{
   /**
    * Both indexes are -1 until the slot is placed in a pool or a list.
    */
   int poolIndex=-1;
   int listIndex=-1;
   int flags=0;
   String label=null;
   Variant value;
   ValueSlot()
   {
      MemoryStats.recordCreate(this);
      value=new Variant();
   }
   ValueSlot(Variant _value)
   {
      MemoryStats.recordCreate(this);
      value=_value;
   }
   final void assign(Variant newval)
   {
      //always a fresh copy, never shared with the source
      value=new Variant();
      value.copyFrom(newval);
   }
   @Override
   protected final void finalize() throws Throwable
   {
      MemoryStats.recordDestroy(this);
      super.finalize();
   }
}
