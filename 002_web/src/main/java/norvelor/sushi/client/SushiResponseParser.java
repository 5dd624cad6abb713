/*
 * Streams a SUSHI response and prints one CSV line per Count element. Each field comes from the
 * most recent matching element read before that Count.
 */
package norvelor.sushi.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class SushiResponseParser {

	private OutputStream outputStream;

	/**
	 * This must be called before process, because process wraps this stream to do its printing.
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void process(InputStream inputStream) throws Exception {
		PrintStream out = new PrintStream(outputStream, true, "UTF-8");
		XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(inputStream);
		Map<String, String> item = new HashMap<>();
		String ids = "";
		while (xml.hasNext()) {
			// Events other than start elements become an empty tag, which matches no branch.
			String tag = xml.next() == XMLStreamReader.START_ELEMENT ? xml.getLocalName() : "";
			if (tag.equals("ReportItems")) {
				// Identifiers are cleared for each report item, so they don't carry over to the
				// next one.
				ids = "";
			} else if (tag.matches("Type|ItemName|Begin|End|MetricType")) {
				item.put(tag, xml.getElementText());
			} else if (tag.equals("Value")) {
				// For example, Type Print_ISSN with Value 2345-6789 appends "
				// Print_ISSN:2345-6789". Several identifiers end up space-separated.
				ids += " " + item.get("Type") + ":" + xml.getElementText();
			} else if (tag.equals("Count")) {
				// Only the item name is quoted, with its inner quotes doubled as CSV requires.
				out.println(String.join(",", "\"" + item.get("ItemName").replace("\"", "\"\"") + "\"", ids.trim(),
						item.get("Begin"), item.get("End"), item.get("MetricType"), xml.getElementText()));
			}
		}
	}
}
