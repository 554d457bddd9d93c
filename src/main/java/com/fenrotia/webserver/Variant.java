/*
 * Holds one value whose short type code decides which store is live: stringBuf for text and packed
 * address bytes, longBuf for one long, doubleBuf for one double, longArray for dotted number lists
 * (code 6), pair for ranges (code 1000) and children for nested values. length counts the
 * characters or elements in use. parse turns text into the stored form for a given code, and
 * toText writes it back as text. Most setters keep the current code when it already belongs to the
 * right family, and otherwise switch to a default code.
 */
package com.fenrotia.webserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Vector;

public final class Variant
{
   private short type=0;
   private short length=0;
   private long longBuf[]=new long[1];
   private StringBuffer stringBuf=new StringBuffer("");
   private double doubleBuf[]=new double[1];
   private long[] longArray=null;
   /**
    * Holds child values; copyFrom copies each child into a new Variant.
    */
   public Vector children=null;//child values, copied one by one
   public IntRange pair=null;//allocated on demand
   static char typeSuffixes[]=
   {
      '\0',
      's',
      'd',
      'u',
      'x'
   };
   Variant(){};
   Variant(double value){ setDouble(value); };
   Variant(long value){ setLong(value); };
   Variant(Variant orig){ copyFrom(orig); };
   Variant(IntRange range){ setPair(range); };
   Variant(String orig){ setStringAs(orig,(short)4); };
   //M************************************************************************
   //maps a type index to its type code
   static short typeFromIndex(int index)
   {
      short type=0;
      switch(index)
      {
         case 1: type=1; break;
         case 2: type=6; break;
         case 3: type=2; break;
         case 4: type=4; break;
         case 5: type=5; break;
         case 6: type=7; break;
         case 7: type=64; break;
         case 8: type=65; break;
         case 9: type=66; break;
         case 10: type=67; break;
         case 11: type=68; break;
         case 12: type=3; break;
         case 13: type=70; break;
         case 14: type=72; break;
         case 15: type=73; break;
         case 16: type=74; break;
         case 17: type=75; break;
         case 18: type=101; break;
         default:
            break;
      }
      return type;
   }
   private void setPair(IntRange p)
   {
      if(pair==null) pair=new IntRange();
      pair.min=p.min; pair.max=p.max;
      type=1000;
   }
   //P***************
   private boolean parseAs(String buf,int type,int actualType[])
   {
      Vector numbers=new Vector();
      StringBuffer ipbuf=new StringBuffer(6);
      if(actualType!=null) actualType[0]=0;//un-specified type cue
      // The type is stored before parsing, so a failed parse still leaves the new code in place.
      this.type=(short)type;
      try {
         switch(type)
         {
            case 1:
            case 64:
               //packed address
               if(actualType!=null) actualType[0]=4;
               length=(short)NetTextUtil.parseAddress(stringBuf,buf);
               if(length==0) return false;
               return true;
            case 2: {
               if(actualType!=null) actualType[0]=1;
               // Printf.scan returns BigInteger values, and longValue keeps only the low 64 bits
               // of a larger number.
               if(Printf.scan(buf,"%ld",numbers)<=0) return false;
               BigInteger bi=(BigInteger)numbers.elementAt(0);
               longBuf[0]=bi.longValue();
               return true;
            }
            case 4:
               if(actualType!=null) actualType[0]=2;
               stringBuf.setLength(0);
               stringBuf.append(buf);
               length=(short)stringBuf.length();
               return true;
            case 5:
            case 68:
               //dotted numbers, kept as plain text when they do not parse
               if(actualType!=null) actualType[0]=type==5?2:8;
               ipbuf.setLength(0);
               ipbuf.append("%d.");
               length=(short)NetTextUtil.parseFieldsInto(stringBuf,buf,ipbuf.toString(),0);
               if(length==-1)
               {
                  stringBuf.setLength(0);
                  stringBuf.append(buf);
                  length=(short)stringBuf.length();
               }
               return true;
            case 6:
               if(actualType!=null) actualType[0]=3;
               if(longArray==null) longArray=new long[100];
               length=(short)NetTextUtil.parseDottedLongs(longArray,buf);
               if(length==-1) return false;
               return true;
            case 7:
               if(actualType!=null) actualType[0]=10;
               length=(short)NetTextUtil.parseFieldsInto(stringBuf,buf,"%02X:",1);
               if(length==-1) return false;
               return true;
            case 65:
            case 66:
            case 67: {
               // The type cue is the code minus 60, so codes 65, 66 and 67 give 5, 6 and 7.
               if(actualType!=null) actualType[0]=type-60;
               if(Printf.scan(buf,"%lu",numbers)<=0) return false;
               BigInteger bi=(BigInteger)numbers.elementAt(0);
               longBuf[0]=bi.longValue();
               return true;
            }
            case 70:
            case 75: {
               if(actualType!=null) actualType[0]=type==70?11:15;
               if(Printf.scan(buf,"%lu",numbers)<=0) return false;
               BigInteger bi=(BigInteger)numbers.elementAt(0);
               longBuf[0]=bi.longValue();
               return true;
            }
            case 72:
            case 73: {
               if(actualType!=null) actualType[0]=type==72?12:13;
               if(Printf.scan(buf,"%lf",numbers)<=0) return false;
               BigDecimal bd=(BigDecimal)numbers.elementAt(0);
               doubleBuf[0]=bd.doubleValue();
               return true;
            }
            case 74: {
               if(actualType!=null) actualType[0]=14;
               if(Printf.scan(buf,"%ld",numbers)<=0) return false;
               BigInteger bi=(BigInteger)numbers.elementAt(0);
               longBuf[0]=bi.longValue();
               return true;
            }
            default:
               // Unlisted codes store nothing but still report success.
               return true;
         }
      } catch(IOException ex) { return false; }
   }
   //M***************
   //big-endian, one char per byte; a negative value negates the last byte
   static String encodeLong(long value)
   {
      boolean neg=false;
      if(value<0)
      {
         neg=true;
         value=-value;
      }
      StringBuffer obuffer=new StringBuffer("");
      try {
         long msB=value/0x100000000000000L;
         obuffer.append((char)msB);
         long msB1=value-((msB*0x100000000000000L));
         long m=msB1/0x1000000000000L;
         obuffer.append((char)m);
         long msB2=msB1-(m*0x1000000000000L);
         m=msB2/0x10000000000L;
         obuffer.append((char)m);
         long msB3=msB2-(m*0x10000000000L);
         m=msB3/0x100000000L;
         obuffer.append((char)m);
         long msB4=msB3-(m*0x100000000L);
         m=msB4/0x1000000;
         obuffer.append((char)m);
         long _msB5=msB4-(m*0x1000000);
         m=_msB5/0x10000;
         obuffer.append((char)m);
         long _msB6=_msB5-(m*0x10000);
         m=_msB6/0x100;
         obuffer.append((char)m);
         long _msB7=_msB6-(m*0x100);
         if(neg) obuffer.append((char)-_msB7);
         else obuffer.append((char)_msB7);
      } catch(Exception ex) { }
      return obuffer.toString();
   }
   //M************************************************************************
   final short getType(){ return type; };
   final void setDouble(double value)
   {
      // Types 72 and 73 are kept; any other type becomes 73.
      if(!isDoubleType()) type=73;
      doubleBuf[0]=value;
   }
   final void setCharAt(int indx,char ch)
   {
      // Growing the buffer pads it with NUL chars, which getString later cuts off. A negative
      // index is only reported when debugging is on and is then ignored.
      if(indx>=stringBuf.length()) { stringBuf.setLength(indx+1); length=(short)(indx+1); }
      else if(indx<0)
      {
         String str="setStringChar index="+indx+"<0?";
         if(ServerConfig.debugEnabled) System.out.println(str);
         return;
      }
      stringBuf.setCharAt(indx,ch);
   }
   final void setLongAt(int indx,long value)
   {
      if(!isLongArrayType()) type=6;
      // Writing past the end copies into a larger array: setLongAt(4,v) on a two-element array
      // leaves five elements and length 5.
      if(longArray==null) longArray=new long[indx+1];
      if(indx>=longArray.length)
      {
         long tmp[]=longArray;
         longArray=new long[indx+1];
         for(int i=0;i<tmp.length;i++) longArray[i]=tmp[i];
      }
      longArray[indx]=value;
      if(indx>=length) length=(short)(indx+1);
   }
   final void setLong(long value)
   {
      // An existing long type such as 65 is kept; anything else becomes 2.
      if(!isLongType()) type=2;
      longBuf[0]=value;
   }
   final void setLongAs(long value,short formatType)
   {
      type=formatType;
      longBuf[0]=value;
   }
   final void copyFrom(Variant sorc)
   {
      // The type and length are copied first, and each case then restores the stored value into
      // this object's own buffers.
      type=sorc.type;
      length=sorc.length;
      switch(type)
      {
         case 72:
         case 73:
            setDouble(sorc.doubleBuf[0]); break;
         case 1:
         case 3:
         case 4:
         case 5:
         case 7:
         case 64:
         case 68:
            setStringAs(sorc.stringBuf.toString(),type); break;
         case 2:
         case 65:
         case 66:
         case 67:
         case 70:
         case 74:
         case 75:
            setLongAs(sorc.longBuf[0],type); break;
         case 6:
            setLongs(sorc.getLongArray()); length=sorc.length; break;
         case 1000:
            setPair(sorc.pair); break;
         default:
            // Types with none of the above stores copy only their children, deep-copied with null
            // entries kept as null, and length becomes the child count.
            if(sorc.children!=null)
            {
               children=new Vector(sorc.children.size(),10);
               for(int i=0;i<sorc.children.size();i++)
               {
                  Variant sibl=(Variant)sorc.children.elementAt(i);
                  if(sibl==null) children.add(null);
                  else children.add(new Variant(sibl));
               }
               length=(short)sorc.children.size();
            }
            break;
      }
   }
   final void setString(String value)
   {
      if(!isStringType()) type=4;
      stringBuf.setLength(0);
      stringBuf.append(value);
      length=(short)stringBuf.length();
   }
   final void setStringAs(String value,short formatType)
   {
      type=formatType;
      stringBuf.setLength(0);
      stringBuf.append(value);
      length=(short)stringBuf.length();
   }
   final void toText(StringBuffer obuf)
   {
      // obuf is always cleared first, so it holds only this value's text; unlisted types leave it
      // empty.
      obuf.setLength(0);
      switch(type)
      {
         case 4:
            obuf.append(stringBuf);
            length=(short)obuf.length();
            break;
         case 5:
         case 68:
            NetTextUtil.parseFieldsOut(stringBuf.toString(),obuf,"%d.",0);
            break;
         case 7:
            NetTextUtil.parseFieldsOut(stringBuf.toString(),obuf,"%02X:",1);
            break;
         case 2:
         case 65:
         case 66:
         case 67:
         case 70:
         case 74:
         case 75:
            obuf.append(longBuf[0]);
            break;
         case 6:
            if(longArray!=null)
            {
               long vals[]=longArray;
               int iLen=length,iMaxLen=longArray.length;
               obuf.setLength(0);
               // Prints at most min(length, array length) elements joined by dots, e.g. {1,3,6}
               // with length 3 gives "1.3.6".
               if(iLen>iMaxLen) iLen=iMaxLen; if(iLen>vals.length) iLen=vals.length;
               for(int i=0;i<iLen;i++)
               {
                  String sLong=""+vals[i];
                  if(i!=iLen-1) sLong+='.';
                  obuf.append(sLong);
               }
            } else NetTextUtil.parseFieldsOut(stringBuf.toString(),obuf,"%d.",1);
            break;
         case 1:
         case 64:
            if(stringBuf.length()>=4)
            {
               String chars=stringBuf.substring(0,stringBuf.length());
               int sz=stringBuf.length();
               char charArr[]=new char[sz];
               chars.getChars(0,sz,charArr,0);
               obuf.setLength(0);
               // Four chars are printed as their numeric values in dotted form.
               if(sz==4) obuf.append(
                  (short)charArr[0]+"."+
                  (short)charArr[1]+"."+
                  (short)charArr[2]+"."+
                  (short)charArr[3]
               );
               else //ipv6 or other lengths
               {
                  byte bytes[]=new byte[sz];
                  for(int b=0;b<sz;b++) bytes[b]=(byte)charArr[b];
                  InetAddress address=null;
                  try { address=InetAddress.getByAddress(bytes); } catch(Exception ex) { }
                  if(address!=null) obuf.append(address.getHostAddress());
               }
            } else { obuf.setLength(7); obuf.replace(0,7,"0.0.0.0"); }
            break;
         case 72:
         case 73:
            obuf.append(doubleBuf[0]);
            break;
         default: break;
      }
   }
   /**
    * The caller's buffer is used directly, not copied, and length is not changed.
    */
   final void setStringBuffer(StringBuffer buf,short formatType){ stringBuf=buf; type=formatType; };
   final void setType(short value){ type=value; };
   final void setBytes(byte[] value,short formatType)
   {
      int sz=value.length;
      type=formatType; stringBuf.setLength(0); length=(short)sz;
      try {
         for(int i=0;i<length;i++)
         {
            int bi=value[i+0];
            // Signed bytes are mapped to 0–255, so -1 is stored as char 255; getBytes casts back
            // to the same bytes.
            if(bi<0) bi=256+bi;
            stringBuf.append((char)bi);
         }
      } catch(Exception ex) { };
   }
   final void setLongs(long[] vals)
   {
      // The existing array is reused when it is large enough; length limits later reads to the new
      // values.
      if(longArray==null||vals.length>longArray.length) longArray=new long[vals.length];
      for(int i=0;i<vals.length;i++) longArray[i]=vals[i];
      type=6;
      length=(short)vals.length;
   }
   final boolean parse(String buf,int type)
   {
      return parseAs(buf,type,null);
   }
   final short getLength(){ return length; };
   final void setLength(int value)
   {
      // String types truncate the buffer or pad it with NULs, and long arrays are copied into an
      // array of the new size. For other types only the recorded length changes.
      if(isStringType()) stringBuf.setLength(value);
      else if(isLongArrayType())
      {
         long tmp[]=new long[value];
         for(int i=0;i<longArray.length&&i<value;i++) tmp[i]=longArray[i];
         longArray=tmp;
      }
      length=(short)value;
   }
   /**
    * Reading past the end returns char 0 instead of throwing.
    */
   final char charAt(int indx) { return indx>=stringBuf.length()?0:stringBuf.charAt(indx); };
   /**
    * Returns the internal one-element array, so writes to it change this value.
    */
   final long[] getLongs(){ return longBuf; };
   public final long getLong(){ return longBuf[0]; };
   final String getString()
   {
      //text up to the first NUL
      String str=stringBuf.toString();
      // Text after the first NUL, such as padding from setCharAt, is not returned.
      int pos=str.indexOf(0);
      if(pos!=-1) return stringBuf.substring(0,pos);
      return str;
   }
   final StringBuffer getStringBuffer(){ return stringBuf; };
   final double[] getDoubles(){ return doubleBuf; };
   final double getDouble(){ return doubleBuf[0]; };
   final char[] getChars()
   {
      // Copies the first length chars, so length must not exceed the buffer size.
      char chars[]=new char[length];
      stringBuf.getChars(0,length,chars,0);
      return chars;
   }
   final byte[] getBytes()
   {
      byte chars[]=new byte[length];
      for(int i=0;i<length;i++) chars[i]=(byte)stringBuf.charAt(i);
      return chars;
   }
   final long[] getLongArray()
   {
      // Allocated lazily, so callers always get a non-null array.
      if(longArray==null) longArray=new long[1];
      return longArray;
   }
   final boolean isLongType()
   {
     return(type==2||
             type==65||
             type==66||
             type==67||
             type==70||
             type==74||
             type==75
   );
   }
   final boolean isStringType()
   {
     return(type==4||
             type==5||
             type==1||
             type==7||
             type==64||
             type==64||
             type==68||
             type==3
   );
   }
   final boolean isDoubleType(){ return(type==73||type==72); };
   final boolean isNumeric(){ return isLongType()||isDoubleType(); };
   /**
    * A long value is widened to double.
    */
   final double numericValue(){ return isDoubleType()?doubleBuf[0]:longBuf[0]; };
   final boolean isLongArrayType(){ return(type==6); };
}
