package com.quanetix.provider;

import com.evderex.provider.KeyGenSpec;
import com.evderex.provider.KeyParameters;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class SecretKeyGenerator extends KeyGeneratorSpi
{
	private Partition partition;
	private int kmipAlg;
	
	private int bitSize;
	private KeyParameters keyParameter = null; 


	SecretKeyGenerator(Partition partition, int kmipAlg)
	{
		this.partition = partition;
		this.kmipAlg = kmipAlg;
	}

	/**
	 * With no size given, bitSize stays 0 and keyParameter stays at its last value; generation
	 * then uses whatever the server does with size 0.
	 */
	protected void engineInit(SecureRandom random)
	{
		
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// Only KeyGenSpec is accepted; it supplies both the key attributes and the bit size.
		if (!(params instanceof KeyGenSpec))
			throw new InvalidAlgorithmParameterException("Secret key generation does not take any parameters");
		
		keyParameter = ((KeyGenSpec)params).getKeyParams();
		engineInit(((KeyGenSpec)params).getBitSize(), random);	
	}
	
	protected void engineInit(int bitSize, SecureRandom random)
	{
		if (kmipAlg == 3) // AES
		{			
			if (bitSize == 128 || bitSize == 192 || bitSize == 256)
			{
				this.bitSize = bitSize;
				return;
			}
			throw new InvalidParameterException("Wrong key size: must be equal to 128, 192 or 256");
		}
		
		// Non-AES (HMAC) keys take sizes from 8 to 2048 bits in whole bytes.
		if (bitSize < 8 || bitSize > 2048 || bitSize % 8 != 0)
			throw new InvalidParameterException("Wrong key size");
		
		this.bitSize = bitSize;
	}

	protected SecretKey engineGenerateKey()
	{
		UBSecretKey secretKey = new UBSecretKey(partition, kmipAlg);
		
		try {
			// The key is generated on the partition, so its value is never held on the client.
			secretKey.generate(keyParameter, bitSize);
		} catch (IOException ioe) {
			throw new ProviderException(ioe);
		}
		
		return secretKey;
	}
	
	public static final class AES extends SecretKeyGenerator {
		public AES(Partition partition) {
			super(partition, 3);
		}
	}
	
	public static final class Hmac extends SecretKeyGenerator {
		public Hmac(Partition partition) {
			super(partition, 9);
		}
	}
}
