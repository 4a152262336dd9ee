/*
 * MailUtil.decodeRFC1522 must decode Q and B encoded words and join adjacent words without the
 * space between them. Plain text, and words with a charset Java does not know, must come back
 * unchanged.
 */
package com.allaren.sclec.commands.list;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MailUtilTest {

	@Test
	public void decodesQAndBEncodedWordsAndLeavesOtherTextAlone() {
		assertEquals("café.txt", MailUtil.decodeRFC1522("=?UTF-8?Q?caf=C3=A9.txt?="));
		assertEquals("Grüße", MailUtil.decodeRFC1522("=?UTF-8?B?R3LDvMOfZQ==?="));
		assertEquals("Quarterly report.txt", MailUtil.decodeRFC1522("=?UTF-8?Q?Quarterly_?= =?UTF-8?Q?report.txt?="));
		assertEquals("plain.txt", MailUtil.decodeRFC1522("plain.txt"));
		assertEquals("=?NO-SUCH?B?SGk=?=", MailUtil.decodeRFC1522("=?NO-SUCH?B?SGk=?="));
	}
}
