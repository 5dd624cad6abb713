/*
 * Tests SushiServlet end to end against a Python SUSHI stub and a local Jetty server. Each call
 * starts both, posts one form, and returns the status code joined to the body.
 */
package norvelor.sushi.client.web;

import static org.junit.Assert.*;

import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Scanner;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.junit.Test;

public class SushiServletTest {

	private static String post(String customerId) throws Exception {
		Process stub = new ProcessBuilder("python3", "../stubs/sushi_stub.py", "0").start();
		// Port 0 lets Jetty pick any free port.
		Server server = new Server(0);
		ServletHandler handler = new ServletHandler();
		handler.addServletWithMapping(SushiServlet.class, "/sushi");
		server.setHandler(handler);
		server.start();
		String answer = Request.Post(server.getURI() + "sushi").bodyForm(Form.form()
				.add("sushiUrl", new Scanner(stub.getInputStream()).nextLine()).add("customerId", customerId)
				.add("monthsCount", "" + ChronoUnit.MONTHS.between(YearMonth.of(2026, 10), YearMonth.now())).build())
				.execute().handleResponse(r -> r.getStatusLine().getStatusCode() + EntityUtils.toString(r.getEntity()));
		server.stop();
		stub.destroy();
		return answer;
	}

	/**
	 * Each of the two calls starts a fresh stub and a fresh server.
	 */
	@Test
	public void postSendsCustomerRowsInRangeAsCsvOrFails() throws Exception {
		assertEquals("200\"Rice\",Print_ISSN:2345-6789,2026-10-01,2026-10-31,ft_total,12\n"
				+ "\"Tides\",Print_ISSN:1234-5678,2026-11-01,2026-11-30,ft_total,3\n", post("c1"));
		// Customer c9 should fail, and its message arrives with the apostrophe XML-escaped.
		assertTrue(post("c9").contains("URL failed: &apos;500-"));
	}
}
