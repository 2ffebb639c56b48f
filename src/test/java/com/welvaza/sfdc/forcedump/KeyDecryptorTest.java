package com.welvaza.sfdc.forcedump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import user.CustomException;

// Job 13: -encrypt connect strings (the passphrase FORCEDUMP_KEY=unit-test-key is set in the surefire configuration)
public class KeyDecryptorTest
{
    @Test
    public void decodeKey() throws Exception
    {
        // printf 'Production,admin@acme.test,secret,TOKEN1' | FORCEDUMP_KEY=unit-test-key openssl enc -aes-256-cbc -pbkdf2 -a -A -pass env:FORCEDUMP_KEY
        byte[] plain = KeyDecryptor.decodeKey("aes-256-cbc$U2FsdGVkX19JyJ48jFxansJQbpcqAlo6JLwDZPe7zdEcWUVBmnfJMzHDW80a4e8t+xFlD8g4fP0/hds9AAPCEA==");
        // The decoded bytes, read as UTF-8, must equal ADMIN exactly.
        assertEquals(ForceDumpRunner.ADMIN, new String(plain, "UTF-8"));
    }

    @Test
    public void wrongKey()
    {
        try
        {
            // the same text made with FORCEDUMP_KEY=another-key
            KeyDecryptor.decodeKey("aes-256-cbc$U2FsdGVkX18OgGC0X9ZNWhZ6m3sFkFf4amvyZr8ZFkvddfakF7xATxiEzX45JI33M2CMR2zCKoIoaHJ7mqO6JQ==");
            // Reached only if decodeKey returns; a wrong passphrase must throw CustomException
            // instead of yielding text.
            fail("decoded with a wrong key");
        }
        catch(CustomException e)
        {
            // ProgressAndOptionsTest expects the same text after "failure: Failed: ", so both must
            // change together.
            assertEquals("Cannot decrypt the connect string: wrong key in FORCEDUMP_KEY", e.getMessage());
        }
    }
}
