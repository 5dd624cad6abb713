# Stand-in SUSHI server: COUNTER reports computed from usage.csv.
import csv, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ROWS = list(csv.reader(open(sys.path[0] + '/usage.csv')))
ITEM = ('<ReportItems><ItemIdentifier><Type>Print_ISSN</Type><Value>{2}</Value></ItemIdentifier><ItemName>{1}</ItemName>'
        '<Period><Begin>{3:.8}01</Begin><End>{3}</End></Period><Instance><MetricType>ft_total</MetricType>'
        '<Count>{4}</Count></Instance></ReportItems>')
ENVELOPE = '<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>%s</s:Body></s:Envelope>'
FAULT = '<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown customer</faultstring></s:Fault>'


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = self.rfile.read(int(self.headers['Content-Length'])).decode()
        _, customer, begin, end = re.findall(r'>([^<]*)</(?:\w+:)?(?:ID|Begin|End)>', request)
        rows = [row for row in ROWS if row[0] == customer]
        self.send_response(200 if rows else 500)
        self.end_headers()
        body = ''.join(ITEM.format(*row) for row in rows if begin <= row[3] <= end) if rows else FAULT
        self.wfile.write((ENVELOPE % body).encode())


server = HTTPServer(('localhost', int(sys.argv[1])), Handler)
print(f'http://localhost:{server.server_port}/', flush=True)
server.serve_forever()
