/*
 * Round-trips KMIP messages through KMIPConverter: each test builds a request or response, encodes
 * it with convert, decodes it with convertRequestMessage or convertResponseMessage, and checks the
 * fields that came back. The cases are a batched Create with template attributes followed by
 * Activate, a response batch mixing success and failure, a partition list, and a Register of a
 * wrapped key with a message extension. Two tests feed hand-built byte items to a KMIPConverter
 * directly, checking how one item is read and that items of a fixed-size type with another length
 * are refused.
 */
package com.quanetix.kmip;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.kmip.attribute.Attributes;
import com.quanetix.kmip.attribute.Authentication;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.CryptoParams;
import com.quanetix.kmip.attribute.DateAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.KeyWrappingData;
import com.quanetix.kmip.attribute.KeyWrappingInfo;
import com.quanetix.kmip.attribute.Link;
import com.quanetix.kmip.attribute.MessageExt;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.object.SymmetricKey;
import com.quanetix.kmip.request.ActivateRequest;
import com.quanetix.kmip.request.CreateRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.response.ActivateResponse;
import com.quanetix.kmip.response.GetAttributesResponse;
import com.quanetix.kmip.response.ResponseMessage;
import com.quanetix.kmip.response.dy.DyLocateResponse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KMIPMessageTest {

  @Test
  void createWithTemplateThenActivateRoundTrips() throws Exception {
    RequestMessage req = new RequestMessage();
    req.header.auth = new Authentication();
    req.header.auth.username = "user";
    // An empty password must come back as an empty string, not null.
    req.header.auth.password = "";
    CreateRequest create = new CreateRequest();
    create.objectType = 2;
    create.template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, 3));
    create.template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicLength, 256));
    create.template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_SIGN, true));
    create.template.attrs.add(new Name("key1"));
    req.batch.add(create);
    // The Activate is batched with no uid set, and after decoding its uid is still null.
    req.batch.add(new ActivateRequest());

    RequestMessage got = KMIPConverter.convertRequestMessage(KMIPConverter.convert(req));

    // batchCount is never assigned here, yet the decoded header must report 2, one for each batch
    // item.
    assertEquals(2, got.header.batchCount);
    assertEquals("user", got.header.auth.username);
    assertEquals("", got.header.auth.password);
    CreateRequest c = (CreateRequest) got.batch.get(0);
    assertEquals(2, c.objectType);
    Attributes attrs = c.template.attrs;
    // Four attributes went in and exactly four come out, so none was dropped or duplicated.
    assertEquals(4, attrs.size());
    assertEquals(3, ((EnumAttribute) attrs.find(KMIP.Tag.CryptographicAlgorithm)).value);
    assertEquals(256, ((IntAttribute) attrs.find(KMIP.Tag.CryptographicLength)).value);
    // For CKA_SIGN only the decoded type is checked, not its value.
    assertInstanceOf(BoolAttribute.class, attrs.find(KMIP.Tag.CKA_SIGN));
    assertEquals("key1", ((Name) attrs.find(KMIP.Tag.Name)).value);
    assertNull(((ActivateRequest) got.batch.get(1)).uid);
  }

  @Test
  void responseWithSuccessAndFailureDecodesAsTheSessionReadsIt() throws Exception {
    ResponseMessage resp = new ResponseMessage();
    GetAttributesResponse ok = new GetAttributesResponse();
    // The uid is a plain string and must come back unchanged.
    ok.uid = "0x001122334455667788";
    ok.attrs.add(new EnumAttribute(KMIP.Tag.ObjectType, 4));
    ok.attrs.add(new EnumAttribute(KMIP.Tag.RecommendedCurve, 7));
    ok.attrs.add(new Name("k"));
    // The date is a long and must decode to the same number.
    ok.attrs.add(new DateAttribute(KMIP.Tag.InitialDate, 1700000000L));
    ok.attrs.add(new Link(KMIP.LinkType.ReplacedObjectLink, "0x000000000000000001"));
    ActivateResponse failed = new ActivateResponse();
    // The non-zero resultStatus marks this item as failed; its reason and message must still
    // decode.
    failed.resultStatus = 1;
    failed.reason = 1;
    failed.resultMsg = "not found";
    resp.batch.add(ok);
    resp.batch.add(failed);

    ResponseMessage got = KMIPConverter.convertResponseMessage(KMIPConverter.convert(resp));

    assertEquals(2, got.header.batchCount);
    GetAttributesResponse g = (GetAttributesResponse) got.batch.get(0);
    // resultStatus was never set on ok, so it decodes as 0.
    assertEquals(0, g.resultStatus);
    assertEquals(ok.uid, g.uid);
    assertEquals(4, ((EnumAttribute) g.attrs.find(KMIP.Tag.ObjectType)).value);
    assertEquals(7, ((EnumAttribute) g.attrs.find(KMIP.Tag.RecommendedCurve)).value);
    assertEquals("k", ((Name) g.attrs.find(KMIP.Tag.Name)).value);
    assertEquals(1700000000L, ((DateAttribute) g.attrs.find(KMIP.Tag.InitialDate)).value);
    // For the link only its type is checked.
    assertEquals(KMIP.LinkType.ReplacedObjectLink, ((Link) g.attrs.find(KMIP.Tag.Link)).type);
    ActivateResponse f = (ActivateResponse) got.batch.get(1);
    assertEquals(1, f.resultStatus);
    assertEquals(1, f.reason);
    assertEquals("not found", f.resultMsg);
    assertNull(f.uid);
  }

  @Test
  void partitionListResponseDecodes() throws Exception {
    ResponseMessage resp = new ResponseMessage();
    DyLocateResponse locate = new DyLocateResponse();
    locate.objectType = KMIP.ObjectType.DyPartition;
    locate.list.add("part1");
    resp.batch.add(locate);

    ResponseMessage got = KMIPConverter.convertResponseMessage(KMIPConverter.convert(resp));

    // The list of names is the only field checked after the round trip.
    assertEquals(Arrays.asList("part1"), ((DyLocateResponse) got.batch.get(0)).list);
  }

  @Test
  void registerOfWrappedKeyWithExtensionRoundTrips() throws Exception {
    RegisterRequest reg = new RegisterRequest();
    reg.objectType = 2;
    SymmetricKey key = new SymmetricKey();
    key.keyBlock.formatType = 1;
    // A three-byte key body wrapped with a key identified by uid, with crypto parameters and a
    // 12-byte IV.
    key.keyBlock.buf = new byte[] { 1, 2, 3 };
    key.keyBlock.keyWrap = new KeyWrappingData();
    key.keyBlock.keyWrap.encKey = new KeyWrappingInfo();
    key.keyBlock.keyWrap.encKey.uid = "0x00aa";
    key.keyBlock.keyWrap.encKey.params = new CryptoParams();
    key.keyBlock.keyWrap.encKey.params.cryptoAlg = 3;
    key.keyBlock.keyWrap.encKey.params.mode = 9;
    key.keyBlock.keyWrap.iv = new byte[12];
    reg.object = key;
    reg.ext = new MessageExt();
    reg.ext.iv = new byte[12];
    reg.ext.auth = new ArrayList<byte[]>();
    // An empty byte array in auth checks that a zero-length item is kept rather than dropped.
    reg.ext.auth.add(new byte[0]);
    // The flag set to true must still be true after decoding.
    reg.ext.encDecForWrapUnwrap = true;
    RequestMessage req = new RequestMessage();
    req.batch.add(reg);

    RegisterRequest got = (RegisterRequest) KMIPConverter.convertRequestMessage(KMIPConverter.convert(req)).batch.get(0);

    SymmetricKey k = (SymmetricKey) got.object;
    assertArrayEquals(new byte[] { 1, 2, 3 }, k.keyBlock.buf);
    assertEquals("0x00aa", k.keyBlock.keyWrap.encKey.uid);
    assertEquals(9, k.keyBlock.keyWrap.encKey.params.mode);
    assertEquals(12, k.keyBlock.keyWrap.iv.length);
    assertEquals(12, got.ext.iv.length);
    assertEquals(1, got.ext.auth.size());
    assertEquals(0, got.ext.auth.get(0).length);
    assertTrue(got.ext.encDecForWrapUnwrap);
  }

  @Test
  void macSignatureKeyInformationIsReadAsAStructure() throws Exception {
    // A hand-built item; convertBegin for MacSignatureKeyInformation must accept it and return 0.
    byte[] item = { 0x42, 0x00, 0x4e, 0x01, 0, 0, 0, 0 };
    assertEquals(0, new KMIPConverter(item).convertBegin(KMIP.Tag.MacSignatureKeyInformation));
  }

  @Test
  void fixedSizeItemsWithAnotherLengthAreRefused() {
    // Each array is one item whose declared length, as its name says, is not the size of its type;
    // convert must throw KMIPConvertException rather than read a value.
    byte[] intOfLength0 = { 0x42, 0x00, 0x2a, 0x02, 0, 0, 0, 0 };
    // The (Integer) null cast picks the Integer overload of convert.
    assertThrows(KMIPConvertException.class,
        () -> new KMIPConverter(intOfLength0).convert(KMIP.Tag.CryptographicLength, (Integer) null));
    // An item with a longer body is refused as well, so extra length is rejected just as a missing
    // body is.
    byte[] intOfLength8 = { 0x42, 0x00, 0x2a, 0x02, 0, 0, 0, 8, 0, 0, 1, 0, 0, 0, 0, 0 };
    assertThrows(KMIPConvertException.class,
        () -> new KMIPConverter(intOfLength8).convert(KMIP.Tag.CryptographicLength, (Integer) null));
    byte[] boolOfLength0 = { 0x42, 0x00, (byte) 0xa8, 0x06, 0, 0, 0, 0 };
    // The (Boolean) null cast picks the Boolean overload.
    assertThrows(KMIPConvertException.class,
        () -> new KMIPConverter(boolOfLength0).convert(KMIP.Tag.Fresh, (Boolean) null));
  }
}
