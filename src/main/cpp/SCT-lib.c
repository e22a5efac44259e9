/*
 * SCT-lib: the native half of SCTPaymentActivity. crypt() encrypts (mode 0) or decrypts (any
 * other mode) with AES-256 in ECB mode and PKCS#7 padding, through OpenSSL's EVP API. The key is
 * the first 32 bytes of the given key; a shorter one is filled with zero bytes.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

#define ENCRYPT 0
#define KEY_LENGTH 32

JNIEXPORT jbyteArray JNICALL
Java_brivevia_net_sctlib_SCTPaymentActivity_crypt(JNIEnv *env, jclass clazz, jbyteArray data,
                                                  jbyteArray key, jlong time, jint mode) {
    unsigned char keyBytes[KEY_LENGTH] = {0};
    jsize keyLength = (*env)->GetArrayLength(env, key);
    (*env)->GetByteArrayRegion(env, key, 0, keyLength < KEY_LENGTH ? keyLength : KEY_LENGTH,
                               (jbyte *) keyBytes);

    jsize inLength = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *out = OPENSSL_malloc(inLength + EVP_MAX_BLOCK_LENGTH);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int written = 0, last = 0;
    int ok = out != NULL && ctx != NULL
             && EVP_CipherInit_ex(ctx, EVP_aes_256_ecb(), NULL, keyBytes, NULL, mode == ENCRYPT)
             && EVP_CipherUpdate(ctx, out, &written, (unsigned char *) in, inLength)
             && EVP_CipherFinal_ex(ctx, out + written, &last);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);

    jbyteArray result = NULL;
    if (ok) {
        result = (*env)->NewByteArray(env, written + last);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, written + last, (jbyte *) out);
        }
    }
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_free(out);
    return result;
}
