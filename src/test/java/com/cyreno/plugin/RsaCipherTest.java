/*
 * Checks RsaCipher both ways: a string with a non-ASCII character survives encrypt then decrypt,
 * while bytes encrypted under the same public key by plain RSA are refused with null.
 */
package com.cyreno.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaCipherTest {
    @Test
    public void decryptsOnlyWhatEncryptWrote() throws Exception {
        RsaCipher cipher = RsaCipher.getInstance();
        assertEquals("p-42 ü", cipher.decrypt(cipher.encrypt("p-42 ü")));

        // the same key pair, but without the prefix encrypt() adds
        Field key = RsaCipher.class.getDeclaredField("publicKey");
        key.setAccessible(true);
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, (PublicKey) key.get(null));
        byte[] bare = rsa.doFinal("p-42".getBytes(StandardCharsets.UTF_8));
        assertNull(cipher.decrypt(Base64.encodeToString(bare, 0)));
    }
}
