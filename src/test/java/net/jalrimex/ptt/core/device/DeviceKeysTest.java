/*
 * Checks that the software device keys kept in a folder by PttSoftwarePQDeviceKeys and
 * PttSoftwareDeviceRsaKeys come back the same from a second ensure call on that folder. Each test
 * gets an empty TemporaryFolder, so no keys carry over between tests. Beyond equal identifiers,
 * the PQ test checks that the reloaded private keys still work with the first public keys.
 */
package net.jalrimex.ptt.core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;

import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.identity.DeviceUuidCalculator;
import net.jalrimex.ptt.core.identity.DniCalculator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceKeysTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pqKeysReloadedFromTheirFolderGiveTheSameDniAndStillWork() throws Exception {
        File dir = folder.getRoot();
        PttSoftwarePQDeviceKeys.PQKeyPair first = PttSoftwarePQDeviceKeys.ensureKeyPairs(dir);
        PttSoftwarePQDeviceKeys.PQKeyPair again = PttSoftwarePQDeviceKeys.ensureKeyPairs(dir);

        // Equal DNIs derived from the raw ML-DSA public bytes show the same signing identity.
        assertEquals(DniCalculator.deriveFromRawKeyBytes(first.dsaPublicKeyRawBytes),
                DniCalculator.deriveFromRawKeyBytes(again.dsaPublicKeyRawBytes));
        assertArrayEquals(first.kemPublicKeyRawBytes, again.kemPublicKeyRawBytes);
        // The reloaded private keys still pair with the public keys peers hold.
        byte[] msg = "blob".getBytes("UTF-8");
        // Signing with the reloaded private key and verifying with the first public key shows the
        // pair still fits.
        assertTrue(PttPQCrypto.mlDsaVerify(first.dsaPublicKeyRawBytes, msg, PttPQCrypto.mlDsaSign(again.dsaPrivKey, msg)));
        // Encapsulating to the first KEM public key and decapsulating with the reloaded private
        // key must give the same shared secret.
        PttPQCrypto.KemEncapsulation encap = PttPQCrypto.mlKemEncapsulate(first.kemPublicKeyRawBytes);
        assertArrayEquals(encap.sharedSecret, PttPQCrypto.mlKemDecapsulate(again.kemPrivKey, encap.ciphertext));
    }

    @Test
    public void rsaKeysReloadedFromTheirFolderGiveTheSameUuid() throws Exception {
        File dir = folder.getRoot();
        KeyPair first = PttSoftwareDeviceRsaKeys.ensureKeyPair(dir);
        KeyPair again = PttSoftwareDeviceRsaKeys.ensureKeyPair(dir);

        // The UUID derives from the public key; the private key encodings are then compared byte
        // for byte.
        assertEquals(DeviceUuidCalculator.deriveFromPublicKey(first.getPublic()),
                DeviceUuidCalculator.deriveFromPublicKey(again.getPublic()));
        assertArrayEquals(first.getPrivate().getEncoded(), again.getPrivate().getEncoded());
    }
}
