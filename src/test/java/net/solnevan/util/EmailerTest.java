package net.solnevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Emailer sends to host "mail" on port 25; the test JVM resolves "mail" to this machine (see the
 * hosts file in the test resources), where GreenMail receives it.
 */
public class EmailerTest {

	private GreenMail greenMail;

	@Before
	public void startMailServer() {
		greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@After
	public void stopMailServer() {
		greenMail.stop();
	}

	@Test
	public void sendMailDeliversThroughTheMailHost() throws Exception {
		Emailer.sendMail("ops@jobs.example", "Partnerfeed au", "zero jobs added");

		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals("Partnerfeed au", message.getSubject());
		assertEquals("alerts@mailer.example", message.getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(message).contains("zero jobs added"));
	}
}
