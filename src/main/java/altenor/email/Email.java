/*
 * Sends an HTML email over SMTP, or only tests the connection and login, from plain string
 * settings. The public envia method maps the security mode and the 0/1 authentication flag into
 * JavaMail session properties. It then connects a Transport and logs the connection's debug trace.
 * Unless it is in test mode, it builds a message from semicolon-separated recipient lists, which
 * obtenerDirecciones turns into addresses, and a "related" multipart with the body first and then
 * each comma-separated attachment added by addFicheroAdjunto. The Transport is closed in a finally
 * block on every path.
 */
package altenor.email;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Email {
	private static final Logger logger = LogManager.getLogger(Email.class);
	/**
	 * Wraps one file path as an attachment part whose file name is only the last path element, so
	 * "/tmp/a/informe.pdf" is attached as "informe.pdf"; the part is appended after any parts
	 * already in the multipart.
	 */
	private static void addFicheroAdjunto(String ficheroAdjunto, Multipart multipart) throws MessagingException {
		logger.info("Intentando adjuntar el fichero "+ficheroAdjunto);
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		DataSource fds = new FileDataSource(ficheroAdjunto);
		messageBodyPart.setDataHandler(new DataHandler(fds));
		messageBodyPart.setFileName(new File(ficheroAdjunto).getName());
		multipart.addBodyPart(messageBodyPart);
	}
	private static InternetAddress[] obtenerDirecciones(String parametro_destinatarios) throws AddressException {
		String[] destinatarios = parametro_destinatarios.split(";");
		InternetAddress[] dirs = new InternetAddress[destinatarios.length];
		for(int i=0;i<destinatarios.length;i++) {
			dirs[i] = new InternetAddress(destinatarios[i]);
		}
		return dirs;
	}
	/**
	 * Only the last three recipient and body arguments, the subject and the attachments may be
	 * null; the flow is security setup, connect, then either return (test) or build and send.
	 */
	public static void envia(String usuario, String password,String smtp_server,String puerto,String tipo_seguridad,String adjuntos, String metodo_identificacion,
			String destinatarios,String cuerpo,String asunto,String destinatariosCC,String destinatariosCCO,boolean test) throws IllegalArgumentException, MessagingException {
		Properties props = new Properties();
		String starttlsenable = "";
		String sslenable= "";
		//starttls o ssl ----- por eso ponemos siempre a falso el param que no es
		switch(tipo_seguridad.trim().toLowerCase()){
		case "ssl": {
			starttlsenable="false";
			sslenable="true";
			logger.info("Conexión SSL");
			break;
		}
		case "starttls": {
			starttlsenable="true";
			sslenable="false";
			logger.info("Conexión starttls");
			break;
		}
		default: {
			//Sin conexión segura
			starttlsenable="false";
			sslenable="false";
			logger.info("Conexión insegura");
			break;
		}
		}
		//Con identificación o sin identificación
		// Checked before any network use, so a bad value fails without connecting.
		String auth = obtenerTipoDeSeguridad(metodo_identificacion);

		props.setProperty("mail.smtp.host", smtp_server);
		props.setProperty("mail.smtp.starttls.enable", starttlsenable);
		props.setProperty("mail.smtp.ssl.enable", sslenable);
		props.setProperty("mail.smtp.port", puerto);
		props.put("mail.smtp.auth", auth);
		props.setProperty("mail.smtp.user", usuario);
		logger.info(props);
		Session session = Session.getInstance(props);
		session.setDebug(true);
		// ByteArrayOutputStream is just one way to catch the output
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		// Session debugging is redirected into memory rather than standard output so that it can
		// be passed to the logger.
		session.setDebugOut(ps);
		Transport t = null;
		try {
			t = session.getTransport("smtp");
			t.connect(usuario, password);

			// Only the trace produced up to the login is logged; the stream is closed right after,
			// so output from sending the message is not logged.
			logger.info(os);
			ps.close();
			try {
				os.close();
			} catch (IOException e1) {
				logger.error("Error cerrando el stream donde escribimos el log" + e1.getMessage(), e1);
			}
			if (test) {
				// Si llegamos hasta aquí sin errores es que la conexión y autenticación es OK
				// solo testeamos, no enviamos mensaje.
				return;
			}
			MimeMessage message = new MimeMessage(session);
			if (asunto != null) {
				message.setSubject(asunto);
			}

			message.setFrom(new InternetAddress(usuario));
			// The TO list is required here: a null destinatarios makes split throw
			// NullPointerException, which neither catch block below handles.
			message.addRecipients(Message.RecipientType.TO,obtenerDirecciones(destinatarios));

			if(destinatariosCC!=null) {
				message.addRecipients(Message.RecipientType.CC,obtenerDirecciones(destinatariosCC));
			}
			if(destinatariosCCO!=null) {
				message.addRecipients(Message.RecipientType.BCC,obtenerDirecciones(destinatariosCCO));
			}

			MimeMultipart multipart = new MimeMultipart("related");
			BodyPart messageBodyPart = new MimeBodyPart();

			// El cuerpo es opcional: sin él se envía vacío.
			String htmlText = cuerpo != null ? cuerpo : "";
			messageBodyPart.setContent(htmlText, "text/html");

			multipart.addBodyPart(messageBodyPart);
			if (adjuntos != null) {
				// Each path is attached on its own; a MessagingException for one file is logged
				// and that file skipped, so the mail can still be sent with the rest.
				Arrays.asList(adjuntos.split(",")).forEach(fichero -> {
					try {
						addFicheroAdjunto(fichero, multipart);
					} catch (MessagingException e) {
						logger.error("Error adjuntado el fichero "+fichero,e);
					}
				});
			}
			message.setContent(multipart);

			t.sendMessage(message, message.getAllRecipients());
			t.close();
			logger.info("Mensaje enviado y conexión cerrada");
		} catch (NoSuchProviderException e) {
			logger.error(e.getMessage(), e);
			throw new NoSuchProviderException("Error al obtener el tipo SMTP");
		} catch (MessagingException e) {
			logger.error(e.getMessage(), e);
			// Every other messaging failure, including bad addresses or a failed send, is reported
			// with this single connection message; the detail is only in the log.
			throw new MessagingException("No se ha podido conectar con los datos suministrados");
		} finally {
			// También se cierra la conexión en modo test o si falla el envío.
			if (t != null && t.isConnected()) {
				t.close();
			}
		}
	}

	/**
	 * Matches exactly, without trimming or case changes, so "1 " is rejected; the result is the
	 * string value for mail.smtp.auth.
	 */
	private static String obtenerTipoDeSeguridad(String tipo_seguridad) throws IllegalArgumentException {
		String auth;
		switch(tipo_seguridad) {
		case "0":{
			logger.info("Sin seguridad");
			auth="false";
			break;
		}
		case "1":{
			logger.info("Con seguridad");
			auth="true";
			break;
		}
		default:
			throw new IllegalArgumentException("Tipo de seguridad debe ser 0 o 1");
		}
		return auth;
	}
}
