package com.quanetix.common.crypto.mofn;

import com.quanetix.common.Convertable;
import com.quanetix.common.Converter;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * This object handles decryption of a ciphertext. You initialize it with the
 * root of a tree of {@link PartyNode}s, and then call {@link #setPartyResult}
 * with the {@link PartyResult}s being submitted by parties.
 * 
 * Once enough party results have been submitted, you may call calculate() to
 * calculate the result.
 */
public final class Coordinator implements Convertable {
	BigInteger N; 						// Modulus
	PartyNode root; 					// Root of expression tree

	Coordinator(PartyNode root) {
		this.root = root;
	}

	public void convert(Converter converter) {
		int vers = converter.beginStructVersion(1);
		N = converter.convert(N);
		root = PartyNode.convertTree(converter, root);
		converter.endStruct(vers);
	}

	/**
	 * Store a party's result
	 * @param partyResult The result to store
	 */
	public void setPartyResult(PartyResult partyResult) {
		if (root == null) throw new IllegalArgumentException("Empty tree");

		// A result is matched by both path and index; an unknown party is rejected instead of
		// being ignored.
		PartyNode node = root.findParty(partyResult.path, partyResult.index);
		if (node == null) throw new IllegalArgumentException("Party not found");

		// A second result for the same party overwrites the first.
		node.presentPartyResult = true;
		node.c = partyResult.c;
		node.x = partyResult.x;
		node.z = partyResult.z;
	}

	/**
	 * Decrypt a ciphertext into the plaintext.
	 * @param ciphertext The ciphertext
	 * @return The plaintext
	 */
	public BigInteger calculate(BigInteger ciphertext) {
		if (root == null) throw new IllegalArgumentException("Empty tree");
		
		Math math = new Math(N);

		ArrayList<Math.CalcInfo> calcInfos = new ArrayList<Math.CalcInfo>();
		recursiveCalculateInfos(math, ciphertext, root, calcInfos);
	
		return math.calculate(calcInfos);
	}

	private void recursiveCalculateInfos(Math math, BigInteger ciphertext,
			PartyNode node, ArrayList<Math.CalcInfo> calcInfos) {

		// A bare party or spare node cannot stand as a group alone, so the walk only reaches
		// leaves through an m-of-n node.
		if (node.isPartyOrSpare())
			throw new IllegalArgumentException("Can't calculate with only one party");

		if (node.isMofN()) {
			Math.CalcInfo calcInfo = math.calculateInfo(ciphertext, node);
			calcInfos.add(calcInfo);
		} else {
			// For an m of -2 node, children are alternatives: the first child that completes
			// without an exception is used, and its infos are added only after it succeeds so a
			// failed branch leaves nothing behind. If all fail, the last failure is thrown.
			if (node.m == PartyNode.M_OR) {
				// Use the first child that can be calculated
				for (PartyNode child: node.children) {
					ArrayList<Math.CalcInfo> tempCalcInfos = new ArrayList<Math.CalcInfo>();
					try {
						recursiveCalculateInfos(math, ciphertext, child, tempCalcInfos);
						calcInfos.addAll(tempCalcInfos);
						break;
					} catch (Exception e) {
						if (child == node.children.get(node.children.size() - 1))
							throw e;
					}
				}
			} else {
				// Any other inner node is additive, so every child must contribute and one failure
				// aborts the whole calculation.
				for (PartyNode child: node.children)
					recursiveCalculateInfos(math, ciphertext, child, calcInfos);
			}
		}
	}

}
