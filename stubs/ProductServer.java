/*
 * Stand-in for the product system's web server (not the real one), JDK classes only.
 * Run: java stubs/ProductServer.java <port> <templatesFolder>   (listens on 127.0.0.1)
 * POST /<app>/ireport/tempFile    answers the text of the .jrxml file in <templatesFolder>/<reportId>/
 * POST /<app>/ireport/tempZipFile answers a zip of every file in that folder
 * reportId is read from the posted form; an unknown report gets 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ProductServer {

	public static void main(String[] args) throws IOException {
		Path templates = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, templates));
		server.start();
		System.out.println("ProductServer on 127.0.0.1:" + args[0] + ", templates in " + templates.toAbsolutePath());
	}

	private static void answer(HttpExchange exchange, Path templates) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reportId = "";
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (field.startsWith("reportId=")) {
				reportId = URLDecoder.decode(field.substring(9), StandardCharsets.UTF_8);
			}
		}
		Path folder = templates.resolve(reportId);
		byte[] body = null;
		if ("POST".equals(exchange.getRequestMethod()) && !reportId.isEmpty() && Files.isDirectory(folder)) {
			List<Path> files;
			try (Stream<Path> walk = Files.walk(folder)) {
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			if (path.matches("/[^/]+/ireport/tempFile")) {
				for (Path file : files) {
					if (body == null && file.toString().endsWith(".jrxml")) {
						body = Files.readAllBytes(file);
					}
				}
			} else if (path.matches("/[^/]+/ireport/tempZipFile")) {
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream out = new ZipOutputStream(zip)) {
					for (Path file : files) {
						out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
						out.write(Files.readAllBytes(file));
					}
				}
				body = zip.toByteArray();
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
