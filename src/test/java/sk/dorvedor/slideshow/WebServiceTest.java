/*
 * Starts WebService with the FTP server on a free TCP port and the SNMP agent on a free UDP port.
 * It checks that each one answers only the admin password and the public community.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.settings.UserSettings.*;

import java.io.*;
import java.net.*;

import org.junit.jupiter.api.Test;
import org.snmp4j.*;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import sk.dorvedor.slideshow.database.DatabaseManager;

/** The FTP server and SNMP agent started by WebService. */
class WebServiceTest {

	private static String login(String password) throws Exception {
		try (var socket = new Socket("127.0.0.1", FTP_PORT.getInteger())) {
			var in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			var out = socket.getOutputStream();
			in.readLine(); // 220
			out.write("USER admin\r\n".getBytes());
			in.readLine(); // 331
			out.write(("PASS " + password + "\r\n").getBytes());
			// Returns only the three-digit reply code to PASS: 230 for logged in, 530 for refused.
			return in.readLine().substring(0, 3);
		}
	}

	private static ResponseEvent<UdpAddress> get(String community) throws Exception {
		try (var snmp = new Snmp(new DefaultUdpTransportMapping())) {
			// listen starts the UDP transport that receives the reply.
			snmp.listen();
			var target = new CommunityTarget<UdpAddress>(
					new UdpAddress("127.0.0.1/" + SNMP_AGENT_PORT.getInteger()), new OctetString(community));
			target.setVersion(SnmpConstants.version2c);
			var pdu = new PDU();
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0")));
			// A synchronous get. Without an answer before the timeout, the event's response is
			// null, which the wrong-community check relies on.
			return snmp.get(pdu, target);
		}
	}

	@Test
	void ftpAndSnmpAnswerTheirOwnUsersOnly() throws Exception {
		PlatformDependentFactoryImpl.init();
		DatabaseManager.loadDatabase();
		FTP_PORT.setValue(WebService.getNextFreePort(22121));
		// Binding port 0 lets the system choose a free UDP port, and closing the socket frees it
		// for the agent.
		try (var socket = new DatagramSocket(0)) {
			SNMP_AGENT_PORT.setValue(socket.getLocalPort());
		}
		SNMP_AGENT_ENABLED.setValue(true);
		WebService.start();
		try {
			assertEquals("230", login("admin"));
			assertEquals("530", login("wrong"));
			assertEquals(DEVICE_NAME.getString(), get("public").getResponse().get(0).getVariable().toString());
			assertNull(get("wrong").getResponse());
		} finally {
			// In finally so that a failed check still releases both ports.
			WebService.stop();
		}
	}
}
