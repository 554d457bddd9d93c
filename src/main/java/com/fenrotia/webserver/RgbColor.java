package com.fenrotia.webserver;

/**
 * RGB color split into its red, green and blue bytes.
 */

//--------------------------
public final class RgbColor
{
   public int rgb = 0;
   public int red = 0;
   public int green = 0;
   public int blue = 0;   

   RgbColor(final int color)
   {
      rgb = color;
      // For example 0x123456 gives red 0x12, green 0x34, blue 0x56; higher bits are dropped.
      red = (rgb >> 16) & 0xff;
      green = (rgb >> 8) & 0xff;
      blue = (rgb >> 0) & 0xff;
   }
}
