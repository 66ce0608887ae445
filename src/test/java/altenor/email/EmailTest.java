/*
 * Tests the command-line entry point and the static Email.envia method against a GreenMail mail
 * server that runs in the same process. The server is started before each test and stopped after
 * it, so mailboxes never carry over between tests. A static block makes SSL sockets accept
 * GreenMail's certificate. The opciones helper builds the shared login and server arguments, and
 * each test appends its own flags. Delivered messages are read back through GreenMail's user and
 * IMAP managers.
 */
package altenor.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.cli.Option;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Envía contra un GreenMail en 127.0.0.1 con el usuario ana@example.com / secreto.
 */
class EmailTest {
	private static final String USUARIO = "ana@example.com";
	private GreenMail greenMail;

	static {
		// Solo las pruebas confían en el certificado de GreenMail.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}

	@BeforeEach
	void arranca() {
		// Port 3025 must match the "-port" value in opciones, and 3465 the port used in
		// enviaPorSsl. Both servers listen only on loopback.
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(3465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS) });
		greenMail.start();
		// This is the only password the server accepts, so the "mala" call in the test-mode test
		// fails authentication.
		greenMail.setUser(USUARIO, USUARIO, "secreto");
	}

	@AfterEach
	void para() {
		greenMail.stop();
	}

	/**
	 * Base flags come first and extra flags are appended. For example, two extra strings plus the
	 * twelve base strings give an array of fourteen.
	 */
	private static String[] opciones(String... extra) {
		String[] base = { "-user", USUARIO, "-password", "secreto", "-smtp_server", "127.0.0.1", "-port", "3025",
				"-security", "1", "-identification_type", "NINGUNA" };
		String[] args = new String[base.length + extra.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		return args;
	}

	@Test
	void mainEnviaATodosLosDestinatariosConCuerpoYAdjuntos(@TempDir Path dir) throws Exception {
		Path uno = Files.writeString(dir.resolve("uno.txt"), "primero");
		Path dos = Files.writeString(dir.resolve("dos.csv"), "a;b");
		// Recipient lists are split on semicolons and attachment paths on commas. The HTML body
		// travels as-is.
		altenorAppMain.main(opciones("-destinatarios", "uno@example.com;dos@example.com", "-destinatariosCC", "tres@example.com",
				"-destinatariosCCO", "cuatro@example.com", "-subject", "Asunto", "-body", "<b>Hola</b>", "-attachments", uno + "," + dos));

		// Every To, CC and blind-copy address must receive exactly one message with three parts:
		// the HTML body first, then the attachments in the order they were given.
		for (String direccion : new String[] { "uno", "dos", "tres", "cuatro" }) {
			MailFolder buzon = greenMail.getManagers().getImapHostManager()
					.getInbox(greenMail.getUserManager().getUserByEmail(direccion + "@example.com"));
			assertEquals(1, buzon.getMessageCount(), direccion);
			MimeMessage recibido = buzon.getMessages().get(0).getMimeMessage();
			assertEquals("Asunto", recibido.getSubject());
			MimeMultipart partes = (MimeMultipart) recibido.getContent();
			assertEquals(3, partes.getCount());
			assertTrue(partes.getBodyPart(0).isMimeType("text/html"));
			assertEquals("<b>Hola</b>", partes.getBodyPart(0).getContent());
			BodyPart adjunto = partes.getBodyPart(1);
			assertEquals("uno.txt", adjunto.getFileName());
			assertEquals("primero", new String(adjunto.getInputStream().readAllBytes()));
			adjunto = partes.getBodyPart(2);
			assertEquals("dos.csv", adjunto.getFileName());
			assertEquals("a;b", new String(adjunto.getInputStream().readAllBytes()));
		}

		// Sin -body se envía igualmente, con el cuerpo vacío.
		altenorAppMain.main(opciones("-destinatarios", "cinco@example.com"));
		// Only a recipient is passed, yet the message is still multipart, and its first part is an
		// empty string.
		MimeMessage sinCuerpo = greenMail.getManagers().getImapHostManager()
				.getInbox(greenMail.getUserManager().getUserByEmail("cinco@example.com")).getMessages().get(0).getMimeMessage();
		assertEquals("", ((MimeMultipart) sinCuerpo.getContent()).getBodyPart(0).getContent());
	}

	@Test
	void modoTestAutenticaSinEnviarYFallaConContrasenaErronea() throws Exception {
		// The "-test" flag goes through main, while the direct call below passes true as its last
		// argument. The zero-message check covers both calls.
		altenorAppMain.main(opciones("-destinatarios", USUARIO, "-test"));
		assertDoesNotThrow(() -> Email.envia(USUARIO, "secreto", "127.0.0.1", "3025", "STARTTLS", null, "1", USUARIO,
				"<p>x</p>", null, null, null, true));
		assertEquals(0, greenMail.getReceivedMessages().length);
		// Even in test mode a wrong password raises MessagingException, so the test flag still
		// authenticates against the server.
		assertThrows(MessagingException.class, () -> Email.envia(USUARIO, "mala", "127.0.0.1", "3025", "NINGUNA", null,
				"1", USUARIO, "<p>x</p>", null, null, null, true));
	}

	@Test
	void enviaPorSsl() throws Exception {
		Email.envia(USUARIO, "secreto", "127.0.0.1", "3465", "SSL", null, "1", USUARIO, "<p>ssl</p>", "Seguro", null,
				null, false);
		assertEquals("Seguro", greenMail.getReceivedMessages()[0].getSubject());
	}

	@Test
	void rechazaTipoDeSeguridadDistintoDe0o1() {
		// The seventh argument, "2", is rejected with this exact message before anything is
		// delivered.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Email.envia(USUARIO, "secreto",
				"127.0.0.1", "3025", "NINGUNA", null, "2", USUARIO, "<p>x</p>", null, null, null, false));
		assertEquals("Tipo de seguridad debe ser 0 o 1", e.getMessage());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void ayudaListaLasOpcionesYSinDestinatariosNoEnvia() throws Exception {
		PrintStream salidaOriginal = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// Help output is captured so that it can be searched for each option's "opt : description"
		// line.
		System.setOut(new PrintStream(salida, true));
		try {
			altenorAppMain.main(new String[] { "-h" });
		} finally {
			// System.out is restored in finally, so a failing main call does not leave later tests
			// writing into the buffer.
			System.setOut(salidaOriginal);
		}
		// The options field is static and filled by main. Adding or removing an option means this
		// count of 14 must change too.
		assertEquals(14, altenorAppMain.options.getOptions().size());
		for (Option opcion : altenorAppMain.options.getOptions()) {
			assertTrue(salida.toString().contains(opcion.getOpt() + " : " + opcion.getDescription()), opcion.getOpt());
		}
		// Without "-destinatarios", main sends nothing, even when a subject is given.
		altenorAppMain.main(opciones("-subject", "Nada"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
