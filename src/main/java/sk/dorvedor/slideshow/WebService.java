/*
 * start launches an FTP server and an SNMP agent when the settings ask for them, and keeps them in
 * static fields. stop closes whichever of them is running, and then the HTTP servers. Both methods
 * are synchronized, so a start and a stop never interleave. FTP sign-ins are checked against the
 * web interface users through FtpUsers, and answerSnmp answers SNMP requests from a small fixed
 * table.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.apache.ftpserver.*;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.*;
import org.slf4j.*;
import org.snmp4j.*;
import org.snmp4j.mp.*;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;

/** The optional web services: FTP server and SNMP agent, and stopping them with the HTTP servers. */
public final class WebService {

	private static final Logger LOG = LoggerFactory.getLogger(WebService.class);
	private static FtpServer ftpServer;
	private static Snmp snmp;

	/**
	 * Tries to bind each port upward from the given one and returns the first that binds; for
	 * example, with 2121 taken and 2122 free it returns 2122. The test socket is closed before the
	 * method returns. If no port up to 65535 is free, it throws.
	 */
	public static int getNextFreePort(int port) {
		for (int candidate = port; candidate < 65536; candidate++) {
			try (ServerSocket socket = new ServerSocket(candidate)) {
				return candidate;
			} catch (IOException inUse) {
			}
		}
		throw new IllegalStateException("No free port from " + port);
	}

