package com.caltevik.mobile;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CTR posicionado en cualquier byte del archivo. */
final class CtrCrypto {
    private CtrCrypto() {}

    /** Cifrador listo para el byte offset: contador = iv + offset/16, luego salta offset%16 bytes. */
    static Cipher cipherAt(byte[] key, byte[] iv, long offset) throws Exception {
        BigInteger counter = new BigInteger(1, iv).add(BigInteger.valueOf(offset / 16))
                .mod(BigInteger.ONE.shiftLeft(128));
        byte[] raw = counter.toByteArray();
        byte[] block = new byte[16];
        int n = Math.min(16, raw.length);
        System.arraycopy(raw, raw.length - n, block, 16 - n, n);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(block));
        int skip = (int) (offset % 16);
        if (skip > 0) cipher.update(new byte[skip]);
        return cipher;
    }
}
