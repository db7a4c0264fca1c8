/*
 * Keeps a JVM-wide registry of key-server partitions keyed by name and sends KMIP messages to
 * them. A partition is registered either as the in-process simulator, which hands encoded messages
 * to Client.simulator, or from a PKCS#12 client identity, in which case the server names the
 * partition. transmit is the single path out: it stamps the login password, encodes to TTLV,
 * sends, decodes and turns any failed item into an IOException. read, locate and login build their
 * requests on top of it.
 */
package com.quanetix.provider;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.Attribute;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.GetRequest;
import com.quanetix.provider.kmip.request.LocateRequest;
import com.quanetix.provider.kmip.request.Request;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.request.dy.DyPartitionInfoRequest;
import com.quanetix.provider.kmip.response.LocateResponse;
import com.quanetix.provider.kmip.response.Response;
import com.quanetix.provider.kmip.response.ResponseMessage;
import com.quanetix.provider.kmip.response.dy.DyPartitionInfoResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A partition of the key server, reached with the client identity it was registered with, or
 * served in process by the simulator's engine. Every partition registered in this JVM is found
 * by its name.
 */
public final class Partition
{
	/**
	 * Shared by all threads and reached only through the synchronized get and add, which both lock
	 * the class.
	 */
	private static final Map<String, Partition> partitions = new HashMap<String, Partition>();

	/**
	 * Filled in after construction, from the simulator constant or from the server's answer, and
	 * used as the registry key.
	 */
	String name;
	UBKeyStore keyStore;
	/**
	 * Set only for the simulator; when present, messages never leave the process.
	 */
	private Engine engine = null;
	private SSLSocketFactory socketFactory = null;
	/**
	 * Null until a login succeeds, and sent with every message.
	 */
	private String password = null;

	Partition(SSLSocketFactory socketFactory)
	{
		this.socketFactory = socketFactory;
		// Each partition owns its key store, which is handed the partition itself.
		keyStore = new UBKeyStore(this);
	}

	static synchronized Partition get(String name)
	{
		// A null name finds nothing rather than reaching the map.
		return (name == null ? null : partitions.get(name));
	}

	private static synchronized Partition add(Partition partition)
	{
		// A partition whose name is already registered replaces the earlier one.
		partitions.put(partition.name, partition);
		return (partition);
	}

	static Partition registerSimulator()
	{
		Partition partition = get(Engine.SIMULATOR);
		// Registering the simulator again answers the partition already registered under its name.
		if (partition != null) return (partition);
		partition = new Partition(null);
		partition.name = Engine.SIMULATOR;
		partition.engine = Client.simulator;
		return (add(partition));
	}

	static Partition registerPfx(String path, String pass) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException
	{
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path))
		{
			// A null password loads the file without one, and the stream is closed even when
			// loading fails.
			pfx.load(in, pass == null ? null : pass.toCharArray());
		}
		return (registerPfx(pfx, pass));
	}

	/**
	 * The PFX holds the client's key and certificate; the server tells which partition they
	 * belong to.
	 */
	static Partition registerPfx(KeyStore pfx, String pass) throws KeyStoreException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Partition partition = new Partition(Connection.socketFactory(pfx, pass));
		// This first request goes out before any login, so it carries no password.
		partition.name = ((DyPartitionInfoResponse)partition.transmit(new DyPartitionInfoRequest())).name;
		return (add(partition));
	}

	/**
	 * A failed batch item ends in an IOException with the server's reason and message.
	 */
	ResponseMessage transmit(RequestMessage req) throws IOException
	{
		// Set on the message itself, so every request, batches included, carries the current
		// login.
		req.password = password;
		byte[] out = TTLV.encode(req);
		// The simulator's engine also receives the partition name; otherwise the message goes over
		// TLS through the partition's socket factory.
		byte[] in = (engine != null) ? engine.serve(name, out) : Server.transmit(socketFactory, out);
		ResponseMessage resp = TTLV.decodeResponse(in);
		// One failed item fails the whole call, even when other items in the batch succeeded.
		for (Response item : resp.batch)
			if (item.status != KMIP.ResultStatus.Success)
				throw new IOException("KMIP error " + item.reason + ": " + item.message);
		return (resp);
	}

	Response transmit(Request req) throws IOException
	{
		RequestMessage reqMsg = new RequestMessage();
		reqMsg.batch.add(req);
		// A one-item batch, so the only answer is item 0; a failure has already been thrown in
		// transmit.
		return (transmit(reqMsg).batch.get(0));
	}

	/**
	 * Answers the object's type, algorithm, name and initial date, and with withObject the
	 * object itself after them.
	 */
	ResponseMessage read(long uid, boolean withObject) throws IOException
	{
		RequestMessage reqMsg = new RequestMessage();
		GetAttributesRequest getAttr = new GetAttributesRequest();
		getAttr.uid = UBObject.uidToStr(uid);
		getAttr.names.add("Object Type");
		getAttr.names.add("Cryptographic Algorithm");
		getAttr.names.add("Name");
		getAttr.names.add("Initial Date");
		reqMsg.batch.add(getAttr);
		// The Get request is added after GetAttributes, so the attributes answer is item 0 and the
		// object, when asked for, item 1.
		if (withObject)
		{
			GetRequest get = new GetRequest();
			get.uid = getAttr.uid;
			reqMsg.batch.add(get);
		}
		return (transmit(reqMsg));
	}

	/**
	 * An alg of 0 matches any algorithm.
	 */
	long[] locate(int objectType, int alg) throws IOException
	{
		// An alg of 0 searches by object type alone.
		return (alg == 0) ? locate(objectType) : locate(objectType, new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, alg));
	}

	long locate(int objectType, int alg, String name) throws IOException
	{
		long[] uids = (alg == 0) ? locate(objectType, new Name(name)) : locate(objectType, new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, alg), new Name(name));
		// Answers the first match, with 0 standing for no match.
		return (uids.length == 0 ? 0 : uids[0]);
	}

	long[] locate(int objectType, Attribute... attrs) throws IOException
	{
		LocateRequest req = new LocateRequest();
		// The object type is always the first filter and the given attributes follow. The server's
		// uid strings are turned back into numbers.
		req.attrs.add(new EnumAttribute(KMIP.Tag.ObjectType, objectType));
		for (Attribute attr : attrs)
			req.attrs.add(attr);
		LocateResponse resp = (LocateResponse)transmit(req);
		long[] uids = new long[resp.uids.size()];
		for (int i = 0; i < uids.length; ++i)
			uids[i] = UBObject.strToUid(resp.uids.get(i));
		return (uids);
	}

	/**
	 * The password travels with every later request; a wrong one is refused here.
	 */
	void login(String password) throws IOException
	{
		String previous = this.password;
		// The new password is stored before the check so that the test request carries it. On any
		// failure the previous one is put back, leaving the partition as it was.
		this.password = password;
		try
		{
			transmit(new DyPartitionInfoRequest());
		}
		catch (IOException e)
		{
			this.password = previous;
			throw e;
		}
	}
}
