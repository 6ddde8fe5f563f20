package com.fx.fish.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The transport encryption of every request's data parameter and every response body:
 * AES/CBC/PKCS5Padding over the UTF-8 text, carried as Base64 without line breaks.
 */
object AESUtils {
    private const val KEY = "fxfish2018AppKey"
    private const val IV = "fxfish2018InitIV"

    /**
     * A Cipher holds state, so each call builds its own and calls on several threads don't mix.
     */
    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(IV.toByteArray()))
    }

    /**
     * JvmStatic lets Java callers write AESUtils.Encrypt(...).
     */
    @JvmStatic
    fun Encrypt(text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /**
     * Trims before decoding; DEFAULT decoding also takes line breaks. Text that is not Base64 or
     * does not decrypt with this key throws.
     */
    @JvmStatic
    fun Decrypt(text: String): String =
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), Charsets.UTF_8)
}
