/*
 * Encodes a request message and a response message, each holding one item of nearly every
 * operation, then decodes the bytes. It checks that encoding again gives the same bytes, that
 * every truncation and an overlong input are rejected, and that selected fields survive. template,
 * params, crypto and register fill the shared parts of the batch items with values that reach the
 * edge cases of each field type.
 */
package com.quanetix.provider.kmip;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.provider.kmip.attribute.*;
import com.quanetix.provider.kmip.object.*;
import com.quanetix.provider.kmip.request.*;
import com.quanetix.provider.kmip.request.dy.*;
import com.quanetix.provider.kmip.response.*;
import com.quanetix.provider.kmip.response.dy.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class TTLVTest
{
	/**
	 * Nine bytes, so byte fields are not a multiple of 8 long and need padding.
	 */
	static final byte[] B = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	static TemplateAttribute template()
	{
		TemplateAttribute t = new TemplateAttribute();
		// One attribute of each kind: a text name, an enumeration, an integer, a date, and a
		// negative long.
		t.attrs.addAll(List.of(new Name("key"), new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, 4), new IntAttribute(KMIP.Tag.CryptographicLength, 2048),
			new DateAttribute(KMIP.Tag.InitialDate, 1700000000L), new LongAttribute(KMIP.Tag.DyKeyUid, -2L)));
		return t;
	}

	static CryptoParams params()
	{
		CryptoParams p = new CryptoParams();
		p.blockCipherMode = 9;
		p.padding = 10;
		p.hashingAlg = 4;
		p.signingAlg = 8;
		// -2147483647, just above Integer.MIN_VALUE, checks that a negative 32-bit value keeps its
		// sign through encoding.
		p.cryptoAlg = -0x7fffffff;
		p.tagLength = 16;
		return p;
	}

	static <T extends CryptoRequest> T crypto(T r)
	{
		// Every crypto request gets uid "1", the params above and the nine-byte data.
		r.uid = "1";
		r.params = params();
		r.data = B;
		return r;
	}

	static RegisterRequest register(int type, ManagedObject o)
	{
		RegisterRequest r = new RegisterRequest();
		r.objectType = type;
		r.object = o;
		r.template = template();
		return r;
	}

	static <T> void roundTrip(T msg, Function<T, byte[]> encode, Function<byte[], T> decode)
	{
		byte[] bytes = encode.apply(msg);
		// Re-encoding the decoded message must give the same bytes, so every field that was
		// written must also be read back.
		assertArrayEquals(bytes, encode.apply(decode.apply(bytes)));
		// Every prefix, from empty up to one byte short, must be rejected with
		// IllegalArgumentException, not read as a shorter message or fail some other way.
		for (int n = 0; n < bytes.length; n++)
		{
			byte[] cut = Arrays.copyOf(bytes, n);
			assertThrows(IllegalArgumentException.class, () -> decode.apply(cut));
		}
		// Eight trailing zero bytes must also be rejected, so the decoder has to check that it
		// used the whole input.
		assertThrows(IllegalArgumentException.class, () -> decode.apply(Arrays.copyOf(bytes, bytes.length + 8)));
	}

	@Test
	void roundTrip()
	{
		RequestMessage req = new RequestMessage();
		req.password = "secret";
		CreateRequest create = new CreateRequest();
		create.objectType = 2;
		create.template = template();
		GetAttributesRequest getAttr = new GetAttributesRequest();
		getAttr.names.addAll(List.of("Name", "Initial Date"));
		CreateKeyPairRequest pair = new CreateKeyPairRequest();
		pair.template = template();
		PrivateKey prv = new PrivateKey();
		KeyBlock kb = prv.keyBlock;
		kb.formatType = 10;
		kb.algorithm = 4;
		kb.length = 2048;
		// 2^127 + 1 has its top bit set at 128 bits, so a signed encoding needs a leading zero
		// byte. The -255 and zero values below cover a negative number and zero.
		kb.N = BigInteger.ONE.shiftLeft(127).add(BigInteger.ONE);
		kb.E = BigInteger.valueOf(65537);
		kb.D = kb.P = kb.Q = kb.DP = kb.DQ = BigInteger.valueOf(-255);
		kb.QINV = BigInteger.ZERO;
		PrivateKey ec = new PrivateKey();
		// The EC private key uses only format, curve type and D, and leaves the RSA fields unset.
		ec.keyBlock.formatType = 20;
		ec.keyBlock.curveType = 8;
		ec.keyBlock.D = BigInteger.TEN;
		SymmetricKey sym = new SymmetricKey();
		sym.keyBlock.formatType = 1;
		sym.keyBlock.buf = B;
		// The symmetric key carries wrapping data that names key "2" with its own params.
		sym.keyBlock.keyWrap = new KeyWrappingData();
		sym.keyBlock.keyWrap.encKey = new KeyWrappingInfo();
		sym.keyBlock.keyWrap.encKey.uid = "2";
		sym.keyBlock.keyWrap.encKey.params = params();
		Certificate cert = new Certificate();
		cert.value = B;
		LocateRequest locate = new LocateRequest();
		locate.attrs.addAll(template().attrs);
		ModifyAttributeRequest modify = new ModifyAttributeRequest();
		modify.uid = "3";
		modify.attr = new Name("other");
		SignRequest sign = crypto(new SignRequest());
		sign.ext = new MessageExt();
		sign.ext.mgf = 4;
		// The auth list includes an empty array, which must survive as an item of length zero.
		sign.ext.auth.addAll(List.of(B, new byte[0]));
		sign.ext.pssSaltSize = 32;
		DecryptRequest decrypt = crypto(new DecryptRequest());
		decrypt.iv = decrypt.aad = decrypt.tag = B;
		DyDeriveRequest derive = crypto(new DyDeriveRequest());
		derive.secretSize = 32;
		DyRegisterClientRequest client = new DyRegisterClientRequest();
		client.partitionName = client.clientName = client.templateName = client.activationCode = "x";
		client.csr = B;
		// Positions matter: the checks below read index 0 (create), 1 (activate) and 16 (derive).
		req.batch.addAll(List.of(create, new ActivateRequest(), getAttr, pair, register(4, prv), register(4, ec), register(2, sym), register(1, cert), new GetRequest(), locate, new DestroyRequest(), modify,
			sign, decrypt, crypto(new EncryptRequest()), crypto(new MACRequest()), derive, new DyPartitionInfoRequest(), client));
		roundTrip(req, TTLV::encode, TTLV::decodeRequest);

		RequestMessage back = TTLV.decodeRequest(TTLV.encode(req));
		assertEquals("secret", back.password);
		// ActivateRequest was given no uid, so it must decode as null rather than as an empty
		// string.
		assertNull(back.batch.get(1).uid);
		// Index 3 of the template is the date attribute, set to 1700000000.
		assertEquals(1700000000L, ((DateAttribute)((CreateRequest)back.batch.get(0)).template.attrs.get(3)).value);
		assertEquals(-0x7fffffff, ((DyDeriveRequest)back.batch.get(16)).params.cryptoAlg);

		ResponseMessage resp = new ResponseMessage();
		GetResponse get = new GetResponse();
		get.uid = "1";
		get.objectType = 4;
		get.object = prv;
		GetResponse failed = new GetResponse();
		failed.status = KMIP.ResultStatus.OperationFailed;
		failed.reason = KMIP.ResultReason.ItemNotFound;
		failed.message = "not found";
		GetAttributesResponse attrs = new GetAttributesResponse();
		attrs.uid = "1";
		attrs.attrs.addAll(template().attrs);
		CreateKeyPairResponse pairResp = new CreateKeyPairResponse();
		pairResp.prvUid = "1";
		pairResp.pubUid = "2";
		LocateResponse located = new LocateResponse();
		located.uids.addAll(List.of("1", "2"));
		EncryptResponse enc = new EncryptResponse();
		enc.data = enc.iv = enc.tag = B;
		DyPartitionInfoResponse info = new DyPartitionInfoResponse();
		info.name = "p";
		DyRegisterClientResponse registered = new DyRegisterClientResponse();
		registered.certificate = B;
		// The failed GetResponse sits at index 4, which the check below reads.
		resp.batch.addAll(List.of(new CreateResponse(), new ActivateResponse(), new RegisterResponse(), get, failed, attrs, pairResp, located, new DestroyResponse(),
			new ModifyAttributeResponse(), new SignResponse(), new DecryptResponse(), enc, new MACResponse(), new DyDeriveResponse(), info, registered));
		roundTrip(resp, TTLV::encode, TTLV::decodeResponse);

		Response f = TTLV.decodeResponse(TTLV.encode(resp)).batch.get(4);
		assertTrue(f instanceof GetResponse);
		// By this assertion, OperationFailed and ItemNotFound both equal 1, and the message must
		// come back too.
		assertEquals(List.of(1, 1, "not found"), List.of(f.status, f.reason, f.message));
	}
}
