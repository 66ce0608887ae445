/*
 * Command-line entry point that parses options with Apache Commons CLI and, when all required ones
 * are present, makes a single call to Email.envia to send or test-connect. Failures from envia are
 * logged rather than rethrown, so the process ends normally either way. Only a parse error, such
 * as an unknown option, escapes main. When required options are missing, nothing is sent and the
 * option list is printed only if -h was given.
 */
package altenor.email;

import javax.mail.MessagingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class altenorAppMain {
	/**
	 * Static and filled inside main, so the definitions are registered once per call of main.
	 */
	static Options options = new Options();
	private final static String OPT_HELP = "h";
	private final static String OPT_USER = "user";
	private final static String OPT_PASSWORD = "password";
	private final static String OPT_SMTP_SERVER = "smtp_server";
	private final static String OPT_PORT = "port";
	private final static String OPT_SECURITY = "security";
	private final static String OPT_METODO_IDEN = "identification_type";
	private final static String OPT_ADJ = "attachments";
	private final static String OPT_CUERPO = "body";
	private final static String OPT_SUBJECT = "subject";
	private final static String OPT_DEST = "destinatarios";
	private final static String OPT_DESTCC = "destinatariosCC";
	private final static String OPT_DESTCCO = "destinatariosCCO";
	private final static String OPT_TEST = "test";
	public static final String OLD_LOG_FILE="email.log";
	private static final Logger logger = LogManager.getLogger(altenorAppMain.class);
	/**
	 * @param args
	 * @throws ParseException
	 */
    public static void main( String[] args ) throws ParseException
    {
    	logger.info("--------------------ALTENOR EMAIL TOOL INIT------------------");
    	options.addOption(OPT_HELP, false, "Ayuda de la aplicación");
    	options.addOption(OPT_USER, true, "Usuario (email) ----   Parámetro obligatorio");
    	options.addOption(OPT_PASSWORD, true, "Contraseña ----   Parámetro obligatorio");
    	options.addOption(OPT_SMTP_SERVER, true, "Servidor SMTP ----   Parámetro obligatorio");
    	options.addOption(OPT_PORT, true, "Puerto ----   Parámetro obligatorio");
    	options.addOption(OPT_SECURITY, true, "Tipo de seguridad, 0 sin identificación, 1- con contraseña ----   Parámetro obligatorio");
    	options.addOption(OPT_METODO_IDEN, true, "SSL, STARTTLS, NINGUNA ----   Parámetro obligatorio");
    	options.addOption(OPT_ADJ, true, "Adjuntos (rutas absolutas separadas por coma)");
    	options.addOption(OPT_CUERPO, true, "Cuerpo del email");
    	options.addOption(OPT_SUBJECT, true, "Asunto");
    	options.addOption(OPT_DEST,true,"Destinatarios, separados por punto y coma ----   Parámetro obligatorio");
    	options.addOption(OPT_DESTCC,true,"Destinatarios en copia, separados por punto y coma");
    	options.addOption(OPT_DESTCCO,true,"Destinatarios en copia oculta, separados por punto y coma");
    	options.addOption(OPT_TEST,false,"Si especificamos el flag, hacemos una prueba de conexión con los datos proporcionados");
    	
    	CommandLineParser parser = new DefaultParser();
    	
    	CommandLine cmd = parser.parse(options, args);
    	// All seven required options must be present together, otherwise nothing is sent, even in
    	// test mode.
    	if(cmd.hasOption(OPT_USER)&&cmd.hasOption(OPT_PASSWORD)&&cmd.hasOption(OPT_SMTP_SERVER)&&cmd.hasOption(OPT_PORT)&&cmd.hasOption(OPT_SECURITY)
    			&&cmd.hasOption(OPT_METODO_IDEN)&&cmd.hasOption(OPT_DEST)) {
    		//El destinatario es obligatorio aunque no se use en modo test
    		try {
    			// The value of -identification_type goes to the security-mode parameter (SSL,
    			// STARTTLS or other) and -security goes to the 0/1 authentication parameter,
    			// matching the help texts rather than the option names.
    			Email.envia(cmd.getOptionValue(OPT_USER), cmd.getOptionValue(OPT_PASSWORD),
    					cmd.getOptionValue(OPT_SMTP_SERVER), cmd.getOptionValue(OPT_PORT), cmd.getOptionValue(OPT_METODO_IDEN),
    					cmd.getOptionValue(OPT_ADJ), cmd.getOptionValue(OPT_SECURITY), cmd.getOptionValue(OPT_DEST),
    					cmd.getOptionValue(OPT_CUERPO), cmd.getOptionValue(OPT_SUBJECT),cmd.getOptionValue(OPT_DESTCC), cmd.getOptionValue(OPT_DESTCCO), cmd.hasOption(OPT_TEST));
    		} catch (IllegalArgumentException | MessagingException e) {
    			// An invalid -security value arrives as IllegalArgumentException before any
    			// connection attempt; both kinds end up only in the log.
    			logger.error(e.getLocalizedMessage(),e);
    		}
    		logger.info("--------------------ALTENOR EMAIL TOOL END------------------");
    	} else {
    		if(cmd.hasOption(OPT_HELP)) {
    			// Prints each option's short name and description, without the leading dash; -h
    			// alone triggers this, but -h combined with all required options sends instead.
    			options.getOptions().forEach((opcion)->{System.out.println(opcion.getOpt()+" : "+opcion.getDescription());});
    		}
    		logger.info("--------------------ALTENOR EMAIL TOOL END------------------");
    	}
    }
}
