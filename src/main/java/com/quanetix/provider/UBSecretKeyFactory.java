/*
 * Turns raw secret-key bytes into keys held by a partition, as a JCE secret key factory.
 * engineGenerateSecret unwraps an optional KeyFactorySpec to get key parameters, checks the key
 * length for the object type, then imports the bytes through the partition and wraps the result in
 * UBSecretKey.
 */
package com.quanetix.provider;

import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;

import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public class UBSecretKeyFactory extends SecretKeyFactorySpi
{
	private ObjectType type;
	private Partition partition;
	/**
	 * Rewritten by every engineGenerateSecret call, so calls on one instance share it.
	 */
	private KeyParameters keyParameter = null;
	
	UBSecretKeyFactory(Partition partition, ObjectType type)
	{
		this.partition = partition;
		this.type = type;
	}

	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		// Any other spec resets keyParameter to null, so parameters from an earlier call are not
		// reused.
		if (keySpec instanceof KeyFactorySpec)
		{
			keyParameter = ((KeyFactorySpec)keySpec).getKeyParams();
			keySpec = ((KeyFactorySpec)keySpec).getOriginal();
		}
		else
			keyParameter = null;
		
		if (keySpec == null)
			throw new InvalidKeySpecException("keySpec == null");
		
		if (keySpec instanceof SecretKeySpec)
		{
			byte [] value = ((SecretKeySpec)keySpec).getEncoded();
			// Sixteen bytes give 128 bits, valid for AES; other types accept 1 to 256 bytes.
			int bitSize = value.length * 8;

			if (type == ObjectType.AES)
			{			
				if (! (bitSize == 128 || bitSize == 192 || bitSize == 256))
					throw new InvalidKeySpecException("Wrong key size: must be equal to 128, 192 or 256");
			}
			else if (bitSize < 8 || bitSize > 2048 || bitSize % 8 != 0)
				throw new InvalidKeySpecException("Wrong key size");
				
			try {
				return new UBSecretKey(partition.importSecretKey(null, type, value, keyParameter));
			} catch (Exception e) {
				// Any import failure surfaces unchecked, not as InvalidKeySpecException.
				throw new ProviderException(e);
			}
		}
		throw new InvalidKeySpecException("Must use SecretKeySpec; was " + keySpec.getClass().getName());
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpecClass) throws InvalidKeySpecException
	{
		// Fails for every requested spec class.
		throw new InvalidKeySpecException("Could not encode key");
	}
	
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
	{
		if (key instanceof UBSecretKey)
			return key;
		throw new InvalidKeyException("secretKey must be instance of UBSecretKey");
	}
}
