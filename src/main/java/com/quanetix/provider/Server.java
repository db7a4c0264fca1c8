/*
 * Sends KMIP requests over HTTPS to a list of key servers kept in static state shared by all
 * callers. initialize must run first; it parses the list and restarts at the first server.
 * transmit starts at the server that last accepted a connection and walks the list as a ring,
 * moving on only when connecting fails.
 */
package com.quanetix.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The key servers, tried in order: a request goes to the current one and moves on to the next
 * when it can't be reached.
 */
final class Server
{
	/**
	 * Replaced whole by initialize and read by transmit only under the class lock, so transmit can
	 * keep a snapshot while another thread re-initializes.
	 */
	private static URL[] urls = null;
	private static int current = 0;

	/**
	 * The UKC_SERVERS form: host:port entries separated by commas.
	 */
	static void initialize(String servers) throws MalformedURLException
	{
		// A null string reaches the array overload as null and ends in "No key server".
		initialize(servers == null ? null : servers.split(","));
	}

	static synchronized void initialize(String[] servers) throws MalformedURLException
	{
		ArrayList<URL> list = new ArrayList<URL>();
		if (servers != null)
			for (String server : servers)
				if (server.trim().isEmpty() == false) list.add(new URL("https://" + server.trim() + "/kmip"));
		if (list.isEmpty()) throw new MalformedURLException("No key server");
		urls = list.toArray(new URL[list.size()]);
		current = 0;
	}

	/**
	 * One TTLV message POSTed, the TTLV answer read back.
	 */
	static byte[] transmit(SSLSocketFactory socketFactory, byte[] request) throws IOException
	{
		URL[] servers;
		int first;
		synchronized (Server.class)
		{
			if (urls == null) throw new IOException("Key servers are not initialized");
			servers = urls;
			first = current;
		}
		IOException failure = null;
		for (int i = 0; i < servers.length; ++i)
		{
			// The walk is a ring from the remembered server: with first 1 and three servers it
			// tries 1, 2, 0.
			int index = (first + i) % servers.length;
			HttpsURLConnection conn = (HttpsURLConnection)servers[index].openConnection();
			conn.setSSLSocketFactory(socketFactory);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			try
			{
				conn.connect();
			}
			catch (IOException e)
			{
				failure = e;
				continue;
			}
			// Once a server accepts the connection it is remembered, and any later error,
			// including a non-200 answer, is thrown rather than trying the next server.
			synchronized (Server.class) { current = index; }
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(request);
			}
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Key server answered HTTP " + conn.getResponseCode());
			try (InputStream in = conn.getInputStream())
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				in.transferTo(buf);
				return (buf.toByteArray());
			}
		}
		// Every connect failed; the last of those errors is thrown.
		throw failure;
	}
}
