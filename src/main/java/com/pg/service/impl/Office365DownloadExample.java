/*
 * Runs the download flow once: the arguments build the service and its token, then the PB drive
 * and the file are looked up. The file's content is fetched twice, first through the Graph client
 * with a path relative to the Graph root, then over plain HTTP with the full URL. Each lookup
 * result passes through exitOnCode, so a refused token, no match or an empty result ends the run
 * before any download.
 */
package com.pg.service.impl;

import com.pg.element.FileDownloadElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * Runs the jobs once: finds the user's PB drive, searches it for a file, and downloads that file
 * through the Graph client and over HTTP.
 * Arguments: TOKEN ACCOUNT_ID FILE_NAME [PROXY_USER PROXY_PASSWORD PROXY_HOST PROXY_PORT]
 */
public class Office365DownloadExample {

	public static void main(String[] args) throws Exception {
		// Only three or seven arguments are accepted; with seven, the last four configure a proxy,
		// and args[6] must parse as an integer port or parseInt throws.
		if (args.length != 3 && args.length != 7) {
			System.err.println("arguments: TOKEN ACCOUNT_ID FILE_NAME [PROXY_USER PROXY_PASSWORD PROXY_HOST PROXY_PORT]");
			System.exit(2);
		}
		Office365DownloadServiceImplData service = args.length == 7
				? new Office365DownloadServiceImplData(args[3], args[4], args[5], Integer.parseInt(args[6]))
				: new Office365DownloadServiceImplData();
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		token.setAccessToken(args[0]);
		token.setAccountId(args[1]);
		service.setToken(token);

		String driveId = service.getPBFolderItemId();
		exitOnCode(driveId, "no PB drive was found");
		System.out.println("PB drive id: " + driveId);
		String itemId = service.searchFileItemInOneDrive(args[2]);
		exitOnCode(itemId, "the search failed");
		System.out.println("file item id: " + itemId + ", top folder: " + service.getOneDriveUniqueFolderName());

		// The Graph client takes a path under the service root, such as
		// /drives/PB/items/ID/content, so the drive id learned by the lookups above is used here.
		String contentPath = "/drives/" + service.getDriveId() + "/items/" + itemId + "/content";
		service.setDownloadUrl(contentPath);
		FileDownloadElement download = service.executeDownloadUsingGraphClient();
		System.out.println("Graph client download: " + download.getDownloadStatuscode() + " " + download.getReasonPhrase());
		if (download.getInputStream() != null) {
			System.out.println(EntityUtils.toString(new InputStreamEntity(download.getInputStream()), StandardCharsets.UTF_8));
		}
		// The plain HTTP download needs an absolute URL, so the root read from graph.service.root
		// is put in front of the same path.
		service.setDownloadUrl(PCHelperConstant.getGraphServiceRoot() + contentPath);
		HttpResponse response = service.executeDownload();
		System.out.println("HTTP download: " + response.getStatusLine());
		System.out.println(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
	}

	/** Prints what a returned code means and exits non-zero; an id passes. */
	private static void exitOnCode(String value, String emptyMeaning) {
		// The lookups return a status as a string in place of an id, and "401" and "404" are
		// checked before emptiness. An id such as "abc" maps to null and passes, while null or ""
		// gets the caller's meaning.
		String meaning = "401".equals(value) ? "the access token was refused"
				: "404".equals(value) ? "no file matches the name"
				: StringUtils.isEmpty(value) ? emptyMeaning : null;
		if (meaning != null) {
			System.err.println("\"" + value + "\": " + meaning);
			System.exit(1);
		}
	}

}
