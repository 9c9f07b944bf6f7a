/*
 * A tree node that describes who must cooperate to decrypt. m > 0 marks an M-of-N group whose
 * children are parties, -1 (AND) and -2 (OR) combine subtrees, 0 is a party and -3 is a spare. The
 * same nodes carry the group value v, each party's s and vi, and the received proof values x, z
 * and c. convert serializes the tree and rejects inconsistent shapes when reading.
 */
package com.quanetix.common.crypto.mofn;

import com.quanetix.common.Converter;

import java.math.BigInteger;
import java.util.ArrayList;

public final class PartyNode
{
	/**
	 * Upper bound for both m and the child count accepted when reading.
	 */
	static final int MAX_PARTY_COUNT = 128;
	// party or M-of-N
	static final int M_PARTY = 0;
	static final int M_AND = -1; // all
	static final int M_OR = -2; // any
	static final int M_SPARE_PARTY = -3;
	PartyNode parent = null;
	int index = 0; // 1-based in M-of-N group
	int m;
	String name;
	BigInteger vi; // for integrity verification
	BigInteger v; // for integrity verification
	BigInteger s;
	boolean presentPartyResult = false;
	// party result
	BigInteger x;
	BigInteger z;
	BigInteger c;
	final ArrayList<PartyNode> children = new ArrayList<>();

	private PartyNode()
	{}

	PartyNode(String name, int m)
	{
		this.name = name;
		this.m = m;
	}

	public static PartyNode Party(String name)
	{
		return new PartyNode(name, M_PARTY);
	}

	public static PartyNode Group(String name, int m)
	{
		return new PartyNode(name, m);
	}

	public static PartyNode And(String name)
	{
		return new PartyNode(name, M_AND);
	}

	public static PartyNode Or(String name)
	{
		return new PartyNode(name, M_OR);
	}

	/**
	 * Children of an M-of-N group get 1-based indexes in insertion order, so the third party added
	 * gets index 3, matching x = i+1 in generateLISS. A party added directly to AND or OR is first
	 * wrapped in a nameless 1-of-1 group, and the wrapper becomes the child.
	 */
	public void add(PartyNode node)
	{
		if (isPartyOrSpare())
			throw new IllegalArgumentException("Can't add node to the party or spare");
		if (isMofN())
		{ // check M-of-N group
			if (!node.isPartyOrSpare())
				throw new IllegalArgumentException("Can't add group node to M-of-N node");
			node.index = 1 + children.size();
		}
		if (isAndOr() && node.isPartyOrSpare())
		{
			PartyNode MofN1x1 = new PartyNode("", 1);
			node.index = 1;
			node.parent = MofN1x1;
			MofN1x1.children.add(node);
			node = MofN1x1;
		}
		node.parent = this;
		children.add(node);
	}

	/**
	 * PartyNode find party by name
	 *
	 * @param path
	 *            party name
	 * @param index
	 *            party index
	 * @return PartyNode or null if not found
	 */
	PartyNode findParty(String path, int index)
	{
		String[] names = path.split("/");
		PartyNode root = this;

		for (String name : names)
		{
			if (name.isEmpty())
				continue;
			if (root.m == 1 && root.name.isEmpty() && root.children.size() == 1)
				root = root.children.get(0);// unwrap 1-of-1

			PartyNode node = null;
			for (PartyNode current : root.children)
			{
				boolean found;
				if (current.name.isEmpty() || current.isPartyOrSpare())
					found = index == current.index;
				else
					found = current.name.equalsIgnoreCase(name);
				if (found)
				{
					node = current;
					break;
				}
			}
			if (node == null)
				return null;
			root = node;
		}
		return root;
	}

	boolean isParty()
	{
		return m == M_PARTY;
	}

	boolean isSpare()
	{
		return m == M_SPARE_PARTY;
	}

	boolean isMofN()
	{
		return m > 0;
	}

	boolean isAndOr()
	{
		return m == M_AND || m == M_OR;
	}

	boolean isPartyOrSpare()
	{
		return isParty() || isSpare();
	}

	/**
	 * Empty names add no segment. For party p2 under g1 under or1 under the nameless root, the
	 * path is "/or1/g1/p2".
	 */
	String getPath()
	{
		if (parent == null)
			return name;
		String path = parent.getPath();
		if (!name.isEmpty())
			path += "/" + name;
		return path;
	}

	/**
	 * When reading, the passed root is ignored and a fresh node is filled instead.
	 */
	static PartyNode convertTree(Converter converter, PartyNode root)
	{
		int tree = converter.beginStructVersion0();
		if (!converter.isWrite())
			root = new PartyNode();
		root.convert(converter);
		converter.endStruct(tree);
		return root;
	}

	void convert(Converter converter)
	{
		int struct = converter.beginStructVersion0();

		// Reads and writes share this field order. s, x, z, c and presentPartyResult are not
		// stored.
		index = converter.convert(index);
		m = converter.convert(m);
		name = converter.convert(name);

		vi = converter.convert(vi);
		v = converter.convert(v);

		short count = (short) children.size();
		count = converter.convert(count);

		// On read, existing children are dropped, and m and count are checked against the node
		// kinds and MAX_PARTY_COUNT.
		if (!converter.isWrite())
		{
			freeChildren();
			if (m < M_SPARE_PARTY)
				throw new IllegalArgumentException("Invalid party node: m<-3");
			if (m > MAX_PARTY_COUNT)
				throw new IllegalArgumentException("Invalid party node: m>MAX_PARTY_COUNT");
			if (count > MAX_PARTY_COUNT)
				throw new IllegalArgumentException("Invalid party node: count>MAX_PARTY_COUNT");
			if ((m == M_PARTY || m == M_SPARE_PARTY) && count > 0)
				throw new IllegalArgumentException("Invalid party node: (m==0 || m==-3) && count>0");
			if ((m == M_AND || m == M_OR) && count < 1)
				throw new IllegalArgumentException("Invalid party node: (m==-1 || m==-2) && count<1");
			if (m > M_PARTY && m > count)
				throw new IllegalArgumentException("Invalid party node: m>0 && m>count");
			children.ensureCapacity(count);
		}

		// children
		for (int i = 0; i < count; i++)
		{
			if (converter.isWrite())
			{
				children.get(i).convert(converter);
			}
			else
			{
				PartyNode node = new PartyNode();
				node.convert(converter);
				// Each child is checked against its parent's kind. Parties are accepted only under
				// M-of-N groups, which is the shape add() produces by wrapping.
				if (isMofN() && !node.isPartyOrSpare())
					throw new IllegalArgumentException("Invalid party node: isMofN() && !node.isPartyOrSpare()");
				if (isAndOr() && node.isPartyOrSpare())
					throw new IllegalArgumentException("Invalid party node: isAndOr() && node.isPartyOrSpare()");
				node.parent = this;
				children.add(node);
			}
		}

		converter.endStruct(struct);
	}

	private void freeChildren()
	{
		children.clear();
	}
}
