/*
 * Sends one plain-text message through commons-mail from a fixed sender and host; exceptions are
 * printed, not rethrown.
 */
package net.solnevan.util;

import org.apache.commons.mail.HtmlEmail;

public class Emailer {
	public static void sendMail(String to, String subject, String textMsg){
		try {
			HtmlEmail email = new HtmlEmail();
			email.setHostName("mail");
			email.setFrom("alerts@mailer.example");
			email.addTo(to);
			email.setSubject(subject);
			email.setTextMsg(textMsg);
			email.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
