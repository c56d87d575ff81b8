/*
 * Checks GroupKeyEntry's wire JSON: a round trip through JSON text keeps the 32-byte key, its id,
 * label, creation time and validity, and an entry whose keyId was not computed from its key is
 * refused with IllegalArgumentException.
 */
package net.jalrimex.ptt.core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class GroupKeyEntryTest {

    @Test
    public void wireJsonRoundTripKeepsTheKeyAndExpiryFollowsValidUntil() throws Exception {
        GroupKeyEntry entry = GroupKeyEntry.createNew("Ops", 0L);
        assertFalse("0 means no expiry", entry.isExpired(Long.MAX_VALUE));
        entry.setValidUntilMs(5_000L);

        // Going through the JSON string tests the text form, not just the same JSONObject.
        GroupKeyEntry copy = GroupKeyEntry.fromJsonForWire(new JSONObject(entry.toJsonForWire().toString()));

        assertEquals(32, copy.getKeyBytes().length);
        assertArrayEquals(entry.getKeyBytes(), copy.getKeyBytes());
        // The id must both be recomputable from the key bytes and equal the sender's.
        assertEquals(GroupKeyEntry.computeKeyId(copy.getKeyBytes()), copy.getKeyId());
        assertEquals(entry.getKeyId(), copy.getKeyId());
        assertEquals("Ops", copy.getLabel());
        assertEquals(entry.getCreatedAtMs(), copy.getCreatedAtMs());
        assertEquals(5_000L, copy.getValidUntilMs());
        // Expiry is inclusive at the bound: 4 999 is still valid, and 5 000 is already expired.
        assertFalse(copy.isExpired(4_999L));
        assertTrue(copy.isExpired(5_000L));
    }

    @Test
    public void wireJsonWhoseKeyIdDoesNotBelongToTheKeyIsRejected() throws Exception {
        JSONObject json = GroupKeyEntry.createNew("", 0L).toJsonForWire();
        // This is the id of a second fresh key, so the JSON stays well-formed and only the id
        // disagrees with the key.
        json.put("keyId", GroupKeyEntry.createNew("", 0L).getKeyId());
        try {
            GroupKeyEntry.fromJsonForWire(json);
            fail("mismatched keyId accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
