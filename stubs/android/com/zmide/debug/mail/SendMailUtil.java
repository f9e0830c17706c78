/*
 * Stand-in for the mail helper of the com.zmide.debug library, which can't be had: it makes a
 * verification number and mails it through javax.mail. The SMTP server comes from the system
 * properties mail.smtp.host and mail.smtp.port (javax.mail's defaults: localhost, 25), the sender
 * from mail.from.
 */
package com.zmide.debug.mail;

import java.security.SecureRandom;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMailUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A six-digit verification number. */
    public static int getNum() {
        return 100000 + RANDOM.nextInt(900000);
    }

    /** Mails num to address on a thread of its own. */
    public static void send(String address, int num) {
        new MailThread(address, num).start();
    }

    private static class MailThread extends Thread {
        private final String address;
        private final int num;

        MailThread(String address, int num) {
            this.address = address;
            this.num = num;
        }

        @Override
        public void run() {
            Properties properties = System.getProperties();
            try {
                MimeMessage message = new MimeMessage(Session.getInstance(properties));
                message.setFrom(new InternetAddress(properties.getProperty("mail.from", "piano@localhost")));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
                message.setSubject("钢琴键注册验证码", "UTF-8");
                message.setText("您的验证码是：" + num, "UTF-8");
                Transport.send(message);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }
}