	public static synchronized void start() {
		// Each service's start-up failure is only logged and does not keep the other service from
		// starting.
		if (!UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean()) {
			try {
				FtpServerFactory factory = new FtpServerFactory();
				ListenerFactory listener = new ListenerFactory();
				listener.setPort(getNextFreePort(UserSettings.FTP_PORT.getInteger()));
				factory.addListener("default", listener.createListener());
				factory.setUserManager(new FtpUsers());
				ftpServer = factory.createServer();
				ftpServer.start();
				// The listener reports the port that getNextFreePort chose, which may be above the
				// configured one.
				LOG.info("FTP server started on port {}", listener.getPort());
			} catch (Exception ex) {
				LOG.error("Can't start FTP server", ex);
			}
		}
		if (UserSettings.SNMP_AGENT_ENABLED.getBoolean()) {
			int port = UserSettings.SNMP_AGENT_PORT.getInteger();
			try {
				// Binds UDP on all interfaces at exactly the configured port, with no search for a
				// free one; if the port is taken, the failure is logged.
				snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port)));
				snmp.addCommandResponder(WebService::answerSnmp);
				snmp.listen();
				LOG.info("SNMP agent started on port {}", port);
			} catch (Exception ex) {
				LOG.error("Can't start SNMP agent", ex);
			}
		}
	}

	/**
	 * The fields are nulled, so stop can run again, or before start, without error. The HTTP
	 * servers are stopped in every case.
	 */
	public static synchronized void stop() {
		if (ftpServer != null) {
			ftpServer.stop();
			ftpServer = null;
		}
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException ex) {
				LOG.warn("Can't stop SNMP agent", ex);
			}
			snmp = null;
		}
		HttpServer.stopServer();
	}

	/** Answers GET and GETNEXT for sysDescr, sysUpTime and sysName; other communities get no answer. */
	private static <A extends Address> void answerSnmp(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		// A null PDU yields type 0, which matches neither GET nor GETNEXT, so the method returns
		// before request is dereferenced.
		int type = request == null ? 0 : request.getType();
		if (type != PDU.GET && type != PDU.GETNEXT
				|| !UserSettings.SNMP_AGENT_COMMUNITY.getString().equals(new String(event.getSecurityName(), StandardCharsets.UTF_8))) {
			return;
		}
		// The TreeMap orders the entries by OID, so higherKey gives the next entry for GETNEXT.
		// Uptime in milliseconds divided by 10 gives hundredths of a second: 123456 ms becomes
		// 12345 ticks.
		TreeMap<OID, Variable> mib = new TreeMap<>(Map.of(
				new OID("1.3.6.1.2.1.1.1.0"), new OctetString(PlatformDependentFactory.getOsVersion() + ", build " + BuildInfo.BUILD),
				new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(PlatformDependentFactory.getSystemUptime() / 10),
				new OID("1.3.6.1.2.1.1.5.0"), new OctetString(UserSettings.DEVICE_NAME.getString())));
		PDU response = (PDU) request.clone();
		for (int i = 0; i < response.size(); i++) {
			VariableBinding binding = response.get(i);
			// GET needs an exact OID. GETNEXT takes the next higher one: a request for sysDescr's
			// OID returns sysUpTime, and a request at or beyond sysName finds nothing.
			OID oid = type == PDU.GET ? binding.getOid() : mib.higherKey(binding.getOid());
			Variable value = oid == null ? null : mib.get(oid);
			if (value != null) {
				binding.setOid(oid);
				binding.setVariable(value);
			} else if (event.getMessageProcessingModel() == MPv1.ID) {
				response = (PDU) request.clone();
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			} else {
				binding.setVariable(type == PDU.GET ? Null.noSuchObject : Null.endOfMibView);
			}
		}
		response.setType(PDU.RESPONSE);
		try {
			// The reply reuses the request's security parameters and state reference, and the
			// event is marked processed only after sending succeeds.
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
			event.setProcessed(true);
		} catch (Exception ex) {
			LOG.warn("Can't answer SNMP request", ex);
		}
	}

	/** FTP users are the web interface users; each has the data folder as home, with write access. */
	private static final class FtpUsers implements UserManager {

		/**
		 * DAO errors become FtpException; the callers below treat a null result as an unknown
		 * user.
		 */
		private static AccessUser find(String username) throws FtpException {
			try {
				return AccessUserDao.getInstance().getByUsername(username);
			} catch (Exception ex) {
				throw new FtpException(ex);
			}
		}

		@Override
		public User getUserByName(String username) throws FtpException {
			return toFtpUser(find(username));
		}

		@Override
		public String[] getAllUserNames() throws FtpException {
			try {
				return AccessUserDao.getInstance().getAll().stream().map(AccessUser::getUsername).toArray(String[]::new);
			} catch (Exception ex) {
				throw new FtpException(ex);
			}
		}

		/**
		 * FTP cannot change users: delete and save always throw.
		 */
		@Override
		public void delete(String username) throws FtpException { throw new FtpException("Users are managed in the web interface"); }

		@Override
		public void save(User user) throws FtpException { throw new FtpException("Users are managed in the web interface"); }

		@Override
		public boolean doesExist(String username) throws FtpException { return find(username) != null; }

		/**
		 * Only username and password sign-ins are accepted. Anonymous or other kinds, an unknown
		 * user, a wrong password and a lookup error all end in AuthenticationFailedException, and
		 * only the lookup error is logged.
		 */
		@Override
		public User authenticate(Authentication authentication) throws AuthenticationFailedException {
			try {
				if (authentication instanceof UsernamePasswordAuthentication login) {
					AccessUser user = find(login.getUsername());
					if (user != null && user.checkPassword(login.getPassword())) {
						return toFtpUser(user);
					}
				}
			} catch (Exception ex) {
				LOG.warn("FTP sign-in failed", ex);
			}
			throw new AuthenticationFailedException("Authentication failed");
		}

		/**
		 * The admin name is fixed, while isAdmin checks each user's own record.
		 */
		@Override
		public String getAdminName() { return "admin"; }

		@Override
		public boolean isAdmin(String username) throws FtpException {
			AccessUser user = find(username);
			return user != null && user.isAdmin();
		}

		/**
		 * A null user passes through as null, which getUserByName returns for an unknown name.
		 * ConcurrentLoginPermission(0, 0) sets no cap on concurrent logins.
		 */
		private static User toFtpUser(AccessUser accessUser) {
			if (accessUser == null) {
				return null;
			}
			BaseUser user = new BaseUser();
			user.setName(accessUser.getUsername());
			user.setHomeDirectory(FileConstants.SLIDESHOW_PATH);
			user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
			return user;
		}
	}
}
