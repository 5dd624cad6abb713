/*
 * Forwards a posted form to SushiClient.runRequest and returns the result to the browser as a CSV
 * download. doPost copies the form fields into a map and pairs it with a handler bound to the
 * servlet response. The handler then writes either the parsed body or an error into that same
 * response. GET requests are only redirected.
 */
package norvelor.sushi.client.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norvelor.sushi.client.SushiClient;
import norvelor.sushi.client.SushiResponseParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/sushi")
public class SushiServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(SushiServlet.class);

	public SushiServlet() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// Redirects to an empty relative location, so GET never starts a request; only POST does.
		response.sendRedirect("");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// Prepare the final response, which will be used to provide parsed
		// sushi response to the client
		SushiResponseHandler responseHandler = new SushiResponseHandler(response, "sushi_"
				+ request.getParameter("requestorId"));

		SushiClient.runRequest(getSushiParameterMap(request), responseHandler);
	}

	private Map<String, Object> getSushiParameterMap(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		// new Integer throws NumberFormatException when monthsCount is missing or not a whole
		// number, so doPost fails before any request is sent.
		map.put("monthsCount", new Integer(request.getParameter("monthsCount")));
		// The remaining fields are copied as given, so absent ones become null values in the map.
		map.put("sushiUrl", request.getParameter("sushiUrl"));
		map.put("requestorId", request.getParameter("requestorId"));
		map.put("requestorName", request.getParameter("requestorName"));
		map.put("requestorEmail", request.getParameter("requestorEmail"));
		map.put("customerId", request.getParameter("customerId"));
		map.put("customerName", request.getParameter("customerName"));
		map.put("reportName", request.getParameter("reportName"));
		map.put("reportRelease", request.getParameter("reportRelease"));
		return map;
	}

	/**
	 * Adapts the remote HTTP reply into the servlet response. It returns true after the body was
	 * parsed into the download, and false after an error was sent instead.
	 */
	static class SushiResponseHandler implements ResponseHandler<Boolean> {

		private HttpServletResponse finalResponse;
		private String responseFileName;

		public SushiResponseHandler(HttpServletResponse finalResponse, String responseFileName) {
			this.finalResponse = finalResponse;
			this.responseFileName = responseFileName;
		}

		@Override
		public Boolean handleResponse(HttpResponse response) {
			try {
				int responseStatus = response.getStatusLine().getStatusCode();
				// Only status 200 is streamed. Any other status, including other 2xx codes,
				// becomes a 500 that carries the remote status and reason phrase.
				if (responseStatus == HttpServletResponse.SC_OK) {
					// keep line breaks and quotes out of the header value
					String safeFileName = responseFileName.replaceAll("[\\r\\n\"\\\\]", "_");
					// For requestorId abc the download is named sushi_abc.csv; with no requestorId
					// it is sushi_null.csv.
					finalResponse.setHeader("Content-Disposition", "attachment;filename=\"" + safeFileName + ".csv\"");
					finalResponse.setContentType("text/csv");
					SushiResponseParser responseParser = new SushiResponseParser();
					// Headers and content type are set before the output stream is written, since
					// writing may commit the response.
					responseParser.setOutputStream(finalResponse.getOutputStream());
					responseParser.process(response.getEntity().getContent());
					return true;
				} else {
					sendInternalError(finalResponse, "The request to specified sushi URL failed: '" + responseStatus
							+ "-" + response.getStatusLine().getReasonPhrase() + "'.");
				}
			} catch (IOException e) {
				LOG.error("IO exceprion occured while preparing Final Response", e);
				sendInternalError(finalResponse, "An unexpected error occurred while processing the request.");
			} catch (Exception ex) {
				LOG.error("Exceprion occured while preparing Final Response", ex);
				sendInternalError(finalResponse, ex.getMessage());
			}
			return false;
		}

		private static void sendInternalError(HttpServletResponse response, String message) {
			// Clearing headers and buffered output first drops the CSV attachment headers set
			// above, so the error is not sent as a file download.
			response.reset();
			try {
				// A failure here is only logged, so handleResponse still returns false normally.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			} catch (Exception e1) {
				LOG.error("Failed to send error message", e1);
			}
		}
	}

}
