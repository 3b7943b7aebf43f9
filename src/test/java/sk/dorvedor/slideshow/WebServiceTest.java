package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;

import org.junit.jupiter.api.Test;
import org.snmp4j.*;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.settings.UserSettings;

/** The FTP server and SNMP agent started by WebService. */
class WebServiceTest {

	private static String login(String password) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", UserSettings.FTP_PORT.getInteger())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			assertEquals("220", in.readLine().substring(0, 3));
			out.write("USER admin\r\n".getBytes());
			assertEquals("331", in.readLine().substring(0, 3));
			out.write(("PASS " + password + "\r\n").getBytes());
			return in.readLine().substring(0, 3);
		}
	}

	private static ResponseEvent<UdpAddress> get(String community) throws Exception {
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			snmp.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(
					new UdpAddress("127.0.0.1/" + UserSettings.SNMP_AGENT_PORT.getInteger()), new OctetString(community));
			target.setVersion(SnmpConstants.version2c);
			PDU pdu = new PDU();
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0")));
			return snmp.get(pdu, target);
		}
	}

	@Test
	void ftpAndSnmpAnswerTheirOwnUsersOnly() throws Exception {
		PlatformDependentFactoryImpl.init();
		DatabaseManager.loadDatabase();
		UserSettings.FTP_PORT.setValue(WebService.getNextFreePort(22121));
		try (DatagramSocket socket = new DatagramSocket(0)) {
			UserSettings.SNMP_AGENT_PORT.setValue(socket.getLocalPort());
		}
		UserSettings.SNMP_AGENT_ENABLED.setValue(true);
		WebService.start();
		try {
			assertEquals("230", login("admin"));
			assertEquals("530", login("wrong"));
			assertEquals(UserSettings.DEVICE_NAME.getString(), get("public").getResponse().get(0).getVariable().toString());
			assertNull(get("wrong").getResponse());
		} finally {
			WebService.stop();
		}
	}
}
