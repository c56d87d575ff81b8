package net.jalrimex.ptt.core.android.storage;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Supplies this terminal's key pair used for group-key encryption.
 */
public interface GroupKeyEncryptionKeyProvider
{
	/** This terminal's private key. */
	PrivateKey getMyPrivateKey();

	/** This terminal's public key. */
	PublicKey getMyPublicKey();
}
