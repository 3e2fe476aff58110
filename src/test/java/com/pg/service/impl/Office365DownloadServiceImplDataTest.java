/*
 * Tests the service's lookups and downloads against GraphStub on a free local port. The stub
 * serves a temporary folder with a PB drive and a Documents drive. Setup points graph.service.root
 * at the stub, and each test that moves the root or sets another property puts it back in a
 * finally block. A token with "x" appended is refused by the stub, which checks the 401 paths.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.element.FileDownloadElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

import graph.GraphStub;

/** Runs the jobs against the Graph stand-in over a folder with a PB and a Documents drive. */
class Office365DownloadServiceImplDataTest {

	private static final String TOKEN = "right-token";
	private static final String REPORT = "report of the PB drive";

	/**
	 * Static, so the one folder built in startGraph is shared by every test: PB holds report.txt
	 * two folders down, and Documents holds notes.txt.
	 */
	@TempDir
	static Path folder;
	private static ServerSocket graph;
	private static String root;
	private static String reportPath;

	@BeforeAll
	static void startGraph() throws Exception {
		Files.createDirectories(folder.resolve("PB/Alpha/Beta"));
		Files.write(folder.resolve("PB/Alpha/Beta/report.txt"), REPORT.getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(folder.resolve("Documents"));
		Files.write(folder.resolve("Documents/notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port. PCHelperConstant reads graph.service.root at
		// each call, so setting it here makes every service in these tests reach the stub.
		graph = GraphStub.start(0, folder.toFile(), TOKEN);
		root = "http://localhost:" + graph.getLocalPort() + "/v1.0";
		System.setProperty("graph.service.root", root);
		// The report's path is built once from a real search, so the download tests depend on the
		// search working. The stub's ids are drive-relative paths in URL-safe Base64.
		reportPath = "/drives/PB/items/" + service(TOKEN).searchFileItemInOneDrive("report") + "/content";
	}

	@AfterAll
	static void stopGraph() throws Exception {
		graph.close();
	}

	private static Office365DownloadServiceImplData service(String token) {
		return withToken(new Office365DownloadServiceImplData(), token);
	}

	/**
	 * Sets account user1 and drive PB. Calling it on an existing service swaps in a bad token
	 * while keeping the download URL already set.
	 */
	private static Office365DownloadServiceImplData withToken(Office365DownloadServiceImplData service, String token) {
		PciAuthorizationTokenElement element = new PciAuthorizationTokenElement();
		element.setAccessToken(token);
		element.setAccountId("user1");
		service.setToken(element);
		service.setDriveId("PB");
		return service;
	}

	@Test
	void findsThePBDrive() throws Exception {
		Office365DownloadServiceImplData service = service(TOKEN);
		// Clearing the drive id checks that getPBFolderItemId sets it itself.
		service.setDriveId(null);
		assertEquals("PB", service.getPBFolderItemId());
		assertEquals("PB", service.getDriveId());
		assertEquals("401", service(TOKEN + "x").getPBFolderItemId());
		// Serving the PB folder as the root makes Alpha the only drive, so no drive is named PB
		// and an empty string is expected. The finally block restores the root so later tests
		// reach the first server.
		ServerSocket noPB = GraphStub.start(0, new File(folder.toFile(), "PB"), TOKEN);
		try {
			System.setProperty("graph.service.root", "http://localhost:" + noPB.getLocalPort() + "/v1.0");
			assertEquals("", service(TOKEN).getPBFolderItemId());
		} finally {
			System.setProperty("graph.service.root", root);
			noPB.close();
		}
	}

	@Test
	void searchesTheDriveAndLearnsTheTopFolder() {
		Office365DownloadServiceImplData service = service(TOKEN);
		// The stub matches names without regard to case, so "REPORT" finds report.txt. Its parent
		// path /Alpha/Beta gives Alpha as the top folder.
		assertEquals(service.searchFileItemInOneDrive("REPORT"), service.getFileItemId());
		assertEquals("PB", service.getDriveId());
		assertEquals("Alpha", service.getOneDriveUniqueFolderName());
		assertEquals("404", service.searchFileItemInOneDrive("missing"));
		assertEquals("401", service(TOKEN + "x").searchFileItemInOneDrive("report"));
	}

	@Test
	void downloadsThroughTheGraphClient() throws Exception {
		Office365DownloadServiceImplData service = service(TOKEN);
		service.setDownloadUrl(reportPath);
		FileDownloadElement download = service.executeDownloadUsingGraphClient();
		assertEquals(200, download.getDownloadStatuscode());
		assertEquals("OK", download.getReasonPhrase());
		assertEquals(REPORT, new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		download = withToken(service, TOKEN + "x").executeDownloadUsingGraphClient();
		assertEquals(401, download.getDownloadStatuscode());
		assertEquals("Unauthorized", download.getReasonPhrase());
	}

	@Test
	void downloadsOverHttp() throws Exception {
		Office365DownloadServiceImplData service = service(TOKEN);
		service.setDownloadUrl(root + reportPath);
		assertEquals(REPORT, EntityUtils.toString(service.executeDownload().getEntity()));
		assertEquals(REPORT, EntityUtils.toString(service.executeDownloadUsingGraph().getEntity()));
		assertEquals(401, withToken(service, TOKEN + "x").executeDownload().getStatusLine().getStatusCode());

		// The one-element array lets the handler record the User-Agent of the last request. With
		// no decoration property, the client's default agent is sent; once the property is set,
		// its value replaces the default. The finally block clears it for other tests.
		String[] agent = new String[1];
		HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		echo.createContext("/", exchange -> {
			agent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		echo.start();
		service.setDownloadUrl("http://localhost:" + echo.getAddress().getPort() + "/");
		try {
			service.executeDownload();
			assertTrue(agent[0].startsWith("Apache-HttpClient"), agent[0]);
			System.setProperty("odb.decoration.value", "decorated-agent");
			service.executeDownload();
			assertEquals("decorated-agent", agent[0]);
		} finally {
			System.clearProperty("odb.decoration.value");
			echo.stop(0);
		}
	}

	@Test
	void downloadsThroughAProxyThatAsksForCredentials() throws Exception {
		// The proxy accepts only proxy-user with proxy-password. Port 0 picks a free port, which
		// is read back below.
		HttpProxyServer proxy = DefaultHttpProxyServer.bootstrap().withPort(0).withProxyAuthenticator(new ProxyAuthenticator() {
			public boolean authenticate(String userName, String password) {
				return "proxy-user".equals(userName) && "proxy-password".equals(password);
			}

			public String getRealm() {
				return null;
			}
		}).start();
		int port = proxy.getListenAddress().getPort();
		try {
			Office365DownloadServiceImplData service = withToken(new Office365DownloadServiceImplData("proxy-user", "proxy-password", "localhost", port), TOKEN);
			service.setDownloadUrl(root + reportPath);
			HttpResponse response = service.executeDownload();
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals(REPORT, EntityUtils.toString(response.getEntity()));
			service = withToken(new Office365DownloadServiceImplData("proxy-user", "wrong", "localhost", port), TOKEN);
			service.setDownloadUrl(root + reportPath);
			// A wrong password is expected to be refused by the proxy with 407, before the request
			// reaches the stub.
			assertEquals(407, service.executeDownloadUsingGraph().getStatusLine().getStatusCode());
		} finally {
			proxy.stop();
		}
	}
}
