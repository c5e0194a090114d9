// custom class for password encryption
public class Encr {
  static {
    System.loadLibrary("encrypt");
  }
  /** Encrypt plain text with a key. */
  public native String encrStrByKey(String plainStr , String key);

  /** Decrypt encrypted text with a key. */
  public native String decrStrByKey(String cipherStr , String key);

  /** Encrypt plain text with the default key. */
  public native String encrStr(String plainStr);

  /** Decrypt encrypted text with the default key. */
  public native String decrStr(String cipherStr);
  
  public static void main(String args[]) {
    new Encr();
  }
}
