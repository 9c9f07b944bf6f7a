package com.quanetix.provider;

import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Generates secret keys on the partition from the size and key parameters set by the init calls.
 */
public class UBSecretKeyGenerator extends KeyGeneratorSpi
{
	private Partition partition;
	private ObjectType type;
	
	private int bitSize;
	private KeyParameters keyParameter = null; 


	UBSecretKeyGenerator(Partition partition, ObjectType type)
	{
		this.partition = partition;
		this.type = type;
		// DES, DESede and ChaCha20 have a fixed default size (in bytes); AES and HMAC have none.
		this.bitSize = type.getDefaultKeySize() * 8;
	}

	/**
	 * With no size given, bitSize stays at the type's default (0 for AES and HMAC) and keyParameter
	 * stays at its last value; generation then uses whatever the server does with size 0.
	 */
	protected void engineInit(SecureRandom random)
	{
		
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// Only KeyGenSpec is accepted; it supplies both the key attributes and the bit size.
		if (!(params instanceof KeyGenSpec))
			throw new InvalidAlgorithmParameterException("Secret key generation does not take any parameters");
		
		// A null spec also fails the check above. Only this init form sets keyParameter, so the
		// parameters apply to every later generateKey until replaced here.
		keyParameter = ((KeyGenSpec)params).getKeyParams();
		engineInit(((KeyGenSpec)params).getBitSize(), random);	
	}
	
	protected void engineInit(int bitSize, SecureRandom random)
	{
		// A size outside a type's list throws an unchecked exception and leaves bitSize at its
		// previous value.
		if (type == ObjectType.AES)
		{			
			if (bitSize == 128 || bitSize == 192 || bitSize == 256)
			{
				this.bitSize = bitSize;
				return;
			}
			throw new InvalidParameterException("Wrong key size: must be equal to 128, 192 or 256");
		}
		
		// DES (56 or 64 bits), DESede (112, 168 or 192 bits) and ChaCha20 (256 bits) keys have the
		// one length of their type.
		if (type == ObjectType.DES || type == ObjectType.DES3 || type == ObjectType.ChaCha20)
		{
			// An accepted size leaves bitSize at the type's default, so DES at 56 bits or DESede
			// at 112 or 168 bits still generates the default length.
			if (bitSize == type.getDefaultKeySize() * 8 || (type == ObjectType.DES && bitSize == 56)
					|| (type == ObjectType.DES3 && (bitSize == 112 || bitSize == 168)))
				return;
			throw new InvalidParameterException("Wrong key size");
		}
		
		// HMAC keys take sizes from 8 to 2048 bits in whole bytes.
		if (bitSize < 8 || bitSize > 2048 || bitSize % 8 != 0)
			throw new InvalidParameterException("Wrong key size");
		
		this.bitSize = bitSize;
	}

	protected SecretKey engineGenerateKey()
	{
		// The key is generated on the partition, so its value is never held on the client.
		return new UBSecretKey(partition.generateSecretKey(null, type, bitSize, keyParameter));
	}
}
