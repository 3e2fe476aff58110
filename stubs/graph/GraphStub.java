/*
 * Stands in for Microsoft Graph on this machine, for the tests and the example; it is not Graph.
 * It serves a folder as every user's drives: each subfolder is a drive whose id and name are the
 * folder's name, and the files below it are the drive's items. Only the calls that the library
 * makes are answered, and each request must carry "Authorization: Bearer TOKEN".
 * It is a plain socket server, as com.sun.net.httpserver sends "Content-type" and the Graph SDK
 * looks for "Content-Type" alone, as Graph sends it.
 * Run: java stubs/graph/GraphStub.java PORT FOLDER TOKEN
 */
package graph;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GraphStub {

	private static final Pattern DRIVES = Pattern.compile("/v1\\.0/users/[^/]+/drives");
	private static final Pattern SEARCH = Pattern.compile("/v1\\.0/users/[^/]+/drives/([^/]+)/microsoft\\.graph\\.search\\(q='(.*)'\\)");
	private static final Pattern ITEM = Pattern.compile("/v1\\.0/users/[^/]+/drives/([^/]+)/items/([^/]+)");
	private static final Pattern CONTENT = Pattern.compile("/v1\\.0/drives/([^/]+)/items/([^/]+)/content");

	private final File root;
	private final String token;

	private GraphStub(File root, String token) {
		this.root = root;
		this.token = token;
	}

	/**
	 * Starts the stand-in on localhost; closing the socket stops it.
	 *
	 * @param port the port, 0 for a free one
	 * @param root the folder to serve
	 * @param token the one access token accepted
	 * @return the listening socket
	 */
	public static ServerSocket start(int port, File root, String token) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		GraphStub stub = new GraphStub(root, token);
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					stub.handle(socket);
				} catch (IOException | RuntimeException e) {
					// the socket was closed, or the client went away
				}
			}
		}).start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("Graph stand-in serving " + args[1] + " at http://localhost:" + args[0] + "/v1.0");
	}

	/** Answers one GET request and closes the connection. */
	private void handle(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] request = in.readLine().split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			headers.put(line.substring(0, line.indexOf(':')).toLowerCase(Locale.ROOT), line.substring(line.indexOf(':') + 1).trim());
		}
		String path;
		try {
			path = new URI(request[1]).getPath();
		} catch (URISyntaxException e) {
			path = "";
		}
		OutputStream out = socket.getOutputStream();
		Matcher m;
		File file;
		if (!("Bearer " + token).equals(headers.get("authorization"))) {
			error(out, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
		} else if (DRIVES.matcher(path).matches()) {
			String host = "http://" + headers.get("host") + "/";
			File[] folders = root.listFiles(File::isDirectory);
			String drives = folders == null ? "" : Stream.of(folders).map(File::getName).sorted()
					.map(d -> "{\"id\":" + quote(d) + ",\"name\":" + quote(d) + ",\"driveType\":\"documentLibrary\",\"webUrl\":" + quote(host + d) + "}")
					.collect(Collectors.joining(","));
			json(out, 200, "{\"value\":[" + drives + "]}");
		} else if ((m = SEARCH.matcher(path)).matches() && drive(m.group(1)) != null) {
			String drive = m.group(1);
			String text = m.group(2).toLowerCase(Locale.ROOT);
			try (Stream<Path> files = Files.walk(drive(drive).toPath())) {
				String items = files.filter(Files::isRegularFile).sorted()
						.filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).contains(text))
						.map(f -> item(drive, f.toFile())).collect(Collectors.joining(","));
				json(out, 200, "{\"value\":[" + items + "]}");
			}
		} else if ((m = ITEM.matcher(path)).matches() && (file = file(m.group(1), m.group(2))) != null) {
			json(out, 200, item(m.group(1), file));
		} else if ((m = CONTENT.matcher(path)).matches() && (file = file(m.group(1), m.group(2))) != null) {
			send(out, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else {
			error(out, 404, "itemNotFound", "The resource could not be found.");
		}
	}

	private File drive(String name) {
		File drive = new File(root, name);
		return !name.startsWith(".") && drive.isDirectory() ? drive : null;
	}

	/** The file whose id, its path inside the drive in URL-safe Base64, is given; null if none. */
	private File file(String driveName, String id) {
		try {
			String relative = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
			File drive = drive(driveName);
			File file = new File(drive, relative);
			return drive != null && !relative.contains("..") && file.isFile() ? file : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private String item(String drive, File file) {
		String relative = drive(drive).toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		String parent = relative.contains("/") ? "/" + relative.substring(0, relative.lastIndexOf('/')) : "";
		String id = Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
		return "{\"id\":" + quote(id) + ",\"name\":" + quote(file.getName()) + ",\"size\":" + file.length()
				+ ",\"parentReference\":{\"driveId\":" + quote(drive) + ",\"path\":" + quote("/drives/" + drive + "/root:" + parent) + "}}";
	}

	private static void error(OutputStream out, int status, String code, String message) throws IOException {
		json(out, status, "{\"error\":{\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}}");
	}

	private static void json(OutputStream out, int status, String json) throws IOException {
		send(out, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : "Not Found";
		out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
