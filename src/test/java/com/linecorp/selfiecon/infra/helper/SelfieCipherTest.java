package com.linecorp.selfiecon.infra.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelfieCipherTest {

    @Test
    public void decryptGivesBackWhatEncryptHid() {
        String plain = "{\"mid\":\"u1234\",\"name\":\"Taro é\"}";

        String encrypted = SelfieCipher.encrypt(plain);

        assertNotEquals(plain, encrypted);
        // The DAOs look rows up by the encrypted value, so it must not change between calls.
        assertEquals(encrypted, SelfieCipher.encrypt(plain));
        assertEquals(plain, SelfieCipher.decrypt(encrypted));
    }
}
