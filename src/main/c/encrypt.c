/*
 * The native library "encrypt" behind Encr: each UTF-16 unit of the text is combined (XOR) with
 * the unit of the key at the same position, the key repeating, and written as four hex digits.
 * Decryption reads the hex back and combines it with the same key.
 */
#include <jni.h>
#include <stdlib.h>

static const char DEFAULT_KEY[] = "NetCM-Config-Default-Key";

static jstring encrypt(JNIEnv *env, jstring plainStr, const jchar *key, jsize keyLen) {
  static const char digits[] = "0123456789abcdef";
  if (plainStr == NULL) {
    return NULL;
  }
  jsize len = (*env)->GetStringLength(env, plainStr);
  const jchar *plain = (*env)->GetStringChars(env, plainStr, NULL);
  char *out = malloc(4 * (size_t) len + 1);
  for (jsize i = 0; i < len; i++) {
    jchar c = plain[i] ^ (keyLen > 0 ? key[i % keyLen] : 0);
    for (int d = 0; d < 4; d++) {
      out[4 * i + d] = digits[(c >> (12 - 4 * d)) & 0xf];
    }
  }
  out[4 * (size_t) len] = '\0';
  (*env)->ReleaseStringChars(env, plainStr, plain);
  jstring result = (*env)->NewStringUTF(env, out);
  free(out);
  return result;
}

static jstring decrypt(JNIEnv *env, jstring cipherStr, const jchar *key, jsize keyLen) {
  if (cipherStr == NULL) {
    return NULL;
  }
  jsize len = (*env)->GetStringLength(env, cipherStr);
  const jchar *cipher = (*env)->GetStringChars(env, cipherStr, NULL);
  jchar *plain = malloc(sizeof(jchar) * (size_t) (len / 4 + 1));
  int valid = len % 4 == 0;
  for (jsize i = 0; valid && i < len / 4; i++) {
    jchar c = 0;
    for (int d = 0; d < 4; d++) {
      jchar h = cipher[4 * i + d];
      int v = h >= '0' && h <= '9' ? h - '0' : h >= 'a' && h <= 'f' ? h - 'a' + 10
          : h >= 'A' && h <= 'F' ? h - 'A' + 10 : -1;
      valid = valid && v >= 0;
      c = (jchar) ((c << 4) | (v & 0xf));
    }
    plain[i] = c ^ (keyLen > 0 ? key[i % keyLen] : 0);
  }
  (*env)->ReleaseStringChars(env, cipherStr, cipher);
  jstring result = NULL;
  if (valid) {
    result = (*env)->NewString(env, plain, len / 4);
  } else {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                     "not an encrypted text");
  }
  free(plain);
  return result;
}

/* Runs encrypt or decrypt with the key held in a Java string; a null key counts as empty. */
static jstring withKey(JNIEnv *env, jstring text, jstring keyStr,
                       jstring (*op)(JNIEnv *, jstring, const jchar *, jsize)) {
  if (keyStr == NULL) {
    return op(env, text, NULL, 0);
  }
  const jchar *key = (*env)->GetStringChars(env, keyStr, NULL);
  jstring result = op(env, text, key, (*env)->GetStringLength(env, keyStr));
  (*env)->ReleaseStringChars(env, keyStr, key);
  return result;
}

/* Runs encrypt or decrypt with the library's default key. */
static jstring withDefaultKey(JNIEnv *env, jstring text,
                              jstring (*op)(JNIEnv *, jstring, const jchar *, jsize)) {
  jchar key[sizeof DEFAULT_KEY];
  for (size_t i = 0; i < sizeof DEFAULT_KEY; i++) {
    key[i] = (jchar) DEFAULT_KEY[i];
  }
  return op(env, text, key, (jsize) (sizeof DEFAULT_KEY - 1));
}

JNIEXPORT jstring JNICALL Java_Encr_encrStrByKey(JNIEnv *env, jobject self, jstring plainStr, jstring key) {
  return withKey(env, plainStr, key, encrypt);
}

JNIEXPORT jstring JNICALL Java_Encr_decrStrByKey(JNIEnv *env, jobject self, jstring cipherStr, jstring key) {
  return withKey(env, cipherStr, key, decrypt);
}

JNIEXPORT jstring JNICALL Java_Encr_encrStr(JNIEnv *env, jobject self, jstring plainStr) {
  return withDefaultKey(env, plainStr, encrypt);
}

JNIEXPORT jstring JNICALL Java_Encr_decrStr(JNIEnv *env, jobject self, jstring cipherStr) {
  return withDefaultKey(env, cipherStr, decrypt);
}
