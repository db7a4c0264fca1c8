/*
 * Converts a whole request message: a header with the version, an optional password credential and
 * the batch count, then the batch items.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP.Tag;
import com.quanetix.provider.kmip.TTLV;

import java.util.ArrayList;
import java.util.List;

public class RequestMessage implements TTLV.Item
{
	// Vendor credential type: the credential value is the partition password.
	private static final int PASSWORD_CREDENTIAL = 0x80000001;

	public List<Request> batch = new ArrayList<>();
	/** The header credential; null sends none. */
	public String password;

	public void convert(TTLV t)
	{
		t.begin(Tag.RequestHeader);
		t.version();
		// A null password leaves out the Authentication structure; reading, the block runs only
		// when one is present.
		if (t.begin(Tag.Authentication, password))
		{
			t.begin(Tag.Credential);
			// Reading, any credential type other than the password type fails the check.
			TTLV.check(t.num(Tag.CredentialType, TTLV.ENUMERATION, PASSWORD_CREDENTIAL) == PASSWORD_CREDENTIAL);
			password = t.text(Tag.CredentialValue, password);
			t.end();
			t.end();
		}
		long count = t.num(Tag.BatchCount, TTLV.INTEGER, batch.size());
		t.end();
		t.list(batch, r -> Request.item(t, r));
		// The header count must equal the number of items read; writing, both come from
		// batch.size().
		TTLV.check(count == batch.size());
	}
}
