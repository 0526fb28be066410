/*
 * Stand-in for the PDS/SDS web service, which can't be had here. It answers the GET calls that
 * PDSSDSRepository makes from the documents listed in stubs/sdsservice/documents.tsv: a document
 * belongs to a query when its product code begins with the query's code (quality or pid), and
 * where given, its country name and language code are the query's. Lists are JSON arrays; a
 * document is a JSON array of its PDF's byte values (0 to 255); an unknown document or call is a
 * 404. Start: java -cp target/classes sdsservice.SDSService PORT [DATA FOLDER]
 */
package sdsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDSService implements HttpHandler {

	private static final int KIND = 0, PRODUCT = 1, COUNTRY_ID = 2, COUNTRY = 3, LANGUAGE_CODE = 4,
			LANGUAGE = 5, ISSUED = 6, FILE = 7;

	private final File dataFolder;
	private final List<String[]> documents = new ArrayList<>();
	private final HttpServer server;

	private SDSService(int port, File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		for (String line : Files.readAllLines(new File(dataFolder, "documents.tsv").toPath())) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				documents.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static SDSService start(int port, File dataFolder) throws IOException {
		return new SDSService(port, dataFolder);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		SDSService service = start(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "stubs/sdsservice"));
		System.out.println("SDS service stand-in at http://127.0.0.1:" + service.getPort() + "/SDS/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String code = query.containsKey("quality") ? query.get("quality") : query.get("pid");
		String body = null;
		switch (call) {
		case "GetPDSLang":
			body = languages(find("PDS", code, null, null));
			break;
		case "GetAILang":
			body = languages(find("AI", code, null, null));
			break;
		case "GetSDSLang":
			body = languages(find("SDS", code, query.get("country"), null));
			break;
		case "GetSDSCountries":
			body = countries(find("SDS", code, null, null));
			break;
		case "GetSDSDocuments":
			body = documentList(find("SDS", code, query.get("country"), null));
			break;
		case "GetPDS":
			body = document(find("PDS", code, null, query.get("lang")));
			break;
		case "GetAI":
			body = document(find("AI", code, null, query.get("lang")));
			break;
		case "GetSDS":
			body = document(find("SDS", code, query.get("country"), query.get("lang")));
			break;
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private List<String[]> find(String kind, String code, String country, String languageCode) {
		List<String[]> found = new ArrayList<>();
		for (String[] document : documents) {
			if (document[KIND].equals(kind) && code != null && !code.isEmpty()
					&& document[PRODUCT].startsWith(code)
					&& (country == null || document[COUNTRY].equals(country))
					&& (languageCode == null || document[LANGUAGE_CODE].equals(languageCode))) {
				found.add(document);
			}
		}
		return found;
	}

	/** The distinct items that the documents give, each with the format and these fields. */
	private static String list(List<String[]> found, String format, int first, int second) {
		Set<String> items = new LinkedHashSet<>();
		for (String[] document : found) {
			items.add(String.format(format, quote(document[first]), quote(document[second])));
		}
		return "[" + String.join(",", items) + "]";
	}

	private static String languages(List<String[]> found) {
		return list(found, "{\"Code\":%s,\"Name\":%s}", LANGUAGE_CODE, LANGUAGE);
	}

	private static String countries(List<String[]> found) {
		return list(found, "{\"CountryId\":%s,\"Name\":%s}", COUNTRY_ID, COUNTRY);
	}

	private String documentList(List<String[]> found) {
		List<String> items = new ArrayList<>();
		for (String[] document : found) {
			items.add(String.format("{\"Code\":%s,\"CountryId\":%s,\"CountryName\":%s,\"FileSize\":%d,"
					+ "\"FileType\":\"PDF\",\"IsActive\":true,\"IssueDate\":%s,\"Lang\":%s,\"Name\":%s,"
					+ "\"ParentCode\":%s,\"SDSId\":\"%d\",\"Type\":\"SDS\"}",
					quote(document[PRODUCT]), quote(document[COUNTRY_ID]), quote(document[COUNTRY]),
					new File(dataFolder, document[FILE]).length(), quote(document[ISSUED]),
					quote(document[LANGUAGE_CODE]), quote(document[FILE]), quote(document[PRODUCT]),
					documents.indexOf(document) + 1));
		}
		return "[" + String.join(",", items) + "]";
	}

	private String document(List<String[]> found) throws IOException {
		if (found.isEmpty()) {
			return null;
		}
		byte[] pdf = Files.readAllBytes(new File(dataFolder, found.get(0)[FILE]).toPath());
		StringBuilder values = new StringBuilder("[");
		for (int i = 0; i < pdf.length; i++) {
			values.append(i == 0 ? "" : ",").append(pdf[i] & 0xFF);
		}
		return values.append(']').toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
