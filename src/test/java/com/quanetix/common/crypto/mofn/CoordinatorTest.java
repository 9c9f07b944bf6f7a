/*
 * Builds an OR of two Group(g, 2) nodes, g1 and g2, each with three parties, generates shares
 * under a Paillier key, and checks a coordinator restored from its converted form. Partial results
 * from the parties are fed to it: one result in each group is not enough, while a second result in
 * g2 completes an alternative and gives back the plaintext.
 */
package com.quanetix.common.crypto.mofn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.ArrayList;

import com.quanetix.common.Converter;
import com.quanetix.common.crypto.Paillier;
import org.junit.jupiter.api.Test;

class CoordinatorTest {
  @Test
  void restoredCoordinatorDecryptsFromACompleteAlternative() {
    PartyNode root = PartyNode.Or("");
    for (String g : new String[] { "g1", "g2" }) {
      PartyNode group = PartyNode.Group(g, 2);
      for (int i = 1; i <= 3; i++)
        group.add(PartyNode.Party(g + "p" + i));
      root.add(group);
    }
    Paillier paillier = Paillier.generate(1024);
    Generator generator = new Generator(root);
    generator.generate(paillier, 0);
    // The check below confirms that index 4 is /g2/g2p2.
    ArrayList<Party> parties = generator.getParties();
    // Coordinator(null) is filled by Converter from the generator's coordinator, so the rest of
    // the test works on a restored copy.
    Coordinator coordinator = new Coordinator(null);
    Converter.convert(Converter.convert(generator.getCoordinator()), coordinator);

    Party p = parties.get(4);
    assertEquals("/g2/g2p2", coordinator.root.findParty(p.getPath(), p.index).getPath());

    BigInteger plain = BigInteger.valueOf(12345);
    BigInteger enc = paillier.encrypt(plain);
    // One result in each group of two: no alternative can decrypt.
    coordinator.setPartyResult(parties.get(0).calculate(enc));
    coordinator.setPartyResult(parties.get(3).calculate(enc));
    assertThrows(IllegalArgumentException.class, () -> coordinator.calculate(enc));
    // p is the second g2 party to report after parties.get(3), which completes that group's
    // alternative.
    coordinator.setPartyResult(p.calculate(enc));
    assertEquals(plain, coordinator.calculate(enc));
  }
}
