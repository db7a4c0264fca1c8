/*
 * STAND-IN for the key server, which can't be had here. It is not the real server: it serves the
 * library's own KMIP engine (com.quanetix.provider.Engine, the one the simulator uses) over HTTPS
 * on localhost, with a CA, partitions, activation codes, client PFX files and PRF keys made by its
 * own options. Certificates are made and signed by the JDK's keytool.
 *
 * Run (foreground, stops with Ctrl-C), after `mvn -q compile`:
 *   java -cp target/classes stubs/key-server/KeyServer.java --port 8443 --dir /tmp/ks \
 *     --partition part1[:password] --activation part1:client1:CODE \
 *     --pfx part1:client2:/tmp/ks/client2.pfx:pass --prf part1:prf1
 * It writes the CA's PEM to DIR/ca.pem and prints "ready" when it listens.
 */

import com.quanetix.provider.Engine;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.request.Request;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.request.dy.DyRegisterClientRequest;
import com.quanetix.provider.kmip.response.Response;
import com.quanetix.provider.kmip.response.ResponseMessage;
import com.quanetix.provider.kmip.response.dy.DyRegisterClientResponse;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class KeyServer
{
	private static final String PASS = "stand-in";

	private final Engine engine = new Engine();
	private final Path dir;
	/** Partition of each client certificate, by the certificate's SHA-256. */
	private final Map<String, String> clients = new HashMap<String, String>();
	/** Activation codes, by "partition:client". */
	private final Map<String, String> codes = new HashMap<String, String>();

	KeyServer(Path dir)
	{
		this.dir = dir;
	}

	private void keytool(String... args) throws IOException, InterruptedException
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	private String file(String name)
	{
		return dir.resolve(name).toString();
	}

	private static String fingerprint(byte[] der) throws Exception
	{
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(der));
	}

	/** The CA doubles as the TLS certificate of localhost. */
	void makeCa() throws Exception
	{
		keytool("-genkeypair", "-keystore", file("ca.p12"), "-storetype", "PKCS12", "-storepass", PASS, "-alias", "ca",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Stand-in key server CA", "-validity", "3650",
			"-ext", "bc:c", "-ext", "san=dns:localhost,ip:127.0.0.1");
		keytool("-exportcert", "-rfc", "-keystore", file("ca.p12"), "-storepass", PASS, "-alias", "ca", "-file", file("ca.pem"));
	}

	/** Signs a PKCS#10 request with the CA; the certificate then names the client's partition. */
	synchronized byte[] issue(byte[] csr, String partition) throws Exception
	{
		Files.writeString(dir.resolve("req.csr"), "-----BEGIN CERTIFICATE REQUEST-----\n"
			+ Base64.getMimeEncoder().encodeToString(csr) + "\n-----END CERTIFICATE REQUEST-----\n");
		keytool("-gencert", "-keystore", file("ca.p12"), "-storepass", PASS, "-alias", "ca", "-infile", file("req.csr"),
			"-outfile", file("req.crt"), "-validity", "365");
		byte[] cert = Files.readAllBytes(dir.resolve("req.crt"));
		clients.put(fingerprint(cert), partition);
		return cert;
	}

	/** A client's key and certificate in a PKCS#12 file, as an administrator hands them out. */
	void writePfx(String partition, String client, String path, String pass) throws Exception
	{
		Files.deleteIfExists(Path.of(path));
		keytool("-genkeypair", "-keystore", path, "-storetype", "PKCS12", "-storepass", pass, "-alias", "client",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + client);
		keytool("-certreq", "-keystore", path, "-storepass", pass, "-alias", "client", "-file", file("pfx.csr"));
		String pem = Files.readString(dir.resolve("pfx.csr")).replaceAll("-----[A-Z ]+-----|\\s", "");
		Files.write(dir.resolve("pfx.crt"), issue(Base64.getDecoder().decode(pem), partition));
		keytool("-importcert", "-noprompt", "-keystore", path, "-storepass", pass, "-alias", "ca", "-file", file("ca.pem"));
		keytool("-importcert", "-noprompt", "-keystore", path, "-storepass", pass, "-alias", "client", "-file", file("pfx.crt"));
	}

	/** A registration is answered here; everything else goes to the engine of the client's partition. */
	byte[] handle(byte[] body, Certificate[] peer) throws Exception
	{
		RequestMessage req = TTLV.decodeRequest(body);
		if (req.batch.size() == 1 && req.batch.get(0) instanceof DyRegisterClientRequest)
		{
			DyRegisterClientRequest reg = (DyRegisterClientRequest)req.batch.get(0);
			ResponseMessage resp = new ResponseMessage();
			String code = codes.get(reg.partitionName + ":" + reg.clientName);
			if (code == null || code.equals(reg.activationCode) == false)
				resp.batch.add(fail(reg, "Invalid activation code for client " + reg.clientName));
			else
			{
				DyRegisterClientResponse out = new DyRegisterClientResponse();
				out.certificate = issue(reg.csr, reg.partitionName);
				resp.batch.add(out);
			}
			return TTLV.encode(resp);
		}
		String partition = (peer == null) ? null : clients.get(fingerprint(peer[0].getEncoded()));
		if (partition == null)
		{
			ResponseMessage resp = new ResponseMessage();
			for (Request item : req.batch)
				resp.batch.add(fail(item, "Unknown client"));
			return TTLV.encode(resp);
		}
		return TTLV.encode(engine.process(partition, req));
	}

	private static Response fail(Request item, String message)
	{
		Response out = TTLV.newResponse(item);
		out.status = KMIP.ResultStatus.OperationFailed;
		out.reason = KMIP.ResultReason.AuthenticationNotSuccessful;
		out.message = message;
		return out;
	}

	void serve(int port) throws Exception
	{
		KeyStore ca = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file("ca.p12")))
		{
			ca.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ca, PASS.toCharArray());
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(file("ca.pem"))));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl)
		{
			public void configure(HttpsParameters params)
			{
				params.setWantClientAuth(true);
			}
		});
		server.createContext("/kmip", exchange ->
		{
			byte[] out;
			int status = 200;
			try
			{
				Certificate[] peer = null;
				try
				{
					peer = ((HttpsExchange)exchange).getSSLSession().getPeerCertificates();
				}
				catch (IOException e)
				{
				}
				out = handle(exchange.getRequestBody().readAllBytes(), peer);
			}
			catch (Exception e)
			{
				status = 400;
				out = e.toString().getBytes();
			}
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(out);
			}
		});
		server.start();
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, List<String>> opts = new HashMap<String, List<String>>();
		for (int i = 0; i + 1 < args.length; i += 2)
			opts.computeIfAbsent(args[i], k -> new ArrayList<String>()).add(args[i + 1]);
		Path dir = opts.containsKey("--dir") ? Path.of(opts.get("--dir").get(0)) : Files.createTempDirectory("key-server");
		Files.createDirectories(dir);
		KeyServer ks = new KeyServer(dir);
		ks.makeCa();
		for (String p : opts.getOrDefault("--partition", List.of()))
		{
			String[] f = p.split(":", 2);
			ks.engine.addPartition(f[0], f.length > 1 ? f[1] : null);
		}
		for (String a : opts.getOrDefault("--activation", List.of()))
		{
			String[] f = a.split(":", 3);
			ks.codes.put(f[0] + ":" + f[1], f[2]);
		}
		for (String p : opts.getOrDefault("--pfx", List.of()))
		{
			String[] f = p.split(":", 4);
			ks.writePfx(f[0], f[1], f[2], f[3]);
		}
		for (String p : opts.getOrDefault("--prf", List.of()))
		{
			String[] f = p.split(":", 2);
			System.out.println("prf " + f[1] + " " + Long.toHexString(ks.engine.createPrfKey(f[0], f[1])));
		}
		ks.serve(Integer.parseInt(opts.get("--port").get(0)));
		System.out.println("ready " + dir.resolve("ca.pem"));
		System.out.flush();
	}
}
