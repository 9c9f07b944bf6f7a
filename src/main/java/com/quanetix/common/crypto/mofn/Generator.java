package com.quanetix.common.crypto.mofn;

import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.Paillier;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * This object generates the m-of-n segments of an m-of-n expression tree. For
 * all m-of-n nodes, it performs an m-of-n split on d.
 * For all additive nodes, it generates random numbers the sum of which
 * adds up to d.
 * <p>
 * This object also generates the "Coordinator" object, which is then used for
 * completing the calculation.
 * <p>
 * Generally, the procedure for distributing keys is as follows:
 * <ol>
 * <li>Call {@link #generatePaillierKey} generally one time and save
 * the result. This can be a lengthy process.
 * <li>Construct a {@link Generator} object
 * <li>Call {@link #generate}. This will usually be done per m-of-n operation.
 * <li>Call {@link #getCoordinator} to get coordinator. Save using
 * {@link Coordinator#convert}
 * <li>Call {@link #getParties} to get {@link Party} objects representing each
 * party.
 * </ol>
 */
public class Generator {
	final Coordinator coordinator;
	final PartyNode root;

	Paillier paillier;
	int perGroupSpareParties;
	
	/**
	 * Constructor
	 * 
	 * @param root
	 *            A normalized tree representing the boolean expression. It is
	 *            assumed that it is a tree of 'm-of-n' and 'additive' nodes and
	 *            that all self-ids have been generated.
	 */
	public Generator(PartyNode root) {
		this.root = root;
		this.coordinator = new Coordinator(root);
	}
	
	/**
	 * Generate a Paillier Key.
	 */
	public static Paillier generatePaillierKey() {
		return Math.generatePaillierKey();
	}

	/**
	 * Return coordinator object
	 */
	public Coordinator getCoordinator() {
		return coordinator;
	}

	/**
	 * Generate generates all the segments in the tree. You may call this with '0' for 
	 * perGroupSpareParties. Otherwise that many spare parties are added to each
	 * m-of-n group.
	 * @param paillier    Paillier key
	 * @param perGroupSpareParties Optional spare parties
	 */
	void generate(Paillier paillier, int perGroupSpareParties) {
		if (root == null) throw new IllegalArgumentException("Empty tree");
		
		this.perGroupSpareParties = perGroupSpareParties;
		this.paillier = paillier;
		
		// The coordinator keeps only the public modulus, which calculate() needs to rebuild its
		// Math.
		coordinator.N = paillier.getPublic();
		Math math = new Math(paillier);
		BigInteger d = math.generateSecret();
		generateNode(math, root, d);
	}

	private void generateNode(Math math, PartyNode node, BigInteger d) {
		if (node.isPartyOrSpare()) throw new IllegalArgumentException("Can't generate with only one party");

		if (node.isMofN()) {
			// Before generating, prepare spare nodes
			int n = node.children.size();
			int spareParties = perGroupSpareParties;
			// Real plus spare children are capped at 128 per group; if real children already
			// exceed 128, no spares are added.
			if (n + spareParties > PartyNode.MAX_PARTY_COUNT)
				spareParties = PartyNode.MAX_PARTY_COUNT - n;
			if (spareParties < 0)
				spareParties = 0;
			
			node.children.ensureCapacity(n + spareParties);

			for (int i = 0; i < spareParties; i++) {
				// Spares are unnamed nodes with m of -3, so they add no segment to the path in
				// collectParties.
				PartyNode sparePartyNode = new PartyNode("", PartyNode.M_SPARE_PARTY);
				node.children.add(sparePartyNode);
			}
			
			math.generateMofN(node, d);

		} else {
			// For an m of -2 node every alternative child receives the same full secret, so any
			// one branch alone can rebuild it.
			if (node.m == PartyNode.M_OR) {
				for (PartyNode child: node.children) {
					generateNode(math, child, d);
				}
			} else {
				// Additive split mod MN: every share but the last is random, and the last is d
				// minus their sum. E.g. with MN 11, d 3 and random shares 7 and 9 (sum 5), the
				// last is 3-5 mod 11 = 9, and 7+9+9 = 25 = 3 mod 11.
				BigInteger dSum = BigInteger.ZERO;
				BigInteger MN = math.MN;
	
				int index = 0;
				for (PartyNode child: node.children) {
					BigInteger dPart;
	
					++index;
					boolean last = index == node.children.size();
	
					if (last) {
						// Special handling of last one
						dPart = com.quanetix.common.Math.subP(d, dSum, MN);
					} else {
						dPart = CryptoRandom.generateBigInteger(MN);
						dSum = dSum.add(dPart).mod(MN);
					}
	
					generateNode(math, child, dPart);
				}
			}
		}

	}

	/**
	 * Return a set of {@link Party} objects representing all the parties in the system
	 * @return ArrayList of {@link Party} objects
	 */
	public ArrayList<Party> getParties() {
		ArrayList<Party> parties = new ArrayList<Party>();
		collectParties("", null, root, parties);
		return parties;
	}

	/**
	 * Parent is passed down so each Party knows the group node that holds its segment.
	 */
	private void collectParties(String path, PartyNode parent, PartyNode node, ArrayList<Party> parties) {
		if (node.isPartyOrSpare()) {
			Party party = new Party(this, parent, node);
			parties.add(party);
		}

		// The path is built from named ancestors only, and a node's own name is added only for its
		// children.
		if (!node.name.isEmpty())
			path += "/" + node.name;
		for (PartyNode child: node.children)
			collectParties(path, node, child, parties);
	}
}
