package app.resources;

// Field names follow the hexadecimal resource id they hold.
public abstract class StringIds {
   /**
    * Each value equals the hex in its field name, for example 0x7F0F0002 is 2131689474.
    */
   public static int string7F0F0002 = 2131689474;
   public static int string7F0F0003 = 2131689475;
}
