/*
 * Checks that text encrypted with Encr's default key, and text encrypted with a given key, each
 * come back from the matching decryption. It also checks that the two keys give different
 * ciphertext and that a wrong key does not restore the plain text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EncrTest {

  @Test
  void roundTripsWithTheDefaultKeyAndWithAGivenKey() {
    Encr encr = new Encr();
    String byDefault = encr.encrStr("s3cret pw");
    String byKey = encr.encrStrByKey("s3cret pw", "other key");
    assertEquals("s3cret pw", encr.decrStr(byDefault));
    assertEquals("s3cret pw", encr.decrStrByKey(byKey, "other key"));
    assertNotEquals(byDefault, byKey);
    assertNotEquals("s3cret pw", encr.decrStrByKey(byKey, "wrong key"));
  }
}
