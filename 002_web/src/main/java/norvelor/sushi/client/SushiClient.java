/*
 * Builds a SOAP request for a COUNTER usage report from a parameter map, posts it as UTF-8 XML to
 * the URL under "sushiUrl", and passes the response to the caller's handler. Its date range covers
 * whole months, ending with the last finished month.
 */
package norvelor.sushi.client;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

public class SushiClient {

	public static <T> T runRequest(Map<String, Object> params, ResponseHandler<T> handler) throws IOException {
		// If the current month starts on the first of month M and monthsCount is 2, then Begin is
		// the first of M minus 2 and End is the last day of M minus 1. monthsCount must be an
		// Integer, or the cast and unboxing fail. Any other missing key is written as the text
		// "null".
		LocalDate monthStart = LocalDate.now().withDayOfMonth(1);
		return Request.Post((String) params.get("sushiUrl")).bodyString(String.format(
				"<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><c:ReportRequest"
				+ " xmlns:c=\"http://www.niso.org/schemas/sushi/counter\" xmlns=\"http://www.niso.org/schemas/sushi\">"
				+ "<Requestor><ID>%s</ID><Name>%s</Name><Email>%s</Email></Requestor><CustomerReference><ID>%s</ID>"
				+ "<Name>%s</Name></CustomerReference><ReportDefinition Name=\"%s\" Release=\"%s\"><Filters>"
				+ "<UsageDateRange><Begin>%s</Begin><End>%s</End></UsageDateRange></Filters></ReportDefinition>"
				+ "</c:ReportRequest></e:Body></e:Envelope>",
				params.get("requestorId"), params.get("requestorName"), params.get("requestorEmail"),
				params.get("customerId"), params.get("customerName"), params.get("reportName"), params.get("reportRelease"),
				monthStart.minusMonths((Integer) params.get("monthsCount")), monthStart.minusDays(1)),
				ContentType.create("text/xml", "UTF-8")).execute().handleResponse(handler);
	}
}
